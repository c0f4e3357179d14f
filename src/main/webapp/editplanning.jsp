<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Connection,Utils.DinecException,Utils.Parse,data.Door,app.RsPlanning,org.apache.commons.lang3.StringEscapeUtils"%>
<%@taglib uri="/WEB-INF/tlds/misc.tld" prefix="misc"%>
<%@taglib uri="/WEB-INF/tlds/select.tld" prefix="select"%>
<%! static final RIGHT rightWanted = RIGHT.VIEW; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    A planning of the entity: doors locked, free or back to normal from one date to another.
--%>
<%
Connection con=null;
try
{
con = G.getDB6000().getConnection(loggedUser.getName());
int id = Parse.getInt(request.getParameter("id"));
int entityId = loggedUser.getCurEntityId();
boolean enableEncoding = loggedUser.checkRight(RIGHT.PROG);
if (!enableEncoding && request.getMethod().equals("POST"))
    {
    response.sendRedirect("frameprogrammation.jsp?select=editplanning.jsp"+URLEncoder.encode("?id=","utf-8")+id);
    return;
    }
RsPlanning planning;
if (id == 0)
    {
    planning = new RsPlanning(entityId);
    if (request.getMethod().equals("POST"))
        {
        id = planning.insert(con, request, entityId);
        response.sendRedirect("frameprogrammation.jsp?select=editplanning.jsp"+URLEncoder.encode("?id=","utf-8")+id);
        return;
        }
    }
else
    {
    planning = new RsPlanning(con, id);
    if (planning.getInt(RsPlanning.COLUMN.EntityId) != entityId)
        {
        response.sendRedirect("frameprogrammation.jsp");
        return;
        }
    if (request.getMethod().equals("POST"))
        {
        if (request.getParameter("update") != null)
            planning.update(con, request, loggedUser);
        else if (request.getParameter("delete") != null)
            {
            planning.delete(con, loggedUser);
            response.sendRedirect("frameprogrammation.jsp");
            return;
            }
        response.sendRedirect("frameprogrammation.jsp?select=editplanning.jsp"+URLEncoder.encode("?id=","utf-8")+id);
        return;
        }
    }
pageContext.setAttribute("lng", lng);
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title><%=lng.get("planning")%></title>
        <script type="text/javascript" src="scripts/popup.js"></script>
<%@include file="/WEB-INF/jspf/scripts/calendar.jspf"%>
<%@include file="/WEB-INF/jspf/scripts/format.jspf"%>
        <script type="text/javascript">
            var oPopupCalendar;
            function iniPage()
            {
                oPopupCalendar = new Popup('calendar');
                <% if (!enableEncoding) { %>enableDiv("formId", false);<% } %>
            }
        </script>
    </head>
    <body onload="iniPage()">
    <script type="text/javascript" src="scripts/formExitControl.js"></script>
    <script type="text/javascript" src="scripts/formUtils.js"></script>
<%@include file="/WEB-INF/jspf/banner_css.jspf"%>
        <div class='popupbanner' style='width:100%'>
            <h1 id="title"><%=lng.get("planning")%> <%=id > 0 ? StringEscapeUtils.escapeHtml4(planning.getName()) : ""%></h1>
        </div>
        <div style="height:60px" >&nbsp;</div>
        <form id="formId" action="editplanning.jsp" method="post" target="_top">
            <% if (enableEncoding) { %><span class="noprint"><misc:popup top="5" right="0">
                <table align="right" style="" >
                    <tr><td><input type="submit" class="button" name="update" id="submitBut" value="<%=lng.get("Save")%>">
                    <% if (id > 0) { %><td><misc:deleteButton resourceName="<%=planning.getName()%>"/><% } %>
                </table>
            </misc:popup></span><% } %>
            <input type="hidden" name="id" value="<%=id%>">
            <table align="center" class="edit">
                <tr><td><%=lng.get("name")%>:<td><%=planning.toHtmlInput(RsPlanning.COLUMN.Name, lng)%>
                <tr><td valign="top"><%=lng.get("type")%>:<td><%=planning.toHtmlInput(RsPlanning.COLUMN.PlanningType, lng)%>
                <tr><td><%=lng.get("from")%>:<td><%=planning.toHtmlInput(RsPlanning.COLUMN.DateBegin, lng)%>
                <tr><td><%=lng.get("to")%>:<td><%=planning.toHtmlInput(RsPlanning.COLUMN.DateEnd, lng)%>
                <tr><td valign="top"><%=lng.get("doors")%>:<td><select:door name="door" doors="<%=Door.getLockControlDoors(con, entityId)%>" selecteds="<%=planning.getDoorIds(con)%>"/>
            </table>
        </form>
        <div id='calendar' style="position:absolute; left:250px; top:400px; visibility:hidden;"></div>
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
