/*
 * Renders a select of calendars whose id and name are the name attribute and whose onchange passes
 * that name to onChangeCalendar. When name starts with "prog", a localized option with value 0
 * comes first. It then reads Calendars, treating a null EntityID as 0: for entityId 0 only those
 * rows, otherwise the entity's rows plus them. Each row becomes an option, and the one equal to
 * selectedId is marked. Any exception is rethrown as a JspException carrying its message, and the
 * connection is released in finally.
 */
package tag.select;

import Utils.Connection;
import Utils.Language;

import data.G;

import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class SelectCalendar extends SimpleTagSupport{
        /**
         * doTag calls startsWith on name, so it must be set before the tag runs.
         */
        private String name;   // Select element[@name] – [@id]=[@name]
        private int entityId;  //EntityID for calendars display, if=0 only shared calendars, otherwise also the shared ones
        private int selectedId;//Calendar selected ID
        
        public void doTag() throws JspException{
                JspWriter out = getJspContext().getOut();
                Connection con = null;
                Statement stmt;
                ResultSet rs;
                int id;
                StringBuilder sb;
                
                try{
                        out.print("<select id='"+name+"' name='"+name+"' onchange='onChangeCalendar(\""+name+"\")'>");
                        // E.g. name "progCal" adds the value-0 option, while "cal1" does not, so
                        // with selectedId 0 no option is marked there.
                        if (name.startsWith("prog")){//id name used by program use in door calendar
                            ServletRequest request = ((PageContext)getJspContext()).getRequest();                
                            // The Language stored as page attribute "lng" is used if present;
                            // otherwise one is built from the request locale.
                            Language lng = (Language)(getJspContext().getAttribute("lng")); // Language localization
                            
                            if(lng == null)
                                lng = new Language(request.getLocale());
                            // Marked when selectedId is 0, the same value the option submits.
                            out.print("<option value='0'"+(0==selectedId?" selected ":"")
                                    +">"+lng.get("Calendar_of_the_used_door"));
                        }//prog door calendar
                        
                        con = G.getDB6000().getConnection("w/tag.select.SelectCalendar");
                        stmt = con.createStatement();
                        sb = new StringBuilder("SELECT ID, Name FROM Calendars WHERE (");
                        // For entityId 5 the clause becomes (coalesce(EntityID,0)=5 OR
                        // coalesce(EntityID,0)=0); for entityId 0 only the first term is added.
                        // The DBMS helper supplies the coalesce expression for the connected
                        // database.
                        sb.append(con.getDBMS().coalesce("EntityID", "0")).append("=").append(entityId);
                        if (entityId != 0)
                          {sb.append(" OR ").append(con.getDBMS().coalesce("EntityID", "0")).append("=0");}//if
                        // Closes the parenthesis opened in the builder's initial text.
                        sb.append(')');
                        rs = stmt.executeQuery(sb.toString());
                        while (rs.next()){
                                id = rs.getInt(1);
                                out.print("<option value='"+id+"'"+(id==selectedId?" selected ":"")
                                        +">"+escapeHtml(rs.getString(2)));
                        }
                        // On the normal path the result set and statement are closed before the
                        // connection is released in finally.
                        rs.close();
                        stmt.close();
                        out.print("</select>");
                }catch(Exception ex){
                        // Any exception is caught, including a NullPointerException from an unset
                        // name, and only its message is passed on.
                        throw new JspException(ex.getMessage());
                }finally{
                        if (con!=null)
                                con.release();
                }
        }
        
        /**
         * Entity-encodes & < > " and ' in calendar names, leaving other characters as they are;
         * null returns null.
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
        
        /**
         * Called with the tag attribute before doTag; an ID matching no calendar leaves every
         * database option unmarked.
         */
        public void setSelectedId(int value){
                selectedId = value;
        }       //setSelectedId
        
}//class SelectCalendar
