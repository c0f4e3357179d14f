/*
 * Inserts a curtime span and a script that seeds the page with the server's current time, in epoch
 * milliseconds, as timeCur. The same script defines weekDays, an array of the seven localized day
 * names starting with Sunday. scripts/servertime.js is included after them, so it loads with these
 * globals already defined.
 */
package tag.misc;

import Utils.DinecDate;
import Utils.Language;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Insert current server time<br>
 * &lt;tag:serverTime /&gt;
 */
public class ServerTime extends SimpleTagSupport {

    /**
     * Called by the container to invoke this tag.
     * The implementation of this method is provided
     * by the tag library developer,
     * and handles all tag processing, body iteration, etc.
     */
    public void doTag() throws JspException {
        JspWriter out = getJspContext().getOut();
        ServletRequest request = ((PageContext) getJspContext()).getRequest();
        Language lng = (Language) getJspContext().getAttribute("lng");
        if (lng == null) {
            // Without a page lng attribute, day names follow the request's locale.
            lng = new Language(request.getLocale());
        }
        try {
            out.println("<span id='curtime'></span>");
            // timeCur is the server's clock at render time, not the browser's.
            out.println("<script type='text/javascript'>timeCur = new Date(" + Calendar.getInstance().getTimeInMillis() + ");");

            out.println("weekDays = [");

            DateFormatSymbols dfs = new DateFormatSymbols(lng.getLocale());
            // getWeekdays returns eight entries indexed by the Calendar constants SUNDAY (1) to
            // SATURDAY (7), with index 0 empty.
            String[] days = dfs.getWeekdays();

            // start the list on Sunday
            DinecDate cal = new DinecDate();
            // Starting on SUNDAY and adding one day per pass reads indices 1 to 7 in order over
            // days.length - 1 = 7 passes. So weekDays[0] is Sunday, matching JavaScript's
            // getDay().
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            // days[0] is empty: seven names
            for (int i = 0; i < days.length - 1; i++) {
                if (i > 0) {
                    out.print(",");
                }
                out.print("'" + days[cal.get(Calendar.DAY_OF_WEEK)] + "'");
                cal.add(Calendar.DATE, 1);
            }
            out.println("];");
            out.println("</script>");

            out.println("<script type='text/javascript' src='scripts/servertime.js'></script>");
        } catch (IOException ex) {
            throw new JspException(ex.getMessage());
        }
    }
}
