/*
 * Renders a select of weeks for an entity as listed by Week.getWeeks, headed by an option with the
 * string value 'NULL' and label "-". The header option is marked when selectedId is 0, and
 * otherwise the week whose ID equals selectedId is marked. Changing the choice calls onChangeWeek
 * with the select's name and value, which the page must define. The connection is opened for this
 * one call and released in finally.
 */
package tag.select;

import Utils.Connection;

import data.G;
import data.Week;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class SelectWeek extends SimpleTagSupport{
        private String name;
        private int entityId;
        /**
         * 0 marks the leading "-" option; an ID missing from the list leaves no option marked, so
         * the browser shows the first one.
         */
        private int selectedId;

        public void doTag() throws JspException{
                JspWriter out = getJspContext().getOut();
                Connection con = null;

                try{
                        out.print("<select name='"+name+"' onchange='onChangeWeek(this.name,options[this.selectedIndex].value)'>");
                        // The empty choice submits the text 'NULL', not 0.
                        out.print("<option value='NULL'"+(selectedId==0?" selected ":"")+">-");

                        con = G.getDB6000().getConnection("w/tag.select.SelectWeek");
                        // Week names are escaped, and options keep the order returned for
                        // entityId.
                        for (Week week: Week.getWeeks(con,entityId))
                                out.print("<option value='"+week.getId()+"'"+(week.getId()==selectedId?" selected ":"")+">"+escapeHtml(week.getName()));
                        out.print("</select>");
                }catch(Exception ex){
                        // Wrapping keeps doTag's JspException contract but drops the original
                        // exception object.
                        throw new JspException(ex.getMessage());
                }finally{
                        // Released here on every path once the connection was obtained.
                        if (con!=null)
                                con.release();
                }
        }

        /**
         * Encodes & < > " and ' as entities, so a name like "Mon's" prints as "Mon&#39;s"; null is
         * returned as null.
         */
        private static String escapeHtml(String value){
                if (value == null)
                        return null;
                StringBuilder sb = new StringBuilder(value.length());
                for (char c: value.toCharArray()){
                        switch (c){
                                case '&': sb.append("&amp;"); break;
                                case '<': sb.append("&lt;"); break;
                                case '>': sb.append("&gt;"); break;
                                case '"': sb.append("&quot;"); break;
                                case '\'': sb.append("&#39;"); break;
                                default: sb.append(c);
                        }
                }
                return sb.toString();
        }

        public void setName(String value){
                name = value;
        }       //setName

        public void setEntityId(int value){
                entityId = value;
        }       //setEntityId

        public void setSelectedId(int value){
                selectedId = value;
        }       //setSelectedId
}//class SelectWeek
