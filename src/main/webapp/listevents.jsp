<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Connection,Utils.DinecDate,app.RsEvent,app.Event"%>
<%@taglib uri="/WEB-INF/tlds/misc.tld" prefix="misc"%>
<%! static final RIGHT rightWanted = RIGHT.EVENT;
    /** The periods offered: their first and last days */
    static final DinecDate.DEFAULT[][] PERIODS = {
        {DinecDate.DEFAULT.TODAY, DinecDate.DEFAULT.TODAY},
        {DinecDate.DEFAULT.YESTERDAY, DinecDate.DEFAULT.YESTERDAY},
        {DinecDate.DEFAULT.THISMONTHFIRST, DinecDate.DEFAULT.THISMONTHLAST},
        {DinecDate.DEFAULT.LASTMONTHFIRST, DinecDate.DEFAULT.LASTMONTHLAST}};
%>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    The events of the doors of the current entity between two dates.
--%>
<jsp:useBean id="bnDateFrom" class="Utils.beans.Date" scope="session"/>
<jsp:useBean id="bnDateTo" class="Utils.beans.Date" scope="session"/>
<%
bnDateFrom.setValue("dateFrom", request);
bnDateTo.setValue("dateTo", request);
DinecDate calFrom = bnDateFrom.getDate() != null ? bnDateFrom.getDate() : new DinecDate(DinecDate.DEFAULT.YESTERDAY);
Connection con=null;
String pageOnChangeEntity="listevents.jsp";
String help = "events.htm";
try
{
con = G.getDB6000().getConnection(loggedUser.getName());
RsEvent events = new RsEvent(loggedUser.getCurEntityId());
events.setCalFrom(calFrom);
events.setCalTo(bnDateTo.getDate());
events.executeQuery(con);
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title>Events</title>
        <script type="text/javascript" src="scripts/popup.js"></script>
<%@include file="/WEB-INF/jspf/scripts/calendar.jspf"%>
<%@include file="/WEB-INF/jspf/scripts/format.jspf"%>
        <script type="text/javascript">
            var oPopupCalendar;
            function iniPage()
            {
                oPopupCalendar = new Popup('calendar');
            }
            // a period: its first and last days
            function onPeriod(select)
            {
                var days = select.value.split('-');
                document.getElementById('dateFrom').value = days[0];
                document.getElementById('dateTo').value = days[1];
                select.form.submit();
            }
        </script>
    </head>
    <body onload="iniPage()">
    <div class='popupbanner'>
<%@include file="/WEB-INF/jspf/banner.jspf"%>
    <h1><%=lng.get("events")%> <span style="font-size:small;font-weight:normal"><misc:serverTime/></span></h1>
    </div>
    <div class="noprint" style="height:80px" >&nbsp;</div>
    <form action="listevents.jsp" method="get" class="noprint">
        <table align="center">
            <tr><td><%=lng.get("from")%> <%=bnDateFrom.getHtmlInput()%>
                <td><%=lng.get("to")%> <%=bnDateTo.getHtmlInput()%>
                <td><select onchange="onPeriod(this)"><option value=""><%=lng.get("period")%>
<%
for (DinecDate.DEFAULT[] period : PERIODS)
    {
    %><option value="<%=new DinecDate(period[0])%>-<%=new DinecDate(period[1])%>"><%=lng.get(period[0].name())%><%
    }
%>
                    </select>
                <td><input type="submit" class="button" value="<%=lng.get("Show")%>">
        </table>
    </form>
    <table class="list" align="center">
        <tr class="rowhead"><th><%=lng.get("date")%><th><%=lng.get("description")%><th><%=lng.get("location")%><th><%=lng.get("comment")%><th><%=lng.get("user")%><th><%=lng.get("operator")%>
<%
java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
while (events.next())
    {
    Event event = events.getEvent();
    event.createEventText(lng);
    %>
        <tr <%=event.getStyle()%>><td nowrap><%=sdf.format(event.getDateTime().getTime())%>
            <td><%=StringEscapeUtils.escapeHtml4(event.getDescription())%>
            <td><%=StringEscapeUtils.escapeHtml4(event.getLocation())%>
            <td><%=StringEscapeUtils.escapeHtml4(event.getComment())%>
            <td><%=StringEscapeUtils.escapeHtml4(event.getUser())%>
            <td><%=StringEscapeUtils.escapeHtml4(event.getOperator())%>
<%
    }
events.close();
%>
    </table>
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
