/*
 * Writes a submit button named delete with a translated label, optionally guarded by a confirm
 * prompt. The prompt source is chosen in order: an explicit message, then delete_this_resource
 * formatted with resourceName, then a script that reads the name from element nameCtrlId at click
 * time. With none of these the button submits without asking. Any tag body is written after the
 * button.
 */
package tag.misc;

import Utils.Language;
import Utils.js;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Insert a delete button that checks if the user really wants to delete
 * this resource. Either the name of this resource, or a complete message prompted
 * during delete, if null, the name of this resource is found in nameCtrlId.<br>
 * &lt;tag:deleteButton resourcename='{$rstr}'/&gt;
 */
public class TagDeleteButton extends SimpleTagSupport {

    /**
     * doTag fills message from resourceName itself, so the value stays on this handler instance
     * after the tag is rendered.
     */
    private String nameCtrlId, resourceName, message;

    public void doTag() throws JspException {
        JspWriter out = getJspContext().getOut();
        ServletRequest request = ((PageContext) getJspContext()).getRequest();
        Language lng = (Language) getJspContext().getAttribute("lng");
        if (lng == null) {
            lng = new Language(request.getLocale());
        }
        try {
            out.println("<input type='submit' class='button' name='delete' value='" + lng.get("Delete") + "'");
            // Example: resourceName "Door 3" with no message formats the translated text with
            // "Door 3" and hands it to js.confirm below.
            if (resourceName != null && message == null) {
                message = String.format(lng.get("delete_this_resource"), resourceName);
            }
            // Each branch writes the closing '>' of the input element.
            if (message != null) {
                out.print(" onclick=\"return " + js.confirm(message) + ";\">");
            } else if (nameCtrlId != null) {
                out.print(" onclick=\"return confirmDelete()\">");
                out.println("<script type='text/javascript'>");
                out.print("function confirmDelete(){");
                out.print("var name = document.getElementById('" + nameCtrlId + "').value;");
                // Formatting with "\"+name+\"" splices the script variable into the literal. With
                // a text of "Delete %s?", the generated script holds "Delete "+name+"?".
                message = String.format(lng.get("delete_this_resource"), "\"+name+\"");
                out.print("var message = \"" + message + "\";");
                out.print("return confirm (message)");
                out.println("}");
                out.print("</script>");
            } else {
                // No prompt is available, so the input is closed with no onclick handler.
                out.print(">");
            }
            JspFragment f = getJspBody();
            if (f != null) {
                f.invoke(out);
            }
        } catch (IOException ex) {
            throw new JspException(ex.getMessage());
        }
    }

    // attribute getters setters
    public void setResourceName(String value) {
        this.resourceName = value;
    }

    public void setNameCtrlId(String value) {
        this.nameCtrlId = value;
    }

    public void setMessage(String value) {
        this.message = value;
    }
}
