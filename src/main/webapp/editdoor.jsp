<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Connection,Utils.DinecException,Utils.Parse,data.Door,org.apache.commons.lang3.StringEscapeUtils"%>
<%@taglib uri="/WEB-INF/tlds/misc.tld" prefix="misc"%>
<%@taglib uri="/WEB-INF/tlds/select.tld" prefix="select"%>
<%! static final RIGHT rightWanted = RIGHT.VIEW; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    Programming of a private door of the entity: its opened, closed and problem weeks and its
    holiday calendar (Door.update).
--%>
<%
Connection con=null;
try
{
con = G.getDB6000().getConnection(loggedUser.getName());
int id = Parse.getInt(request.getParameter("id"));
Door door = Door.getEntityDoor(con, id, loggedUser.getCurEntityId());
if (door == null)
    throw new DinecException("Door " + id + " not found");
boolean enableEncoding = door.isPrivateAccess() && loggedUser.checkRight(RIGHT.PROG);
if (request.getMethod().equals("POST"))
    {
    if (enableEncoding)
        door.update(con, request);
    response.sendRedirect("frameprogrammation.jsp?select=editdoor.jsp"+URLEncoder.encode("?id=","utf-8")+id);
    return;
    }
pageContext.setAttribute("lng", lng);
int entityId = loggedUser.getCurEntityId();
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title><%=StringEscapeUtils.escapeHtml4(door.getName())%></title>
        <script type="text/javascript">
            function iniPage()
            {
                <% if (!enableEncoding) { %>enableDiv("formId", false);<% } %>
            }
            function onChangeWeek(name, weekId) {}
            function onChangeCalendar(name) {}
            // a week left at "-" is not posted: Door.update clears it
            function onSave()
            {
                var selects = document.getElementsByTagName('select');
                for (var i = 0; i < selects.length; i++)
                    if (selects[i].value == 'NULL')
                        selects[i].disabled = true;
            }
        </script>
    </head>
    <body onload="iniPage()">
    <script type="text/javascript" src="scripts/formExitControl.js"></script>
    <script type="text/javascript" src="scripts/formUtils.js"></script>
<%@include file="/WEB-INF/jspf/banner_css.jspf"%>
        <div class='popupbanner' style='width:100%'>
            <h1 id="title"><%=StringEscapeUtils.escapeHtml4(door.getName())%></h1>
        </div>
        <div style="height:60px" >&nbsp;</div>
        <form id="formId" action="editdoor.jsp" method="post" target="_top" onsubmit="onSave()">
            <% if (enableEncoding) { %><span class="noprint"><misc:popup top="5" right="0">
                <table align="right" style="" >
                    <tr><td><input type="submit" class="button" name="update" id="submitBut" value="<%=lng.get("Save")%>">
                </table>
            </misc:popup></span><% } %>
            <input type="hidden" name="id" value="<%=door.getId()%>">
            <table align="center" class="edit">
                <tr><td><%=lng.get("Opened_week")%>:<td><select:week name="openedweekid" entityId="<%=entityId%>" selectedId="<%=door.getOpenedWeekId()%>"/>
                <tr><td><%=lng.get("Closed_week")%>:<td><select:week name="closedweekid" entityId="<%=entityId%>" selectedId="<%=door.getClosedWeekId()%>"/>
                <tr><td><%=lng.get("Problem_week")%>:<td><select:week name="pbweekid" entityId="<%=entityId%>" selectedId="<%=door.getPbWeekId()%>"/>
                <tr><td><%=lng.get("Calendar")%>:<td><select:calendar name="calendarId" entityId="<%=entityId%>" selectedId="<%=door.getCalendarId()%>"/>
            </table>
        </form>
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
