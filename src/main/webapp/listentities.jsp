<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Connection"%>
<%! static final RIGHT rightWanted = RIGHT.VIEW; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    The entities the operator may work on; a click makes one the current entity. In the
    administration mode, the DBM administrators edit them and create new ones.
--%>
<%
Connection con=null;
String pageOnChangeEntity="listentities.jsp";
String help = "admin.htm#entities";
try
{
con = G.getDB6000().getConnection(loggedUser.getName());
boolean bAdmin = loggedUser.isAdminDbm() && loggedUser.isConfigMode();
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title>Entities</title>
    </head>
    <body>
    <div class='popupbanner'>
<%@include file="/WEB-INF/jspf/banner.jspf"%>
    <h1><%=lng.get("entities")%></h1>
    </div>
    <div class="noprint" style="height:80px" >&nbsp;</div>
    <table align="center">
        <% if (bAdmin) { %><tr><td><a class="vbutton" href="editentity.jsp?id=0"><%=lng.get("New entity")%></a><% } %>
        <tr><td>
        <table class="list">
            <tr class="rowhead"><th><%=lng.get("name")%><th><%=lng.get("users")%><th><%=lng.get("Users_range")%>
<%
for (Entity en : G.getEntities())
    {
    if (!bAdmin && Arrays.binarySearch(loggedUser.getEntities(), en.getId()) < 0) continue;
    String href = bAdmin ? "editentity.jsp?id=" + en.getId() : "listusers.jsp?entityId=" + en.getId();
    %>
            <tr <%= en.getId() == loggedUser.getCurEntityId() ? "style='font-weight:bold'" : "" %>>
                <td><% if (en.getId() > 0 || !bAdmin) { %><a href="<%=href%>"><%=StringEscapeUtils.escapeHtml4(en.getName())%></a><% } else { %><%=StringEscapeUtils.escapeHtml4(en.getName())%><% } %>
                <td align="right"><%=en.getNbUsedUsers(con, true)%> / <%=en.getNbUsers()%>
                <td><%=en.getRange()%>
<%
    }
%>
        </table>
    </table>
    </body>
</html>
<%
} // end try
finally
{
if (con!=null)
    {
    con.release();
    }
}
%>
