/*
 * Formats Java values as text for SQL statements and HTML forms. Strings are escaped by doubling
 * single quotes and can be wrapped in quotes, dates use the compact yyyyMMdd pattern, and
 * collections and arrays become comma-separated lists. The toHtml methods choose the rendering
 * from the column's SQL type: a checkbox for BIT, a date through DinecDate for TIMESTAMP, and
 * plain text otherwise.
 */
package Utils;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class SqlFormat {

    /**
     * FastDateFormat instances are thread-safe, so these shared formatters can serve concurrent
     * calls.
     */
    private static final FastDateFormat m_sdfDate = FastDateFormat
            .getInstance("yyyyMMdd");
    private static final FastDateFormat m_sdfDateTime = FastDateFormat
            .getInstance("yyyyMMdd HH:mm:ss");

    public static String text(String str) {
        if (str == null) {
            return str;
        }
        // E.g. "it's" becomes "it''s"; the search resumes two places past the match, so the
        // inserted pair is not doubled again.
        if (str.indexOf('\'') != -1) // double each single quote
        {
            int indx = str.indexOf('\'');
            while (indx != -1) {
                str = str.substring(0, indx) + "''" + str.substring(indx + 1);
                indx = str.indexOf('\'', indx + 2);
            }
        }
        return str;
    }

    public static String date(Calendar date) {
        return m_sdfDate.format(date);
    }


    public static String date(Date date) {
        return m_sdfDate.format(date);
    }

    public static String date(java.sql.Date date) {
        return m_sdfDate.format(date);
    }

    /**
     * Format date as 'yyyyMMdd HH:mm:ss'
     */
    public static String dateTime(Calendar date) {
        return m_sdfDateTime.format(date.getTime());
    }


    public static String dateTime(Date date) {
        return m_sdfDateTime.format(date);
    }

    public static String dateTime(java.sql.Date date) {
        return m_sdfDateTime.format(date);
    }

    /**
     * Yields the eight-digit date between single quotes.
     */
    public static String quote(java.sql.Date date) {
        return "'" + date(date) + "'";
    }

    public static String quote(Calendar date) {
        return "'" + date(date) + "'";
    }

    public static String quote(Date date) {
        return "'" + date(date) + "'";
    }

    /**
     * E.g. "O'Neil" gives "'O''Neil'".
     */
    public static String quote(String str) {
        return "'" + text(str) + "'";
    }

    public static String list(Collection<? extends Object> v) {
        // An empty or null input gives "0", so the result is never an empty list.
        if (v == null || v.isEmpty())
            return "0";

        StringBuffer sb = null;
        // Elements are joined by their toString text, e.g. [3, 7, 9] gives "3,7,9".
        for (Object o : v) {
            if (sb == null) {
                sb = new StringBuffer(o.toString());
            } else {
                sb.append(",").append(o);
            }
        }
        return sb.toString();
    }

    public static String list(int[] arr) {
        if (arr == null || arr.length == 0)
            return "0";

        StringBuffer sb = null;
        for (int o : arr) {
            if (sb == null) {
                sb = new StringBuffer(Integer.toString(o));
            } else {
                sb.append(",").append(o);
            }
        }
        return sb.toString();
    }

    @SafeVarargs
    public static <T> String list(T... arr) {
        if (arr == null || arr.length == 0)
            return "0";

        StringBuffer sb = null;
        for (T o : arr) {
            if (sb == null) {
                sb = new StringBuffer(o.toString());
            } else {
                sb.append(",").append(o);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the getId values of the items, e.g. ids 4 and 8 give "4,8".
     */
    public static String listIds(List<? extends DbID> v) {
        if (v == null || v.isEmpty())
            return "0";

        StringBuffer sb = null;
        for (DbID o : v) {
            if (sb == null) {
                sb = new StringBuffer(Integer.toString(o.getId()));
            } else {
                sb.append(",").append(o.getId());
            }
        }
        return sb.toString();
    }

    public static String toHtmlText(DbColumn col, Object value) {
        if (value == null)
            return "";
        // BIT values must be Boolean and TIMESTAMP values Timestamp, or the cast fails.
        switch (col.getSQLType()) {
        case Types.BIT:
            return "<input type='checkbox' "
                    + (((Boolean) value).booleanValue() ? "checked" : "") + ">";
        case Types.TIMESTAMP:
            return new DinecDate((Timestamp) value).toString();
        default:
            // Every other type is shown as its trimmed toString text.
            String str = value.toString().trim();
            return str.length() > 0 ? str : "";
        }
    }

    public static String toHtmlInput(DbColumn col, Object fieldValue) {
        switch (col.getSQLType()) {
        case Types.BIT: // checkbox
            // A null BIT value gives an unchecked box; value='true' is what a checked box submits.
            String value = (fieldValue == null) ? "" : ((Boolean) fieldValue)
                    .booleanValue() ? "checked" : "";
            return "<input name='" + col.name()
                    + "' type='checkbox' value='true' " + value + " >";
        // The text field's id equals the column name, so the calendar link and the formatDate
        // handler can address it.
        case Types.TIMESTAMP:
            value = (fieldValue == null) ? "" : attributeValue(new DinecDate(
                    (Timestamp) fieldValue).toString());
            return "<input name='"
                    + col.name()
                    + "' type='text' value='"
                    + value
                    + "' size='7' id='"
                    + col.name()
                    + "' onchange='formatDate(this, true)' >"
                    + "<a href=\"javascript:show_calendar(oPopupCalendar, '"
                    + col.name()
                    + "')\"><img src='images/show-calendar.gif' width=16 height=16 border=0 ></a>";
        default:
            // Values are escaped before they go into the single-quoted attribute.
            value = (fieldValue == null) ? "" : attributeValue(fieldValue.toString());
            return "<input name='" + col.name() + "' type='text' value='"
                    + value + "'>";
        }
	}

    /**
     * escapeHtml4 leaves apostrophes as they are, so they are replaced by &#39; to keep the
     * single-quoted attribute closed.
     */
    private static String attributeValue(String s) {
        return StringEscapeUtils.escapeHtml4(s).replace("'", "&#39;");
    }
}
