package tag.select;

import data.Door;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Create from array of doors a list of doors belonging each door has a checkbox
 */
public class SelectDoor extends SimpleTagSupport{
        private Door[] doors;
        private int[]  selecteds;
        private String style;//Style for external <div>
        private boolean spotIcon = false;// Show a status light before each checkbox
        private String name;//Input[@name] 

        public void doTag() throws JspException{
                JspWriter out = getJspContext().getOut();
                
                try{
                        // binarySearch below requires selecteds to be sorted. The sort happens in
                        // place on the array given to setSelecteds. A null doors or selecteds
                        // throws NullPointerException, which the IOException handler does not
                        // catch.
                        Arrays.sort(selecteds);
                        if(spotIcon){//Display special scripts
                            out.println("<script type='text/javascript'>");
                            // The handler is defined only if the page lacks one, so several
                            // spot-icon tags on a page share it. It swaps the image just before
                            // the checkbox between green and red to match the checked state.
                            out.println("if (typeof(onClickDoor)=='undefined'){onClickDoor = Function(\"o\", \"o.previousSibling.src=(o.checked?'images/greenlight.gif':'images/redlight.gif')\")}");
                            out.println("</script>");
                        }//if
                        out.print("<div style='"+style+"'>");
                        out.print("<table><tr><td>");
                        // With more than 12 doors, checked doors come first, then a new row holds
                        // the unchecked ones. With 12 or fewer, all doors stay in the given order
                        // in one cell.
                        if (doors.length>12){//Selected doors first, the rest in a second row
                            for (Door door: doors){
                                if (Arrays.binarySearch(selecteds,door.getId())>=0)
                                {printInput(out, door,true);}//if
                            }//for door-select
                            out.print("<tr><td>");
                            for (Door door: doors){
                                if (Arrays.binarySearch(selecteds,door.getId())<0)
                                {printInput(out, door,false);}//if
                            }//for door-not select
                        }else{//one Column
                            for (Door door: doors){
                                if (Arrays.binarySearch(selecteds,door.getId())>=0)
                                {printInput(out, door,true);}//if
                                else
                                {printInput(out, door,false);}//else
                            }//for door
                        }//12 or fewer
                        out.print("</table>");
                        out.print("</div>");
                }catch(IOException ex){
                        throw new JspException(ex.getMessage());
                }
        }//doTag
        
        /**
         * Add input[@type='checkbox'][checked=bolean][name][value] to page
         * also add img[@src='images/..'] if spoticon needed
         * @throws java.io.IOException
         */
        void printInput(JspWriter out, Door door,boolean checked) throws IOException{
            // The img must come directly before the input, because onClickDoor finds it through
            // previousSibling.
            if(checked){//selected, image before input
                if(spotIcon){
                    out.print("<img src='images/greenlight.gif'>");//green icon
                    out.print("<input type='checkbox' name='"+name+"' value='"+door.getId()+"' checked onclick='onClickDoor(this)'>");
                }else
                    {out.print("<input type='checkbox' name='"+name+"' value='"+door.getId()+"' checked >");}//if spot icon
            }else{//not selected, image if required before input
                if(spotIcon){
                    out.print("<img src='images/redlight.gif'>");//red icon
                    out.print("<input type='checkbox' name='"+name+"' value='"+door.getId()+"' onclick='onClickDoor(this)'>");
                }else
                    {out.print("<input type='checkbox' name='"+name+"' value='"+door.getId()+"'>");}//if spot icon
            
            }//not selected
            // Door names are escaped; a null name prints as "null".
            out.print(escapeHtml(door.getName()));
            out.print("<br>");
        }//printInput
        
        /**
         * Replaces the five HTML-significant characters with entities; null passes through
         * unchanged.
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

        public void setDoors(Door[] value){
                doors = value;
        }       //setDoors

        public void setSelecteds(int[] value){
                selecteds = value;
        }       //setSelecteds

        public void setStyle(String value){
                style = value;
        }       //setStyle
        
        public void setName(String value){
                name = value;
        }       //setName

    public void setSpotIcon(boolean spotIcon) {
        this.spotIcon = spotIcon;
    }

}//class SelectDoor
