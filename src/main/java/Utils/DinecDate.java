/*
 * Represents a calendar day at local midnight as a GregorianCalendar, with dd/MM/yyyy text output.
 * The constructors normalise time fields to zero and set bMatch when the input actually supplied a
 * date. When the input is null or unparsable, they fall back to today, or to a relative DEFAULT
 * resolved by setDate. Helpers compare days, add offsets on copies, count day differences, and
 * render for SQL or JavaScript.
 */
package Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * <p>Cette classe permet la manipulation des dates.<br/>
 *    ce format de date de base est le format français. (Type SimpleDateFormat => "dd/MM/yyyy").</p>
 */
public class DinecDate extends GregorianCalendar
{
	public static class Format
	{

		/**
		 * FastDateFormat is thread-safe, so one shared instance serves all callers.
		 */
		static FastDateFormat sdf = FastDateFormat.getInstance("dd/MM/yyyy");

		public static String format(Date date)
		{
			if (date == null) return "";
			return sdf.format(date);
		}

		public static String format(Calendar cal)
		{
			return format(cal.getTime());
		}

	}

	public enum DEFAULT
	{
		TODAY,
		YESTERDAY,
		LASTWEEKFIRST,
		LASTWEEKLAST,
		LASTMONTHFIRST,
		LASTMONTHLAST,
		THISMONTHFIRST,
		THISMONTHLAST,
		NEXTWEEK,
		NEVER;
	}
	/**
	 * True when the value came from real input rather than the fallback of today.
	 */
	boolean bMatch = false;

	/**
	 * Construit une date correspond a aujour'dui avec toutes les heures,minutes,secondes et millis a 0
         */
	public DinecDate()
	{
		this.set(Calendar.HOUR_OF_DAY, 0);
		this.set(Calendar.MINUTE, 0);
		this.set(Calendar.SECOND, 0);
		this.set(Calendar.MILLISECOND, 0);
		// Forces the calendar to recompute after the field changes.
		this.getTime();
		bMatch = true;
	}

	public DinecDate(long lMillis)
	{
		this.setAndComplete(lMillis);
		bMatch = true;
	}

	public DinecDate(Date ts)
	{
		if (ts != null)
		{
			this.setAndComplete(ts.getTime());
			bMatch = true;
		}
		else
		{
			// A fresh calendar holds the current time, so this yields today at midnight.
			this.setAndComplete(this.getTimeInMillis());
			bMatch = false;
		}
	}

	public DinecDate(Calendar cal)
	{
		this.setAndComplete(cal.getTimeInMillis());
		bMatch = true;
	}

	public DinecDate(String sDDMMYYYY)
	{
		if (sDDMMYYYY != null)
		{
			// The dots match any single separator, so both "dd/MM/yyyy" and "dd-MM-yyyy" are
			// accepted. The calendar is lenient, so an out-of-range day or month rolls over.
			Pattern pattern = Pattern.compile("^(\\d{2}).(\\d{2}).(\\d{4})$");
			Matcher m = pattern.matcher(sDDMMYYYY.trim());
			if (m.matches())
			{
				final int iDate = Integer.parseInt(m.group(1));
				final int iMonth = Integer.parseInt(m.group(2));
				final int iYear = Integer.parseInt(m.group(3));
				// clear() zeroes every field, including the time, before the date is set.
				this.clear();
				this.set(iYear, iMonth - 1, iDate); // month start at 0
				this.getTimeInMillis();
				bMatch = true;
				return;
			}
		}
		// Reached on null or unmatched input: today at midnight, with bMatch left false.
		this.set(Calendar.HOUR_OF_DAY, 0);
		this.set(Calendar.MINUTE, 0);
		this.set(Calendar.SECOND, 0);
		this.set(Calendar.MILLISECOND, 0);
		this.getTimeInMillis();
	}

	public DinecDate(DEFAULT def)
	{
		this();
		this.setDate(def);
	}

	public DinecDate(String sDDMMYYYY, DEFAULT def)
	{
		this(sDDMMYYYY);
		if (this.matched())
		{
			return;
		}
		this.setDate(def);
	}

	private void setDate(DEFAULT def)
	{
		switch (def)
		{
			case TODAY:
				return;
			case YESTERDAY:
				this.add(Calendar.DATE, -1);
				break;
			// Falls through: after stepping back one month, the THISMONTHFIRST branch sets day 1.
			case LASTMONTHFIRST:
				this.add(Calendar.MONTH, -1);
			case THISMONTHFIRST:
				this.set(Calendar.DATE, 1);
				break;
			case LASTMONTHLAST:
				this.add(Calendar.MONTH, -1);
			case THISMONTHLAST:
				// getActualMaximum is taken after any month shift, so it gives the length of the
				// target month; add clamps a day such as 31 to that month first.
				this.set(Calendar.DATE, this.getActualMaximum(Calendar.DATE));
				break;
			// The first and last days of the week before this one.
			case LASTWEEKFIRST:
			case LASTWEEKLAST:
				this.add(Calendar.DATE, -7);
				// The first day of the week depends on the default locale, so the week bounds vary
				// with it.
				this.set(Calendar.DAY_OF_WEEK, this.getFirstDayOfWeek());
				if (def == DEFAULT.LASTWEEKLAST)
					this.add(Calendar.DATE, 6);
				break;
			case NEXTWEEK:
				this.add(Calendar.DATE, 7);
				break;
			case NEVER:
				this.set(Calendar.DAY_OF_YEAR, 1);
				// Jumps to the largest year this calendar supports, as a far-future date.
				this.set(Calendar.YEAR, this.getActualMaximum(Calendar.YEAR));
				break;
			default:
				break;
		}
		this.getTimeInMillis();
	}

	/**
	 * Complete les heures/mins/secs/millis a 0
	 * et calcul la date en ms
	 *
	 */
	public final void setAndComplete(long lMillis)
	{
		this.setTimeInMillis(lMillis);
		// Time fields are reset only when one is non-zero; complete() then recomputes all fields
		// from the new time.
		if (this.get(Calendar.HOUR_OF_DAY) != 0 || this.get(Calendar.MINUTE) != 0
				|| this.get(Calendar.SECOND) != 0 || this.get(Calendar.MILLISECOND) != 0)
		{
			this.set(Calendar.HOUR_OF_DAY, 0);
			this.set(Calendar.MINUTE, 0);
			this.set(Calendar.SECOND, 0);
			this.set(Calendar.MILLISECOND, 0);
			getTime();
			this.complete();
		}
	}

	public final boolean matched()
	{
		return bMatch;
	}

	@Override
	public String toString()
	{
		return Format.format(this);
	}

	public String toSql()
	{
		return toString();
	}

	public String toJsDate()
	{
		StringBuilder sb = new StringBuilder(40);
		// Calendar.MONTH is zero-based like the JavaScript Date month, so it is passed unchanged.
		sb.append("new Date(").append(get(Calendar.YEAR)).append(',').append(get(Calendar.MONTH)).append(',').append(get(Calendar.DATE)).append(",0,0,0,0)");
		return sb.toString();
	}

	public boolean beforeOrEq(DinecDate d2)
	{
		// Also true when both dates are equal.
		return !(this.after(d2));
	}

	public boolean afterOrEq(DinecDate d2)
	{
		return !(this.before(d2));
	}

	/**
	 * Retourne une nouvelle date obtenue en ajoutant a cette date
	 * la quantite donnee sur le champ donne.
	 *
	 * @param field  champ du calendrier a modifier
	 * @param amount  quantite a ajouter ou retrancher (négatif)
	 * @return new date with field + amount
	 */
	public final DinecDate getDateAdd(int field, int amount)
	{
		// The copy is made through the Calendar constructor, which normalises it to midnight and
		// leaves this date unchanged.
		DinecDate cal = new DinecDate(this);
		cal.add(field, amount);
		return cal;
	}

	/**
	 * Counts calendar days from this date to calTo, negative when calTo is earlier. It works on
	 * clones, year by year: within a single year it subtracts DAY_OF_YEAR values. Otherwise it
	 * adds the days left to the next January 1 and moves there. For example, day 365 of a 365-day
	 * year to day 2 of the next adds 1, then 2 - 1, for a total of 2.
	 */
	public int getDelta(DinecDate calTo)
	{
		int delta = 0;
		DinecDate d1,d2;
		final int sign;
		if (this.after(calTo))
		{
			d1 = (DinecDate) calTo.clone();
			d2 = (DinecDate) this.clone();
			sign = -1;
		}
		else
		{
			d1 = (DinecDate) this.clone();
			d2 = (DinecDate) calTo.clone();
			sign = 1;
		}
		while (d1.before(d2))
		{
			if (d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR))
			{
				delta += (d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR));
				break;
			}

			delta += (d1.getActualMaximum(Calendar.DAY_OF_YEAR) + 1) - d1.get(Calendar.DAY_OF_YEAR);
			d1.set(d1.get(Calendar.YEAR) + 1, 0, 1);
			d1.getTimeInMillis(); // force le updateTime
		}
		return delta * sign;
	}
}
