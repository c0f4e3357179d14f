/*
 * Renders one Timezone as a 385-pixel strip of 96 time slots drawn over a background image. When
 * is24h24() is true, only a plain strip with no slot cells is drawn. Otherwise the slots are
 * serialized as JSON into a hidden input named slots, and an inline script reads that input to
 * write one 4-pixel cell per slot. With edit set, the input is enabled for form submission and the
 * row gets a pen cursor; without it the input is disabled. A null timezone renders nothing.
 */
package tag.misc;

import data.Timezone;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import net.sf.json.JSONArray;

/**
 * This tag inserts the time slot row (96 values)
 * for one Timezone.<br>
 * &lt;tag:timezone timezone="{$tz}" edit="true/false"/&gt;
 */
public class TimeZone extends SimpleTagSupport {

    /**
     * Defaults to false, which renders the strip read-only.
     */
    private boolean edit;
    private Timezone tz;

    /**
     * Called by the container to invoke this tag.
     * The implementation of this method is provided
     * by the tag library developer,
     * and handles all tag processing, body iteration, etc.
     */
    public void doTag() throws JspException {
        JspWriter out = getJspContext().getOut();
        try {
            if (tz == null) {
                return;
            }
            // A timezone covering the whole day gets its own background and a single spacer cell
            // instead of 96 slot cells.
            if (tz.is24h24()) {
                out.print("<table class='breakStyle' border=\"0\"  cellpadding=\"0\" cellspacing=\"0\""
                        + " width=\"385\" style=\"background-image:url('images/timezone24.gif');"
                        + "background-repeat:no-repeat;height:30px;\" >"
                        + "   <tr><td height=\"12\" colspan=\"97\"><img height=\"12\" src=\"images/pixel.gif\"></td>");
                out.print("   <tr height=\"18\" id='rowSlots" + tz.getId() + "' title=\"" + tz.getName()
                        + "\">");
                out.print("   <td><img height=\"1\" width=\"1\" src=\"images/pixel.gif\"></td>"
                        + "    </tr></table>   ");
            } else {

                // The value is the JSON array of getTimeSlots(), e.g. [true,false,...]. A disabled
                // input is not submitted with its form, so slot changes are only posted in edit
                // mode.
                out.print("<input type=\"hidden\""
                        + (edit ? "" : "disabled")
                        + " name=\"slots\" value=\""
                        + JSONArray.fromObject(tz.getTimeSlots()).toString()
                        + "\"  id=\"inputSlots"
                        + tz.getId()
                        + "\">"
                        + "<table class='breakStyle' border=\"0\"  cellpadding=\"0\" cellspacing=\"0\""
                        + " width=\"385\" style=\"background-image:url('images/timezone.gif');"
                        + "background-repeat:no-repeat;height:30px;\" >"
                        + "   <tr><td height=\"12\" colspan=\"97\"><img height=\"12\" src=\"images/pixel.gif\"></td>");
                    // The row id rowSlots<id> and the input id inputSlots<id> both carry the
                    // timezone id, which keeps several strips on one page apart.
                    out.print("   <tr height=\"18\" id='rowSlots" + tz.getId() + "' title=\"" + tz.getName() + "\"'");
                    if (edit) {
                        out.print(" style=\"cursor: url('images/Pen.cur'), auto;\"");
                    }
                    out.print(">");
                    // The script evaluates the hidden value as an array and loops exactly 96
                    // times, showing slot.gif where slots[i] is truthy. The widths add up: 96
                    // cells of 4 pixels plus a 1-pixel spacer give 385, and colspan 97 covers the
                    // same cells.
                    out.print("<script type=\"text/javascript\">"
                            + "   var slots = eval(document.getElementById('inputSlots" + tz.getId() + "').value);"
                            + "                   for (i=0; i<96; i++) {"
                            + "       document.write(\"<td><img width='4' src='\"+(slots[i]?\"images/slot.gif\":\"images/pixel.gif\")+\"'></td>\");"
                            + "   }       </script>"
                            + "       <td><img height=\"1\" width=\"1\" src=\"images/pixel.gif\"></td>"
                            + "    </tr></table>   ");
            }
        } catch (IOException ex) {
            throw new JspException(ex.getMessage());
        }
    }

    /**
     * @param value the tz to set
     */
    public void setTimezone(Timezone value) {
        this.tz = value;
    }

    /**
     * Set to true for editing, otherwise readonly
     * @param value the edit to set
     */
    public void setEdit(boolean value) {
        this.edit = value;
    }
}
