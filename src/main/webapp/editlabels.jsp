<%@page contentType="text/html;charset=utf-8" pageEncoding="UTF-8"%>
<%@page import="Utils.Connection,Utils.Parse,data.Label,app.RsUser,java.util.Vector"%>
<%@taglib uri="/WEB-INF/tlds/misc.tld" prefix="misc"%>
<%! static final RIGHT rightWanted = RIGHT.MANAGER; %>
<%@include file="/WEB-INF/jspf/doctype.jspf"%>
<%@include file="/WEB-INF/jspf/loggedUser.jspf"%>
<%--
    The labels of the user fields Free1 to Free20 of the entity: name, mandatory, choices.
--%>
<%
Connection con=null;
String pageOnChangeEntity="editlabels.jsp";
String help = "users.htm";
try
{
con = G.getDB6000().getConnection(loggedUser.getName());
int number = Parse.getInt(request.getParameter("number"));
Label label = null;
if (number > 0 && number <= 20)
    {
    label = Label.get(con, loggedUser.getCurEntity(), number);
    if (label == null)
        label = new Label(number, loggedUser.getCurEntity());
    if (request.getMethod().equals("POST"))
        {
        if (request.getParameter("delete") != null)
            label.delete(con);
        else
            label.update(con, request);
        response.sendRedirect("editlabels.jsp");
        return;
        }
    }
Vector<Label> labels = Label.getLabels(con, loggedUser.getCurEntity());
%>
<html>
    <head>
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <link href="style/daw.css" rel="stylesheet" type="text/css">
        <title>Labels</title>
        <script type="text/javascript">
            // a choice left empty is not one
            function onSave()
            {
                var choices = document.getElementsByName('auxdata');
                for (var i = choices.length - 1; i >= 0; i--)
                    if (choices[i].value == '')
                        choices[i].disabled = true;
            }
        </script>
    </head>
    <body>
    <div class='popupbanner'>
<%@include file="/WEB-INF/jspf/banner.jspf"%>
    <h1><%=lng.get("Labels")%></h1>
    </div>
    <div class="noprint" style="height:80px" >&nbsp;</div>
    <table align="center">
        <tr><td valign="top">
            <table class="list">
                <tr class="rowhead"><th><%=lng.get("field")%><th><%=lng.get("Label")%><th><%=lng.get("Mandatory")%><th><%=lng.get("Choices")%>
<%
for (int i = 1; i <= 20; i++)
    {
    Label l = null;
    for (Label x : labels) if (x.getNumber() == i) l = x;
    %>
                <tr><td><a href="editlabels.jsp?number=<%=i%>"><%=RsUser.COLUMN.valueOf("Free" + i).getTitle(lng)%></a>
                    <td><%=l == null ? "" : StringEscapeUtils.escapeHtml4(l.getName())%>
                    <td><%=l != null && l.isMandatory() ? "x" : ""%>
                    <td><%=l == null || l.getOptions() == null ? "" : StringEscapeUtils.escapeHtml4(String.join(", ", l.getOptions()))%>
<%
    }
%>
            </table>
<% if (label != null) { %>
            <td valign="top" style="padding-left:20px">
            <form action="editlabels.jsp" method="post" onsubmit="onSave()">
                <input type="hidden" name="number" value="<%=number%>">
                <table class="edit">
                    <tr><td><%=RsUser.COLUMN.valueOf("Free" + number).getTitle(lng)%>:<td><input name="name" maxlength="40" value="<%=StringEscapeUtils.escapeHtml4(HTML.noNull(label.getName()))%>">
                    <tr><td><%=lng.get("Mandatory")%>:<td><input type="checkbox" name="mandatory" value="true" <%=label.isMandatory() ? "checked" : ""%>>
                    <tr><td valign="top"><%=lng.get("Choices")%>:<td>
<%
String[] options = label.getOptions() == null ? new String[0] : label.getOptions();
for (int i = 0; i < options.length + 3; i++)
    {
    %><input name="auxdata" maxlength="40" value="<%= i < options.length ? StringEscapeUtils.escapeHtml4(options[i]) : "" %>"><br><%
    }
%>
                    <tr><td colspan="2" align="right"><input type="submit" class="button" value="<%=lng.get("Save")%>">
                        <misc:deleteButton resourceName="<%=HTML.noNull(label.getName())%>"/>
                </table>
            </form>
<% } %>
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
