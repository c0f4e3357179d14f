<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="app.LoggedUser,app.Operator,app.Password,Utils.Language,Utils.TheContext,org.apache.commons.lang3.StringEscapeUtils"%>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%
Language lng = new Language(request.getLocale()); //give language of browser
String checkaccess = request.getParameter("checkaccess");
String message = null;

// identity: login+++password as app.Password reads it
String identity = request.getParameter("identity");
if (identity != null)
    {
    Operator op = Password.getUser(identity);
    if (op != null)
        {
        LoggedUser loggedUser = new LoggedUser(op);
        // Un administrateur sans organisme passe en mode configuration pour créer le premier
        if (loggedUser.isAdminDbm() && loggedUser.getEntities().length == 0)
            loggedUser.setConfigMode(true);
        session.setAttribute("User", loggedUser);

        String sTarget;
        if (!loggedUser.isPasswordValid())
            sTarget = "optionchangelogin.jsp";
        else if (checkaccess != null && checkaccess.startsWith(request.getContextPath() + "/") && !checkaccess.startsWith("//"))
            sTarget = checkaccess;
        else
            sTarget = loggedUser.isConfigMode() ? "listentities.jsp" : "listusers.jsp";
        response.sendRedirect(response.encodeRedirectURL(sTarget));
        return;
        }
    message = lng.get("Invalid login or password");
    }
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <link rel="shortcut icon" type="image/ico" href="images/daw.ico" />
        <title><%=TheContext.getAppName()%></title>
        <script type="text/javascript">
            // login+++password, percent-encoded, then in base64 with '%' for '/' and ';' for '='
            function onLogin()
            {
                var s = encodeURIComponent(document.getElementById('login').value + '+++' + document.getElementById('password').value);
                document.getElementById('identity').value = btoa(s).replace(/\//g, '%').replace(/=/g, ';');
            }
        </script>
    </head>
    <body onload="document.getElementById('login').focus()">
        <form action="home.jsp" method="post" onsubmit="onLogin()">
            <input type="hidden" name="identity" id="identity">
            <% if (checkaccess != null) { %><input type="hidden" name="checkaccess" value="<%=StringEscapeUtils.escapeHtml4(checkaccess)%>"><% } %>
            <table align="center" style="margin-top:100px">
                <tr><td colspan="2"><img src="images/daw.png">
                <tr><td><%=lng.get("Login")%><td><input type="text" id="login" size="20">
                <tr><td><%=lng.get("Password")%><td><input type="password" id="password" size="20">
                <tr><td colspan="2" align="center"><input type="submit" class="button" value="<%=lng.get("Log in")%>">
                <% if (message != null) { %><tr><td colspan="2" class="message" id="message"><%=message%><% } %>
            </table>
        </form>
    </body>
</html>
