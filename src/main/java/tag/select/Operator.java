/*
 * Renders an HTML select named 'operator' listing operators from the Operators table, ordered by
 * name. Rows with Hidden=0 are listed when their Rights is not -1, or when their ID is the
 * selected attribute or the ID of the user logged into the current session. The option whose ID
 * equals selected is marked. A last option with value 0 and label "-" is marked only when no row
 * matched. One connection is taken per call and released in finally.
 */
package tag.select;

import Utils.Connection;

import app.LoggedUser;

import data.G;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class Operator extends SimpleTagSupport {
        /**
         * Operator ID to preselect; when it stays 0 and no row has ID 0, the trailing "-" option
         * is the one marked.
         */
        private int selected = 0;
        private int entity = 0;
        
        public void doTag() throws JspException{
                JspWriter out = getJspContext().getOut();
                Statement stmt;
                Connection con = null;
                ResultSet rs;
                int id;
                boolean found = false;

                try{
                        con =  G.getDB6000().getConnection("w/tag.select.Operator");
                        stmt = con.createStatementReadOnly();
                        // The OR terms bring in the selected operator and the session user even
                        // when their Rights is -1, but Hidden=0 still filters them; e.g.
                        // selected=7 with Rights -1 and Hidden 0 is listed.
                        rs = stmt.executeQuery("SELECT ID, Name FROM Operators WHERE Hidden=0 AND (Rights<>-1 "+
                                                               "OR ID="+selected+" OR ID="+LoggedUser.get(((PageContext)getJspContext()).getSession()).getId() +")"+
                                                               "ORDER BY Name");
                        out.println("<SELECT name='operator' >");
                        while (rs.next()){
                                id = rs.getInt(1);
                                out.print("<OPTION value='"+id+"'");
                                // found tells the fallback option below whether a database row has
                                // already claimed the selection.
                                if (id==selected){
                                        found = true;
                                        out.print(" selected ");
                                }
                                out.println(" >"+escapeHtml(rs.getString(2)));
                        }
                        // Always the last option; selected only when the loop marked nothing, so a
                        // selected ID with no visible row falls back to "-".
                        out.println("<OPTION value='0' "+(found?"":"selected")+">-");
                        out.println("</SELECT >");
                }catch(SQLException ex){
                        // Both checked exceptions are wrapped with the cause kept, as doTag may
                        // only throw JspException.
                        throw new JspException(ex);
                }catch(IOException ex){
                        throw new JspException(ex);
                }finally{
                        // con is still null if getConnection threw; otherwise it is released even
                        // when the query or the writing fails.
                        if (con!=null)
                                con.release();
                }
        }
        
        /**
         * Replaces & < > " and ' with entities and copies other characters; e.g. "A&B's" becomes
         * "A&amp;B&#39;s"; null input returns null.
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

        public void setEntity(int value){
                entity = value;
        }       //setEntity
        
        public void setSelected(int value){
                selected = value;
        }
}//class Operator
