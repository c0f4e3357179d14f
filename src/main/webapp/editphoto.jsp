<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Parse"%>
<%! static final RIGHT rightWanted = RIGHT.ENROL; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    The photo of a user, in the window that edituser.jsp opens: upload (file<UserNb>) or delete
    (delete<UserNb>) through getphoto, which then reloads edituser.jsp and closes this window.
--%>
<%
int userNb = Parse.getInt(request.getParameter("UserNb"));
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title><%=lng.get("Photo")%></title>
    </head>
    <body>
        <form action="getphoto" method="post" enctype="multipart/form-data">
            <table align="center">
                <tr><td colspan="2" align="center"><img src="getphoto?UserNb=<%=userNb%>" alt="" style="height:300px;border:1px solid silver">
                <tr><td colspan="2"><input type="file" name="file<%=userNb%>" accept="image/*">
                <tr><td><input type="submit" class="button" value="<%=lng.get("Save")%>">
                    <td align="right"><input type="submit" class="button" name="delete<%=userNb%>" value="<%=lng.get("Delete")%>">
            </table>
        </form>
    </body>
</html>
