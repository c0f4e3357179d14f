<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Connection,data.Door"%>
<%@taglib uri="/WEB-INF/tlds/activex.tld" prefix="activex"%>
<%! static final RIGHT rightWanted = RIGHT.ENROL; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    Badge reader of edituser.jsp (frame_badge): the USB reader, or the last badge read at an IP door
    of the entity. The parent calls run() and stop(); a badge read goes to parent.checkCode.
--%>
<%
Connection con = null;
try
{
con = G.getDB6000().getConnection(loggedUser.getName());
Door[] doors = Door.getDoors(con, loggedUser.getCurEntityId());
pageContext.setAttribute("lng", lng);
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title>Badge reader</title>
    </head>
    <body style="background-color:transparent">
        <%=lng.get("Door")%>: <select id="door" onchange="run()">
        <% for (Door door : doors) if (door.IsIP()) { %>
            <option value="<%=door.getSN()%>"><%=org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(door.getName())%>
        <% } %>
        </select>
        <%=lng.get("present the badge")%>
        <activex:usbReader userAgent="<%=userAgent%>">
            parent.lastTarget = parent.target;
            parent.lastBadge = value;
            parent.checkCode(value, 'badge');
        </activex:usbReader>
        <script type="text/javascript">
            var timer = null;
            var lastCard = null;    // the badge the door held when reading started
            var badgeType = 0;
            // a badge read at a door brings its reader type
            if (typeof axusbreader == 'undefined' || axusbreader == null)
                axusbreader = {};
            if (typeof axusbreader.getBadgeType == 'undefined')
                axusbreader.getBadgeType = function () { return badgeType; };

            function run()
            {
                stop();
                lastCard = null;
                if (startUsbReader())
                    return;
                poll();
            }
            function stop()
            {
                if (timer != null)
                    clearTimeout(timer);
                timer = null;
                stopUsbReader();
            }
            // C;sn;badge;type
            function poll()
            {
                var sn = document.getElementById('door').value;
                if (sn == '')
                    return;
                var xmlHttp = new XMLHttpRequest();
                xmlHttp.open('POST', 'door', true);
                xmlHttp.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
                xmlHttp.onreadystatechange = function () {
                    if (xmlHttp.readyState != 4)
                        return;
                    if (xmlHttp.status == 401) {
                        window.top.location = 'home.jsp';
                        return;
                    }
                    var fields = xmlHttp.responseText.split('\r')[0].split(';');
                    var card = xmlHttp.status == 200 && fields[0] == 'C' && fields[1] == sn ? fields[2] : '';
                    if (lastCard == null)
                        lastCard = card;
                    else if (card != lastCard && card != '' && card != '0') {
                        lastCard = card;
                        badgeType = fields[3];
                        onBadge(card);
                        return;
                    }
                    timer = setTimeout(poll, 1000);
                };
                xmlHttp.send('sn=' + sn + '&card=1');
            }
            window.onload = run;
        </script>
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
