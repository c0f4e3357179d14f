/*
 * Static helpers that turn possibly null strings into HTML-ready text, plus TabTitle, which writes
 * a stored HTML prefix and a title with a trailing colon to a JSP writer at most once per title.
 */
package Utils;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class HTML {

    public static class TabTitle {
        boolean bDisplayed = false;
        String sHtml, sTitle;
        JspWriter out;

        public TabTitle(JspWriter out, String sHtml) {
            this.out = out;
            this.sHtml = sHtml;
        }

        public void setTitle(String sTitle) {
            this.sTitle = sTitle;
            // A new title re-arms print, so the next call writes the prefix and title again.
            this.bDisplayed = false;
        }

        public void print() throws IOException {
            if (!bDisplayed) {
                out.print(sHtml);
                out.print(sTitle);
                out.print(":");
                bDisplayed = true;
            }
        }
    }

    public static String nowrap(String s) {
        if (s == null)
            return "";
        // Inner spaces become non-breaking, so " a b " gives "a&nbsp;b".
        return s.trim().replaceAll(" ", "&nbsp;");
    }

    public static String noNull(String s) {
        if (s == null)
            return "";
        return s;
    }

    public static String nbsp(String s) {
        if (s == null || s.trim().length() == 0)
            return "&nbsp;";
        return s;
    }
}
