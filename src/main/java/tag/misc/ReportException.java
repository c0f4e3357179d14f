/*
 * Renders an HTML error panel for the exception passed in the exception attribute, after first
 * writing the tag body. A ServletException with a cause is unwrapped one level. A ParamException
 * yields a bad-parameter block with an optional link and comment; any other exception is logged
 * through log4j and shown with text chosen by its type. Every case ends with Back and Retry
 * buttons and a hidden stack trace that the Details toggle reveals. Labels are looked up in the
 * page's lng attribute, or in a default Language when it is absent.
 */
package tag.misc;

import Utils.DinecException;
import Utils.Language;
import Utils.ParamException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.JasperException;
import org.apache.log4j.Logger;

/**
 * Report an exception thrown while executing following lines.
 *
 */
public class ReportException extends SimpleTagSupport {

    /**
     * Must be set through setException before doTag runs, since every branch of doTag dereferences
     * it.
     */
    private Throwable exception;

    /**
     * Called by the container to invoke this tag.
     * The implementation of this method is provided
     * by the tag library developer,
     * and handles all tag processing, body iteration, etc.
     */
    public void doTag() throws JspException {
        JspWriter out = getJspContext().getOut();
        Language lng = (Language) getJspContext().getAttribute("lng");
        if (lng == null) {
            lng = new Language();
        }
        try {
            JspFragment f = getJspBody();
            if (f != null) {
                // Any body is written above the error panel.
                f.invoke(out);
            }
            // Only one level is unwrapped: ServletException(ServletException(X)) displays the
            // inner ServletException, not X.
            if (ServletException.class.isInstance(this.exception) && this.exception.getCause() != null) {
                this.exception = this.exception.getCause();
            }
            // ParamException is only displayed, never logged; the log call sits in the other
            // branch.
            if (ParamException.class.isInstance(this.exception)) {
                final ParamException e = (ParamException) this.exception;
                out.print("<hr><h1 align='center' style='font-size:small'>"
                        + lng.get("Bad_parameter") + "</h1><p>&nbsp;</p>");
                // With a parameter name the heading shows its translated label and raw value, for
                // example "Badge:abc", then the translated comment followed by a period. Without a
                // name, the exception message is shown untranslated.
                if (e.getName() != null) {
                    if (e.getLink() != null) {
                        out.print("<a href='" + e.getLink() + "'>");
                    }
                    out.print("<h4 align='center'>" + lng.get(e.getName()) + ":" + e.getValue() + "</h4>");

                    if (e.getLink() != null) {
                        out.print("</a>");
                    }
                    if (e.getComment() != null) {
                        out.print("<h4 align='center'>" + lng.get(e.getComment()) + ".</h4>");
                    }
                } else {
                    if (e.getLink() != null) {
                        out.print("<a href='" + e.getLink() + "'>");
                    }
                    out.print("<h4 align='center'>" + e.getMessage() + "</h4>");
                    if (e.getLink() != null) {
                        out.print("</a>");
                    }
                }
            } else {
                // Every exception other than ParamException is logged with its stack trace before
                // it is rendered.
                Logger.getLogger(ReportException.class).error(this.exception.getMessage(), this.exception);
                if (DinecException.class.isInstance(this.exception)) {
                    final DinecException e = (DinecException) this.exception;
                    out.print(
                            "<h1 align='center' style='font-size:small'>" + lng.get("Anomaly_thrown")
                            + "</h1><p>&nbsp;</p>");
                    if (e.getLink() != null) {
                        out.print("<a href='" + e.getLink() + "'>");
                    }
                    // Here the message is used as a language key, unlike the generic branch, which
                    // prints the message as is.
                    out.print("<p></p><h4 align='center'>" + lng.get(e.getMessage()) + "</h4>");
                    if (e.getLink() != null) {
                        out.print("</a>");
                    }
                    out.print("<p>&nbsp;</p>");
                } else if (NullPointerException.class.isInstance(this.exception)) {
                    out.print(
                            "<h1 align='center' style='font-size:small'>" + lng.get("Anomaly_thrown")
                            + "</h1><p>&nbsp;</p>");
                    out.print("<p></p><h4 align='center'>Null pointer exception</h4>");
                    out.print("<p>&nbsp;</p>");
                } else if (JasperException.class.isInstance(this.exception)) {
                    out.print("<h1 align='center' style='font-size:small'>" + lng.get("Anomaly_thrown") + ":</h1><p>&nbsp;</p>");
                    // Jasper messages go into a read-only textarea rather than a heading.
                    out.println("<p></p><textarea cols='120' rows='10' readonly >"
                            + this.exception.getMessage() + "</textarea>");
                    out.print("<p>&nbsp;</p>");
                } else {
                    out.print("<h1 align='center' style='font-size:small'>" + lng.get("Anomaly_thrown") + ":</h1><p>&nbsp;</p>");
                    out.print("<p></p><h4 align='center'>" + this.exception.getMessage() + "</h4>");
                    out.print("<p>&nbsp;</p>");
                }
            }
            // Footer shared by all cases. Back uses history.back() and Retry forces a reload; the
            // details textarea is opened here and filled below.
            out.print("<div align='center'><table><tr><td><button onClick='history.back()'>"
                    + lng.get("Back")
                    + "</button><td><button onClick='location.reload(true)'>"
                    + lng.get("Retry")
                    + "</button></tr></table><p>&nbsp;</p><hr></div>"
                    + "<div style='float:right;font-size:xx-small;cursor:pointer;background-color:silver' onClick='onDetails()'>"
                    + lng.get("Details")
                    + "</div>"
                    + "<div id='detailsException' style='visibility:hidden' align='center'>"
                    + "<textarea cols='120' rows='10' readonly >");
            // The stack trace is captured by printing to a PrintStream over a byte buffer.
            // out.print(ostr) then writes the buffer's toString, decoded with the platform default
            // charset.
            ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            this.exception.printStackTrace(new PrintStream(ostr));
            out.print(ostr);
            out.print("</textarea></div>");
            // onDetails flips the detailsException div between hidden and visible; it is a no-op
            // if the element is missing.
            out.println(
                    "<script type='text/javascript'>"
                    + "function onDetails(){"
                    + "    var details = document.getElementById('detailsException');"
                    + "    if (details != null){"
                    + "        details.style.visibility = details.style.visibility=='visible' ? 'hidden' : 'visible';"
                    + "    }"
                    + "}</script>");
        } catch (IOException ex) {
            // Only the message is carried over into the JspException; the IOException itself is
            // not attached.
            throw new JspException(ex.getMessage());
        }
    }

    // attribute setters
    public void setException(Throwable value) {
        this.exception = value;
    }
}
