/*
 * Writes the markup and script that host the USB badge reader control and route its badge events
 * to page script. Firefox user agents get a script that writes an object element only when the
 * ActiveX hosting plugin is present; all other agents get a plain OBJECT element plus an
 * attachEvent hook. Both branches then define onBadge(value), whose body is the tag's JSP body,
 * along with startUsbReader and stopUsbReader. stopUsbReader is also registered for beforeunload
 * so the port is released when the page is left.
 */
package tag.activex;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag to insert ActiveX to access the USB Badge Reader.
 * Can handle the Firefox case and also attach to onbeforeunload to
 * release port before leaving the page
 */
public class TagUsbReader extends SimpleTagSupport {

    /**
     * Both are optional: a null userAgent takes the non-Firefox branch, and a null codeBase leaves
     * out the download attribute.
     */
    private String userAgent, codeBase;

    /**
     * Called by the container to invoke this tag.
     * The implementation of this method is provided by the tag library developer,
     * and handles all tag processing, body iteration, etc.
     */
    @Override
    public void doTag() throws JspException {
        JspWriter out = getJspContext().getOut();
        try {
            // render the OBJECT-tag
            if (userAgent != null && userAgent.indexOf("Firefox") >= 0) {
                out.println("<script type='text/javascript'>");
                out.print("var ffPlugin = navigator.plugins['ActiveX hosting plugin for Firefox'];");
                // The object markup sits inside a JavaScript string passed to document.write, so
                // its attributes use single quotes and the string is closed with \"); right after
                // the element.
                out.print("if( ffPlugin != null ){document.write(\"");
                out.print("<object id='usbreader' type='application/x-itst-activex' clsid='{9034F1ED-F4BC-42E1-AF40-E4995E384B77}' event_onBadge='onBadge'");
                if (codeBase != null) {
                    out.print(" codeBaseURL='" + codeBase + "'");
                }
                out.print("></object>");
                out.print("\");}");
                // axusbreader stays null when the plugin is missing; startUsbReader and
                // stopUsbReader test it before calling the control.
                out.print("var axusbreader = document.getElementById('usbreader');");
            } else { // IE
                out.println("<OBJECT classid='CLSID:9034F1ED-F4BC-42E1-AF40-E4995E384B77' id='usbreader'");
                if (codeBase != null) {
                    out.print(" codebase=\"" + codeBase + "\"");
                }
                out.println("><PARAM name='_ExtentX' value='1'><PARAM name='_ExtentY' value='1'>");
                out.println("</OBJECT>");
                out.println("<script type='text/javascript'>");
                out.print("var axusbreader = document.getElementById('usbreader');");
                // Here the badge event is wired with attachEvent, whereas the Firefox branch names
                // onBadge in the event_onBadge attribute.
                out.print("axusbreader.attachEvent('onbadge', onBadge);");
            }
            out.println("function onBadge(value){");
            // The JSP body is written verbatim as the body of onBadge, so it must be JavaScript
            // that may use the value parameter.
            JspFragment f = getJspBody();
            if (f != null) {
                f.invoke(out);
            }
            out.println("}");
            // start the reader if available
            out.print("function startUsbReader(){" +
                    "if ( axusbreader && typeof axusbreader.run != 'undefined'){" +
                    "axusbreader.run(0);" +
                    "return true;" +
                    "}else return false;" +
                    "}"
                    + "function stopUsbReader(){"
                    + "if ( axusbreader && typeof axusbreader.releasePort != 'undefined'){axusbreader.releasePort();}"
                    + "}");
            // Uses addEventListener where the browser has it and falls back to attachEvent, so
            // stopUsbReader runs before unload in either kind of browser.
            out.print("if (window.addEventListener) window.addEventListener('beforeunload', stopUsbReader, false);"
                    + "else if (window.attachEvent) window.attachEvent('onbeforeunload', stopUsbReader);");
            out.println("</script>");
        } catch (IOException ex) {
            // The I/O failure is kept as the cause of the JspException.
            throw new JspException("Error in TagUsbReader tag", ex);
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setCodeBase(String codeBase) {
        this.codeBase = codeBase;
    }
}
