/*
 * Renders a select of time zones for an entity as returned by Timezone.getTimezones, preceded by
 * an option with the string value 'NULL' and label "-". That first option is marked when
 * selectedId is 0; otherwise the time zone with that ID is marked. Changing the choice calls
 * onChangeTZ with the select's name and value, with no try/catch around it. The connection is
 * opened per call and released in finally.
 */
package tag.select;

import Utils.Connection;

import data.G;
import data.Timezone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class SelectTimezone extends SimpleTagSupport{
        /**
         * 0 means no time zone; it marks the 'NULL' option, which submits the text NULL.
         */
        private int selectedId;
        private int entityId;
        private String name;

        public void doTag() throws JspException{
                JspWriter out = getJspContext().getOut();
                Connection con = null;

                try{
                        // Unlike the category select, the handler is called directly, so the page
                        // must define onChangeTZ.
                        out.print("<select name='"+name+"' onchange='onChangeTZ(this.name,options[this.selectedIndex].value)'>");
                        out.print("<option value='NULL'"+(selectedId==0?" selected ":"")+">-");

                        con = G.getDB6000().getConnection("w/tag.select.Timezone");
                        // The options follow the order of the list returned for entityId; time
                        // zone names are HTML-escaped.
                        for (Timezone tz: Timezone.getTimezones(con,entityId))
                                out.print("<option value='"+tz.getId()+"'"+(tz.getId()==selectedId?" selected ":"")+">"+escapeHtml(tz.getName()));
                        out.print("</select>");
                }catch(Exception ex){
                        // Any failure, database or write, becomes a JspException with the same
                        // message.
                        throw new JspException(ex.getMessage());
                }finally{
                        // con is null only when getConnection failed, so there is nothing to
                        // release.
                        if (con!=null)
                                con.release();
                }
        }

        /**
         * & < > " and ' become entities, e.g. "UTC+1 & DST" gives "UTC+1 &amp; DST"; null returns
         * null.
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

        public void setSelectedId(int value){
                selectedId = value;
        }
        public void setEntityId(int value){
                entityId = value;
        }
        public void setName(String value){
                name = value;
        }
}//class SelectTimezone
