/*
 * Writes a link to a help page under help/<locale>/ unless the "help" context setting is "no". The
 * locale is reduced to one listed in the helpLocales context setting; if it is not listed, the
 * first two characters of that setting are used. getHelpPath returns an empty prefix when
 * helpLocales is not set. doTag writes the anchor with the given page or demo.htm, a target
 * defaulting to "help", and the body or a help icon as its content.
 */
package tag.misc;

import Utils.DinecException;
import Utils.Language;
import Utils.TheContext;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Insert a link to a help page<br>&nbsp;<br>
 * &lt;tag:help href="menu-help.htm" /&gt;
 *
 */
public class TagHelp extends SimpleTagSupport {

    private String page;
    private String target;
    private String locale;

    /**
     * Find a suitable help locale: the one asked for if available, otherwise the first available
     * @param locale
     */
    public static String getAvailableLocale(final String locale)
            throws DinecException {
        // Example: helpLocales "fr,en,de" with locale "en" keeps "en", while "it" or null gives
        // "fr". Matching is a substring test on the whole list.
        String loc = locale;
        String helpLocales = TheContext.get("helpLocales");
        if (helpLocales != null) {
            if (loc == null || helpLocales.indexOf(loc) < 0) {
                // fall back to the first available locale
                loc = helpLocales.substring(0, 2);
            }
        } else {
            throw new DinecException("There is no available help!");
        }
        return loc;
    }
    /**
     * Read once when the class is initialized. Only "no", in any case, disables help, so a missing
     * setting leaves help enabled.
     */
    static String path = TheContext.get("help");

    public static boolean isHelp() {
        return !"no".equalsIgnoreCase(path);
    }

    public static String getHelpPath(final String locale) {
        StringBuilder href = new StringBuilder();
        href.append("help/");
        try {
            href.append(getAvailableLocale(locale));
        } catch (DinecException ex) {
            // When no help locales are configured the prefix is empty, and doTag's href becomes
            // just the page name.
            return "";
        }
        href.append('/');
        return href.toString();
    }

    /**
     * Called by the container to invoke this tag.
     * The implementation of this method is provided
     * by the tag library developer,
     * and handles all tag processing, body iteration, etc.
     */
    public void doTag() throws JspException {
        if (!isHelp()) {
            return;
        }
        JspWriter out = getJspContext().getOut();
        try {
            StringBuffer href = new StringBuffer();
            href.append(getHelpPath(locale));
            if (page != null) {
                href.append(page);
            } else {
                href.append("demo.htm");
            }
            out.print("<a class='toolbar'");
            out.print(" href='");
            out.print(href);
            out.print("'");
            if (target != null) {
                out.print(" target='");
                out.print(target);
                out.print("'");
            } else {
                out.print(" target='help'");
            }
            out.print(">");
            JspFragment f = getJspBody();
            if (f != null) {
                f.invoke(out);
            } else {
                // With no body, a help icon is shown whose tooltip is translated with the locale
                // attribute.
                out.print("<img  src='images/help.gif' title='" + (new Language(locale)).get("help") + "'>");
            }
            out.print("</a>");
        } catch (IOException ex) {
            throw new JspException(ex.getMessage());
        }
    }

    // the attribute accessor methods
    public void setHref(String value) {
        // The href attribute is stored as the page name, relative to the help path.
        this.page = value;
    }

    public void setTarget(String value) {
        this.target = value;
    }

    public void setLocale(String value) {
        this.locale = value;
    }
}
