<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="dbm.DBM_LNG,java.util.Locale"%>
<%! static final RIGHT rightWanted = RIGHT.VIEW; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    The options of the operator: the language, and the change of the login and password.
--%>
<%
String pageOnChangeEntity="optionslist.jsp";
String help = "options.htm";
String language = request.getParameter("language");
if (language != null && request.getMethod().equals("POST") && Language.getAvailableISOLanguages().contains(language))
    {
    loggedUser.setLng(new Language(language));
    response.sendRedirect("optionslist.jsp");
    return;
    }
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title>Options</title>
    </head>
    <body>
    <div class='popupbanner'>
<%@include file="/WEB-INF/jspf/banner.jspf"%>
    <h1><%=lng.get("options")%></h1>
    </div>
    <div class="noprint" style="height:80px" >&nbsp;</div>
    <form action="optionslist.jsp" method="post">
    <table align="center" class="edit">
        <tr><td><%=lng.get("Language")%>:<td><select name="language">
<%
for (String iso : Language.getAvailableISOLanguages())
    {
    try { DBM_LNG.valueOf(iso); } catch (IllegalArgumentException e) { continue; }  // a language the DBM-6000 knows
    Locale locale = new Locale(iso);
    %><option value="<%=iso%>" <%= iso.equals(lng.getLocale().getLanguage()) ? "selected" : "" %>><%=locale.getDisplayLanguage(locale)%><%
    }
%>
            </select>
            <input type="submit" class="button" value="<%=lng.get("Save")%>">
        <tr><td colspan="2"><a href="optionchangelogin.jsp"><%=lng.get("Change the login and the password")%></a>
    </table>
    </form>
    </body>
</html>
