<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Connection,Utils.Parse,app.RsUser,app.RsUser.COLUMN,java.util.EnumSet"%>
<%! static final RIGHT rightWanted = RIGHT.VIEW;
    static final int PAGE_SIZE = 20;

    /** The users of the current entity in the order and with the search chosen */
    static RsUser getUsers(EnumSet<COLUMN> cols, beans.UsersColumns bnCols, beans.UsersPages bnPages, LoggedUser loggedUser) throws java.sql.SQLException
    {
        RsUser users = new RsUser(cols, bnCols.getEntityId(), loggedUser.getCurEntityId());
        users.setOrderBy(bnCols.getOrderBy());
        users.setSearch(bnPages.getSearch());
        users.setViewSpares(bnCols.isViewSpares());
        return users;
    }
%>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%-- the selection: reset, all, then the users of the page shown (remove) and those ticked (add) --%>
<jsp:useBean id="bnUsers" class="beans.UsersSelection" scope="session"/>
<jsp:setProperty name="bnUsers" property="reset" param="reset"/>
<jsp:setProperty name="bnUsers" property="all" param="all"/>
<jsp:setProperty name="bnUsers" property="remove" param="remove"/>
<jsp:setProperty name="bnUsers" property="add" param="add"/>
<jsp:useBean id="bnCols" class="beans.UsersColumns" scope="session">
<% bnCols.init(loggedUser.getId(), loggedUser.getCurEntityId()); %>
</jsp:useBean>
<% if (bnCols.getEntityId() != loggedUser.getCurEntityId()) bnCols.setEntity(loggedUser.getCurEntityId()); %>
<jsp:useBean id="bnPages" class="beans.UsersPages" scope="session">
<% bnCols.addPropertyChangeListener(bnPages.getListener()); %>
</jsp:useBean>
<jsp:setProperty name="bnCols" property="cols" param="cols"/>
<jsp:setProperty name="bnCols" property="order" param="order"/>
<%
bnPages.setEntityId(loggedUser.getCurEntityId());
if (request.getParameter("search") != null)
    bnPages.setSearch(request.getParameter("search"));
%>
<jsp:setProperty name="bnPages" property="nav" param="nav"/>
<%
if (request.getParameter("editSelection") != null)
    {
    response.sendRedirect("editusers.jsp");
    return;
    }
Connection con=null;
String pageOnChangeEntity="listusers.jsp";
String help = "users.htm";
try
{
con = G.getDB6000().getConnection(loggedUser.getName());
EnumSet<COLUMN> cols = bnCols.getColumns();

// the page that shows the user asked for
int showUserNb = Parse.getInt(request.getParameter("UserNb"));
if (showUserNb > 0)
    {
    RsUser users = getUsers(cols, bnCols, bnPages, loggedUser);
    users.executeQuery(con);
    for (int n = 0; users.next(); n++)
        if (users.getUserNb() == showUserNb)
            {
            bnPages.resetPage();
            for (int i = 0; i < n / PAGE_SIZE; i++) bnPages.nextPage();
            break;
            }
    users.close();
    }

RsUser users = getUsers(cols, bnCols, bnPages, loggedUser);
users.setSqlTop((bnPages.getCurPage() + 1) * PAGE_SIZE + 1);
users.executeQuery(con);
for (int i = 0; i < bnPages.getCurPage() * PAGE_SIZE; i++) users.next();
EnumSet<COLUMN> shown = EnumSet.copyOf(cols);
shown.remove(COLUMN.UserNb);
shown.remove(COLUMN.Name);
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <style type="text/css">
            tr.shown td { background-color: #FFF0B0; }
            table.list th a { color: #000066; }
        </style>
        <title>Users</title>
        <script type="text/javascript">
            function onAll(check)
            {
                var boxes = document.getElementsByName('add');
                for (var i = 0; i < boxes.length; i++)
                    boxes[i].checked = check.checked;
                document.getElementById('all').value = check.checked;
                document.getElementById('formUsers').submit();
            }
        </script>
    </head>
    <body>
    <div class='popupbanner'>
<%@include file="/WEB-INF/jspf/banner.jspf"%>
    <h1><%=lng.get("users")%></h1>
    </div>
    <div class="noprint" style="height:80px" >&nbsp;</div>
    <table align="center">
        <tr><td>
            <form action="listusers.jsp" method="get" style="display:inline">
                <input type="text" name="search" value="<%=StringEscapeUtils.escapeHtml4(HTML.noNull(bnPages.getSearch()))%>">
                <input type="submit" class="button" value="<%=lng.get("Search")%>">
            </form>
            <% if (loggedUser.checkRight(RIGHT.ENROL)) { %><a class="vbutton" href="edituser.jsp?new"><%=lng.get("New user")%></a><% } %>
            <% if (loggedUser.isManager()) { %><a class="vbutton" href="editlabels.jsp"><%=lng.get("Labels")%></a><% } %>
        <tr><td>
        <form id="formUsers" action="listusers.jsp" method="post">
            <input type="hidden" name="all" id="all" value="<%=bnUsers.isAll()%>" disabled>
            <table class="list">
                <tr class="rowhead"><th><input type="checkbox" <%=bnUsers.isAll() ? "checked" : ""%> onclick="document.getElementById('all').disabled=false;onAll(this)" title="<%=lng.get("all")%>">
                    <th><a href="listusers.jsp?order=UserNb"><%=lng.get("Nr")%></a>
                    <th><a href="listusers.jsp?order=Name"><%=users.getColumnTitle(COLUMN.Name, lng)%></a>
<%
for (COLUMN col : shown)
    {
    %><th><a href="listusers.jsp?order=<%=col.name()%>"><%=users.getColumnTitle(col, lng)%></a><%
    }
int n = 0;
boolean bMore = false;
while (users.next())
    {
    if (n++ == PAGE_SIZE) { bMore = true; break; }
    int userNb = users.getUserNb();
    %>
                <tr class="<%= userNb == showUserNb ? "shown" : "" %>"><td><input type="checkbox" name="add" value="<%=userNb%>" <%=bnUsers.checked(userNb)%>><input type="hidden" name="remove" value="<%=userNb%>">
                    <td><a href="edituser.jsp?UserNb=<%=userNb%>"><%=userNb%></a>
                    <td><a href="edituser.jsp?UserNb=<%=userNb%>"><%=users.toHtmlText(COLUMN.Name)%></a>
<%
    for (COLUMN col : shown)
        out.print("<td>" + (col == COLUMN.PhotoFile ? (users.isPhoto() ? "<img src='getphoto?UserNb=" + userNb + "' height='30'>" : "&nbsp;") : users.toHtmlText(col)));
    }
users.close();
if (!bMore) bnPages.setLastPage();
%>
            </table>
            <table width="100%"><tr>
                <td><% if (!bnPages.isFirstPage()) { %><button type="submit" class="button" name="nav" value="prev"><img src="images/prev.gif"></button><% } %>
                <td align="center"><%=bnUsers.isUsed() ? bnUsers.getUserCount(bnCols.getEntityId()) + " " + lng.get("selected") : ""%>
                    <input type="submit" class="button" name="editSelection" value="<%=lng.get("Edit the selection")%>">
                    <a class="vbutton" href="listusers.jsp?reset=true"><%=lng.get("Clear the selection")%></a>
                <td align="right"><% if (bMore) { %><button type="submit" class="button" name="nav" value="next"><img src="images/next.gif"></button><% } %>
            </table>
        </form>
        <tr><td>
        <form action="listusers.jsp" method="post">
            <%=lng.get("Columns")%>:
<%
EnumSet<COLUMN> choices = COLUMN.getTabGeneral();
choices.addAll(COLUMN.getTabValidity());
choices.addAll(COLUMN.getTabCategory());
choices.addAll(COLUMN.getTabInfo());
choices.addAll(EnumSet.of(COLUMN.PhotoFile, COLUMN.Rights));
choices.remove(COLUMN.Name);
for (COLUMN col : choices)
    {
    if (col.isSubset(COLUMN.SUBSET.Free) && users.getFreeFieldLabel(col) == null) continue;
    %><label style="white-space:nowrap"><input type="checkbox" name="cols" value="<%=col.name()%>" <%=shown.contains(col) ? "checked" : ""%>><%=users.getColumnTitle(col, lng)%></label> <%
    }
%>
            <input type="hidden" name="cols" value="Name">
            <input type="submit" class="button" value="<%=lng.get("Show")%>">
        </form>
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
