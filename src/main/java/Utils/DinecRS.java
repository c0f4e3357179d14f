/*
 * A base for a row of column values keyed by DbColumn. Subclasses store and fetch raw objects
 * through getObject and setObject. The typed getters here cast those objects and map null to a
 * default per type. The String overload of setObject parses text according to the column's SQL
 * type before storing it.
 */
package Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public abstract class DinecRS
{
	public abstract Object getObject(DbColumn column) throws IndexOutOfBoundsException;

	public abstract void setObject(DbColumn column, Object value);

	/**
	 * Closes the result set and its statement. A result set closed once may no longer name its
	 * statement, so closing twice does nothing more.
	 */
	protected static void close(ResultSet rs) throws SQLException
	{
		Statement stmt = rs.getStatement();
		rs.close();
		if (stmt != null) stmt.close();
	}

	public String getString(DbColumn c)
	{
		Object o = getObject(c);
		if (o==null) return null;
		return o.toString();
	}
        
        /**
         * Unlike getString, a null value gives an empty string.
         */
        public String getText(DbColumn text)
        {
            Object o = getObject(text);
            if (o==null) return "";
            return o.toString();
        }

	public int getInt(DbColumn c)
	{
		return (getInt(getObject(c)));
	}

	static public int getInt(Object o)
	{
		if (o == null) return 0;
		// intValue drops any fraction and keeps only the low 32 bits on overflow. A type other
		// than a Number throws ClassCastException.
		return ((Number) o).intValue();
	}

	public boolean getBoolean(DbColumn c)
	{
		return getBoolean(getObject(c));
	}        

	static public boolean getBoolean(Object o)
	{
		if (o == null)
                    return false;
                if (Number.class.isInstance(o))
		{
			// Only positive numbers count as true, so -1 gives false; any other type must be a
			// Boolean, or the cast throws.
			return ((Number) o).intValue()>0;
		}
		return ((Boolean) o);
	}        

	public DinecDate getDate(DbColumn c)
	{
		Object o = getObject(c);
		if (o==null) return null;
		// The value must be a Timestamp; DinecDate drops its time of day.
		return new DinecDate((Timestamp) o);
	}

	public Calendar getCalendar(DbColumn c)
	{
		Object o = getObject(c);
		if (o==null) return null;
		// Unlike getDate, this keeps the time of day, in the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((Date) o).getTime());
		return cal;
	}        

	public Date getDateTime(DbColumn c)
	{
		Object o = getObject(c);
		if (o==null) return null;
                return (Timestamp) o;
	}
	public boolean isNull(DbColumn c)
	{
		Object o = getObject(c);
		return o==null;
	}

	public void setObject(DbColumn c, String value) throws NumberFormatException
	{
		Object o=null;
		if (value != null)
		{
			// VARCHAR keeps any string, including an empty one; for the other types, an empty
			// string stores null.
			if (c.getSQLType() == java.sql.Types.VARCHAR)
			{
				o = value;
			}
			else if (value.length() > 0)
				switch (c.getSQLType())
				{
					case java.sql.Types.BIT:
						// parseBoolean gives true only for "true", ignoring case.
						o = Boolean.parseBoolean(value);
						break;
					case java.sql.Types.SMALLINT:
					case java.sql.Types.TINYINT:
					case java.sql.Types.INTEGER:
						// The literal text NULL stores null; any other non-integer text throws
						// NumberFormatException.
						if (!value.equals("NULL"))
                            o = Integer.parseInt(value);
						break;
					case java.sql.Types.TIMESTAMP:
						// Parsed as dd?MM?yyyy at midnight; unmatched text silently becomes today.
						o = new Timestamp(new DinecDate(value).getTimeInMillis());
						break;
					default:
						break;
				}
		}
		else if (c.getSQLType() == java.sql.Types.BIT)
		{
			// A null BIT value is stored as false instead of null.
			o = new Boolean(false);
		}
		// o is typed Object, so this calls the abstract setter, not this overload.
		setObject(c,o);
	}

	public String getPrintable(DbColumn c)
	{
		// Passes both the column and its raw value, so the formatting can depend on the column's
		// type.
		return SqlFormat.toHtmlText(c,getObject(c));
	}
}
