/*
 * Wraps its body in a div placed against the browser window, using the top, left and right
 * attributes plus an optional id and extra style. The body is buffered, evaluated once, and
 * written in doAfterBody to the enclosing writer inside the div; the rest of the page is always
 * evaluated. For user agents containing "MSIE 6", the div uses absolute positioning with a CSS
 * expression that adds the scroll offset to top; for all others it uses position:fixed.
 */
package tag.misc;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag to display a panel in a fixed location.<br>
 * &lt;tag:popup left=5 top=5&gt;...body&lt;/tag:popup&gt;
 *
 */
public class TagPopup extends BodyTagSupport {

    /**
     * Offsets are Integer so an unset attribute stays null and its rule is left out; values are in
     * pixels.
     */
    private Integer left, top,  right;
    private String id,  style;

    //====================================================================
    // body capture functions
    private void otherDoStartTagOperations() {
    }

    private void otherDoEndTagOperations() {
    }

    /**
     * The body is always buffered, so it reaches the page only through doAfterBody.
     */
    public int doStartTag() throws JspException {
        otherDoStartTagOperations();
        if (theBodyShouldBeEvaluated()) {
            return EVAL_BODY_BUFFERED;
        } else {
            return SKIP_BODY;
        }
    }

    public int doEndTag() throws JspException {
        otherDoEndTagOperations();
        if (shouldEvaluateRestOfPageAfterEndTag()) {
            return EVAL_PAGE;
        } else {
            return SKIP_PAGE;
        }
    }

    /**
     * Writes the buffered body once, then returns SKIP_BODY, so it is never evaluated again.
     */
    public int doAfterBody() throws JspException {
        try {
            BodyContent bodyContent = this.getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();
            writeTagBodyContent(out, bodyContent);
        } catch (Exception ex) {
            // Any failure, including an I/O error, becomes a JspException whose message carries
            // the original's toString.
            handleBodyContentException(ex);
        }
        if (theBodyShouldBeEvaluatedAgain()) {
            return EVAL_BODY_AGAIN;
        } else {
            return SKIP_BODY;
        }
    }

    private void handleBodyContentException(Exception ex) throws JspException {
        throw new JspException("error in NewTag: " + ex);
    }

    private boolean shouldEvaluateRestOfPageAfterEndTag() {
        return true;
    }

    private boolean theBodyShouldBeEvaluatedAgain() {
        return false;
    }

    private boolean theBodyShouldBeEvaluated() {
        return true;
    }

    private void writeTagBodyContent(JspWriter out, BodyContent bodyContent)
            throws IOException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        String sUserAgent = request.getHeader("user-agent");
        boolean bMSIE = (sUserAgent != null && sUserAgent.indexOf("MSIE 6") >= 0);

        StringBuffer sb = new StringBuffer();
        sb.append("<div");
        if (this.id != null) {
            sb.append(" id='").append(this.id).append("'");
        }
        sb.append(" style='");
        if (bMSIE) {
            sb.append("position:absolute;");
            if (this.top != null) {
                // The expression recomputes top from body.scrollTop as the page scrolls. Top 5
                // yields "top: expression(body.scrollTop+5);", with no unit.
                sb.append("top: expression(body.scrollTop+").append(this.top).append(");");
            }
        } else {
            sb.append("position:fixed;");
            if (this.top != null) {
                sb.append("top:").append(this.top).append("px;");
            }
        }
        if (this.left != null) {
            sb.append("left:").append(this.left).append("px;");
        }
        if (this.right != null) {
            sb.append("right:").append(this.right).append("px;");
        }
        // Extra style is appended verbatim after the generated rules in the same attribute. For
        // example, top 5 and left 10 outside MSIE 6 give "position:fixed;top:5px;left:10px;"
        // followed by the style text.
        if (this.style != null) {
            sb.append(this.style);
        }
        sb.append("'>");
        out.println(sb.toString());
        // The buffer is cleared after being copied out, so its content is not written a second
        // time.
        bodyContent.writeOut(out);
        out.println("</div>");
        bodyContent.clearBody();
    }
//====================================================================

    // Attribute accessors
    public void setTop(int value) {
        this.top = value;
    }

    public void setLeft(int value) {
        this.left = value;
    }

    /**
     * @param right the right to set
     */
    public void setRight(Integer right) {
        this.right = right;
    }

    public void setId(String value) {
        this.id = value;
    }

    public void setStyle(String value) {
        this.style = value;
    }
}
