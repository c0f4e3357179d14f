<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8" isErrorPage="true"%>
<%@page import="app.LoggedUser,Utils.Language,Utils.TheContext"%>
<%@taglib uri="/WEB-INF/tlds/misc.tld" prefix="misc"%>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%
LoggedUser loggedUser = LoggedUser.get(session);
Language lng = loggedUser == null ? new Language(request.getLocale()) : loggedUser.getLng();
pageContext.setAttribute("lng", lng);
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title><%=TheContext.getAppName()%> Error</title>
    </head>
    <body>
        <h1><%=lng.get("Error")%></h1>
        <% if (exception != null) { %><misc:reportException exception="<%=exception%>"/><% } %>
    </body>
</html>
