<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Connection,data.Timezone,data.Week,data.Category,data.Door,app.RsPlanning"%>
<%! static final RIGHT rightWanted = RIGHT.VIEW; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    Programmation: the timezones, weeks, categories, holiday calendar, doors and plannings of the
    current entity; the page chosen (select) opens in the frame framemain.
--%>
<%
Connection con=null;
String pageOnChangeEntity="frameprogrammation.jsp";
String help = "programmation.htm";

// a page of this application, such as edittimezone.jsp?id=12
String select = request.getParameter("select");
if (select != null && !select.matches("[a-z]+\\.jsp(\\?[\\w=&%.-]*)?"))
    select = null;

try
{
con = G.getDB6000().getConnection(loggedUser.getName());
int entityId = loggedUser.getCurEntityId();
boolean bProg = loggedUser.checkRight(RIGHT.PROG);
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <style type="text/css">
            td.proglist { width: 220px; vertical-align: top; padding-left: 10px; }
            td.proglist h2 { font-size: 12px; color: #000066; margin: 12px 0 2px 0; border-bottom: 1px solid #6A6AA0; }
            td.proglist a { display: block; color: #000033; text-decoration: none; padding: 1px 4px; }
            td.proglist a.new { font-style: italic; }
        </style>
        <title>Programmation</title>
    </head>
    <body>
    <div class='popupbanner'>
<%@include file="/WEB-INF/jspf/banner.jspf"%>
    <h1><%=lng.get("programmation")%></h1>
    </div>
    <div class="noprint" style="height:80px" >&nbsp;</div>
    <table width="100%" cellpadding="0" cellspacing="0">
        <tr><td class="proglist noprint">
            <h2><%=lng.get("daily_time_zones")%></h2>
<%
for (Timezone tz : Timezone.getTimezones(con, entityId))
    {
    if (tz.is24h24()) out.print("<a>" + StringEscapeUtils.escapeHtml4(tz.getName()) + "</a>");
    else out.print("<a href='edittimezone.jsp?id=" + tz.getId() + "' target='framemain'>" + StringEscapeUtils.escapeHtml4(tz.getName()) + "</a>");
    }
if (bProg) { %><a class="new" href="edittimezone.jsp?id=0" target="framemain"><%=lng.get("new")%></a><% } %>
            <h2><%=lng.get("weekly_time_zones")%></h2>
<%
for (Week week : Week.getWeeks(con, entityId))
    {
    if (week.is24h24()) out.print("<a>" + StringEscapeUtils.escapeHtml4(week.getName()) + "</a>");
    else out.print("<a href='editweek.jsp?id=" + week.getId() + "' target='framemain'>" + StringEscapeUtils.escapeHtml4(week.getName()) + "</a>");
    }
if (bProg) { %><a class="new" href="editweek.jsp?id=0" target="framemain"><%=lng.get("new")%></a><% } %>
            <h2><%=lng.get("categories")%></h2>
<%
for (Category cat : Category.getCategories(con, entityId))
    out.print("<a href='editcategory.jsp?id=" + cat.getId() + "' target='framemain'>" + StringEscapeUtils.escapeHtml4(cat.getName()) + "</a>");
if (bProg) { %><a class="new" href="editcategory.jsp?id=0" target="framemain"><%=lng.get("new")%></a><% } %>
            <h2><%=lng.get("Calendar")%></h2>
            <a href="editcalendar.jsp?edit=true" target="framemain"><%=lng.get("Holiday calendar")%></a>
            <h2><%=lng.get("doors")%></h2>
<%
for (Door door : Door.getDoors(con, entityId))
    out.print("<a href='editdoor.jsp?id=" + door.getId() + "' target='framemain'>" + StringEscapeUtils.escapeHtml4(door.getName()) + "</a>");
%>
            <h2><%=lng.get("plannings")%></h2>
<%
RsPlanning plannings = new RsPlanning(entityId);
plannings.executeQuery(con, true);
while (plannings.next())
    out.print("<a href='editplanning.jsp?id=" + plannings.getId() + "' target='framemain'>" + StringEscapeUtils.escapeHtml4(plannings.getName()) + "</a>");
plannings.close();
if (bProg) { %><a class="new" href="editplanning.jsp?id=0" target="framemain"><%=lng.get("new")%></a><% } %>
            <td valign="top">
                <iframe name="framemain" id="framemain" <%= select != null ? "src=\"" + StringEscapeUtils.escapeHtml4(select) + "\"" : "" %> style="width:100%;height:calc(100vh - 90px)" frameborder="0"></iframe>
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
