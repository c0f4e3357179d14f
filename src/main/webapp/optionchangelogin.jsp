<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="app.Password"%>
<%! static final RIGHT rightWanted = RIGHT.VIEW; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    Change of the login and password of the operator, who comes here after the login while the
    password is not valid yet (no password). identity: login+++new password+++old password, as
    home.jsp encodes it.
--%>
<%
String pageOnChangeEntity=null;
String help = "options.htm";
String message = null;
String identity = request.getParameter("identity");
if (identity != null && request.getMethod().equals("POST"))
    {
    if (Password.changeLogin(loggedUser, identity))
        {
        loggedUser.login = request.getParameter("login");
        message = lng.get("The login and the password are changed");
        }
    else
        message = lng.get("The login and the password are not changed");
    }
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title>Login</title>
        <script type="text/javascript">
            function onChange()
            {
                if (document.getElementById('password').value != document.getElementById('confirm').value) {
                    alert('<%=lng.get("The new password and its confirmation differ")%>');
                    return false;
                }
                var s = encodeURIComponent(document.getElementById('login').value + '+++' + document.getElementById('password').value
                        + '+++' + document.getElementById('oldpassword').value);
                document.getElementById('identity').value = btoa(s).replace(/\//g, '%').replace(/=/g, ';');
                return true;
            }
        </script>
    </head>
    <body>
    <div class='popupbanner'>
<%@include file="/WEB-INF/jspf/banner.jspf"%>
    <h1><%=lng.get("Change the login and the password")%></h1>
    </div>
    <div class="noprint" style="height:80px" >&nbsp;</div>
    <form action="optionchangelogin.jsp" method="post" onsubmit="return onChange()">
        <input type="hidden" name="identity" id="identity">
        <table align="center" class="edit">
            <tr><td><%=lng.get("Login")%>:<td><input type="text" name="login" id="login" value="<%=StringEscapeUtils.escapeHtml4(HTML.noNull(loggedUser.login))%>">
            <tr><td><%=lng.get("Old password")%>:<td><input type="password" id="oldpassword">
            <tr><td><%=lng.get("New password")%>:<td><input type="password" id="password">
            <tr><td><%=lng.get("Confirmation")%>:<td><input type="password" id="confirm">
            <tr><td colspan="2" align="right"><input type="submit" class="button" value="<%=lng.get("Save")%>">
            <% if (message != null) { %><tr><td colspan="2" class="message" id="message"><%=message%><% } %>
        </table>
    </form>
    </body>
</html>
