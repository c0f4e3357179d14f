/*
 * Renders a select of categories for an entity, taken from Category.getCategories in the order it
 * returns them. A first option with the string value 'NULL' and label "-" is marked when
 * selectedId is 0; otherwise the category whose ID equals selectedId is marked. The onchange
 * handler passes the select's name and chosen value to onChangeCateg. One connection is taken per
 * call and released in finally.
 */
package tag.select;

import Utils.Connection;

import data.Category;
import data.G;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class SelectCategory extends SimpleTagSupport{
        private String name;
        private int entityId;
        private int selectedId;

        public void doTag() throws JspException{
                JspWriter out = getJspContext().getOut();
                Connection con = null;

                try{
                        // onChangeCateg is called inside try/catch, so a page that lacks the
                        // function or whose handler throws shows no script error.
                        out.print("<select name='"+name+"' onchange='try{onChangeCateg(this.name,options[this.selectedIndex].value)}catch(e){}'>");
                        // The empty choice submits the text 'NULL' rather than 0, and is marked
                        // when selectedId is 0.
                        out.print("<option value='NULL'"+(selectedId==0?" selected ":"")+">-");

                        con = G.getDB6000().getConnection("w/tag.select.SelectCateg");
                        // Names are escaped before output; each option's closing tag is left
                        // implicit, as HTML allows.
                        for (Category cat: Category.getCategories(con,entityId))
                                out.print("<option value='"+cat.getId()+"'"+(cat.getId()==selectedId?" selected ":"")+">"+escapeHtml(cat.getName()));
                        out.print("</select>");
                }catch(Exception ex){
                        // Only the message survives; the original exception is not attached as the
                        // cause.
                        throw new JspException(ex.getMessage());
                }finally{
                        // Skipped when getConnection itself failed, since con is then still null.
                        if (con!=null)
                                con.release();
                }
        }

        /**
         * Swaps & < > " and ' for entities, so "<b>" prints as "&lt;b&gt;"; null stays null.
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
}//class SelectCategory
