/*
 * Holds one access calendar's holiday days and daylight-saving switch days in memory and keeps
 * them in step with the Calendars and CalendarDays tables. Fixed holidays are stored as negative
 * month/day codes and mobile holidays as day counts since 1 January 2000, both in the same DayY2K
 * column. The constructor splits them by sign, and every lookup binary-searches the sorted arrays.
 * update, delete and createCalendar change the database and then push the calendar at its position
 * to Server6000. The system calendar ID is cached in a static field shared by all instances.
 */
package data;

import Utils.Connection;
import Utils.DinecException;
import Utils.ParamException;
import Utils.SqlFormat;

import app.ConLogger;

import dbm.Server6000;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class Holiday
{
  /**
   * Cached ID of the calendar at Pos 0; 0 means not yet loaded, so getSystemCalendarId queries
   * again.
   */
  private static int systemCalendarId;
  private int calendarId;
  private String name;
  /**
   * Slot number of this calendar in Calendars.Pos, used when sending it to Server6000; -1 when no
   * Calendars row was found.
   */
  private int pos = -1;
  /**
   * Fixed-day codes from getFixedDayValue, kept sorted ascending because every lookup on them is a
   * binary search.
   */
  private Integer[] fixedDays;
  /**
   * Day counts from getDaysSinceY2K, kept sorted ascending for binary search.
   */
  private Integer[] mobileDays;
  /**
   * Sorted day counts of daylight-saving switch days read from SummerWinter, or null when the
   * AutoDST option is on and isDtsDay falls back to a fixed rule.
   */
  private Integer[] dtsDays;
  /**
   * Local midnight of 1 January 2000 plus that date's DST offset, set in the static block; day
   * counts are measured from it.
   */
  static final long year2000millis;
  /**
   * Upper bound on calendar positions: createCalendar refuses any position of 50 or more.
   */
  public static final int SIZE = 50;


  /**
   * A date is a holiday if its month and day match a fixed holiday in any year, or if its exact
   * day count matches a mobile holiday.
   */
  public boolean isHoliDay(Calendar cal)
  {
    if (Arrays.binarySearch(fixedDays, getFixedDayValue(cal)) >= 0)
    {
      return true;
    }
    if (Arrays.binarySearch(mobileDays, getDaysSinceY2K(cal)) >= 0)
    {
      return true;
    }
    return false;
  }

  public boolean isFixedHoliDay(Calendar cal)
  {
    if (Arrays.binarySearch(fixedDays, getFixedDayValue(cal)) >= 0)
    {
      return true;
    }
    return false;
  }

  public boolean isDtsDay(Calendar cal)
  {
    if (dtsDays == null)
    {
      // Without a loaded list, a switch day is a Sunday on or after the 25th of March or October,
      // which is the last Sunday of those 31-day months.
      return ((cal.get(Calendar.MONTH) == Calendar.MARCH)
      || (cal.get(Calendar.MONTH) == Calendar.OCTOBER))
      && (cal.get(Calendar.DATE) >= 25) && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
    }
    if (Arrays.binarySearch(dtsDays, getDaysSinceY2K(cal)) >= 0)
    {
      return true;
    }
    return false;
  }

  public boolean isMobileHoliDay(Calendar cal)
  {
    if (Arrays.binarySearch(mobileDays, getDaysSinceY2K(cal)) >= 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Walks day by day from calFrom, keeping its time of day, up to but excluding calTo, and returns
   * copies of the holiday dates; the list is empty if calFrom is not before calTo.
   */
  public List<Calendar> getHolidays(Calendar calFrom, Calendar calTo)
  {
    ArrayList<Calendar> v = new ArrayList<>();
    Calendar cal = (Calendar)calFrom.clone();
    while (cal.before(calTo))
    {
      if (isHoliDay(cal))
      {
        v.add((Calendar)cal.clone());
      }
      cal.add(Calendar.DATE, 1);
    }
    return v;
  }

  /**
   * Adds the date's DST offset before subtracting the base so that a local midnight in summer time
   * still gives a whole number of days; integer division drops the time of day. Example: local
   * midnight of 2 January 2000 is 86,400,000 ms past the base and gives 1.
   */
  public static int getDaysSinceY2K(Calendar cal)
  {
    return (int)((cal.getTimeInMillis() + cal.get(Calendar.DST_OFFSET) - year2000millis) / 86400000L);
  }

  /**
   * Encodes month and day as a negative number that ignores the year: 25 December gives -100*12 -
   * 25 = -1225, and 1 January gives -101. Every code is at most -101, so fixed days sort before
   * the non-negative day counts in the shared DayY2K column.
   */
  static int getFixedDayValue(Calendar cal)
  {
    return -100 * (cal.get(Calendar.MONTH) + 1) - cal.get(Calendar.DATE);
  }

  public int getCalendarId()
  {
    return calendarId;
  }

  public String getName()
  {
    return name;
  }

  private void setMobileDays(Integer[] holidays)
  {
    mobileDays = holidays;
  }

  private void setFixedDays(Integer[] holidays)
  {
    fixedDays = holidays;
  }

  public static final int SET_MOBILE = 1;
  public static final int SET_FIXED = 2;
  public static final int DELETE = 0;

  /**
   * Adds the date as a fixed or mobile holiday, or with DELETE removes it from whichever list
   * holds it. An add that finds the date already in its own list returns without touching the
   * database.
   */
  public void update(Connection con, Calendar cal, int action)
          throws SQLException,
                 DinecException
  {
    int dayValue = getDaysSinceY2K(cal);
    StringBuilder sb = null;
    if (action == SET_FIXED)
    {
      dayValue = getFixedDayValue(cal);
      if (Arrays.binarySearch(fixedDays, dayValue) >= 0)
      {
        return;
      }
      // Appends the new code, then re-sorts so binary search keeps working.
      fixedDays = Arrays.copyOf(fixedDays, fixedDays.length + 1);
      fixedDays[fixedDays.length - 1] = dayValue;
      Arrays.sort(fixedDays);
      sb = new StringBuilder();
      sb.append("INSERT INTO CalendarDays (CalendarID,DayY2K) VALUES (").append(calendarId).append(",").append(dayValue).append(")");


      ConLogger.write(con,"CalendarDays",getCalendarId(),ConLogger.SQL_INSERT,"fixed holiday:"+dayValue);
    }
    else if (action == SET_MOBILE)
    {
      dayValue = getDaysSinceY2K(cal);
      if (Arrays.binarySearch(mobileDays, dayValue) >= 0)
      {
        return;
      }
      mobileDays = Arrays.copyOf(mobileDays, mobileDays.length + 1);
      mobileDays[mobileDays.length - 1] = dayValue;
      Arrays.sort(mobileDays);
      sb = new StringBuilder();
      sb.append("INSERT INTO CalendarDays (CalendarID,DayY2K) VALUES (").append(calendarId).append(",").append(dayValue).append(")");


      ConLogger.write(con,"CalendarDays",getCalendarId(),ConLogger.SQL_INSERT,"mobile holiday:"+dayValue);
    }
    // For DELETE, the mobile list is checked first and only one match is removed. The assignments
    // inside the conditions leave dayValue holding the code of whichever list matched, and the
    // DELETE statement uses it. If an add also finds the date in the other list, its INSERT runs
    // here and then this DELETE.
    int i = -1;
    if ((action != SET_MOBILE)
            && ((i = Arrays.binarySearch(mobileDays, dayValue = getDaysSinceY2K(cal))) >= 0))
    {
      // ArrayUtils.remove returns a new, shorter array in the same order, so the list stays
      // sorted.
      mobileDays = ArrayUtils.remove(mobileDays, i);
    }
    else if ((action != SET_FIXED)
            && ((i = Arrays.binarySearch(fixedDays, dayValue = getFixedDayValue(cal))) >= 0))
    {
      fixedDays = ArrayUtils.remove(fixedDays, i);
    }
    if (i >= 0)
    {
      // The pending INSERT of an add must run here, because sb is replaced by the DELETE just
      // below.
      if (sb != null)
      {
        Statement insert = con.createStatement();
        insert.executeUpdate(sb.toString());
        insert.close();
      }
      sb = new StringBuilder();
      sb.append("DELETE FROM CalendarDays WHERE CalendarID=").append(calendarId).append(" AND DayY2K=").append(dayValue);

      if(action==DELETE)
      {
        ConLogger.write(con,"CalendarDays",getCalendarId(),ConLogger.SQL_DELETE,"delete holiday:"+dayValue);
      }
    }
    // The builder is still null only when nothing was added or removed, such as a DELETE of a date
    // found in neither list.
    if (sb == null)
    {
      return;
    }
    Statement stmt = con.createStatement();
    boolean bLoadAC = false;
    // Server6000 is sent the calendar only when the last statement changed at least one row.
    if (stmt.executeUpdate(sb.toString()) > 0)
    {
      bLoadAC = true;
    }
    stmt.close();
    if (bLoadAC)
    {
      Server6000.sendCalendar(con, pos);
    }
  }

  /**
   * Moves every door that uses this calendar to the system calendar and deletes the Calendars row
   * in one transaction. On failure it rolls back, ignores rollback errors and rethrows as
   * SQLException; auto-commit is restored either way. The calendar slot and the entity's private
   * doors are sent to Server6000 only after a successful commit.
   */
  public void delete(Connection con, int entityId)
          throws SQLException
  {
    con.setAutoCommit(false);
    try
    {
      Statement stmt = con.createStatement();
      stmt.executeUpdate("UPDATE Doors SET CalendarID=" + getSystemCalendarId() + " WHERE CalendarID=" + getCalendarId());
      stmt.executeUpdate("DELETE FROM Calendars WHERE ID=" + getCalendarId());

      ConLogger.write(con,"Calendars",getCalendarId(),ConLogger.SQL_DELETE,null);

      con.commit();
      stmt.close();
    }
    catch (Exception e)
    {
      try
      {
        con.rollback();
      }
      catch (Exception e1) {}
      throw new SQLException(e);
    }
    finally
    {
      con.setAutoCommit(true);
    }
    Server6000.sendCalendar(con, pos);
    Server6000.sendPrivateDoors(con, entityId);
  }

  /**
   * Empties both holiday lists in memory only; dtsDays is left as it is.
   */
  public void clear()
  {
    mobileDays = new Integer[0];
    fixedDays = new Integer[0];
  }

  /**
   * Creates a new calendar for the entity at the first free position, copies this object's current
   * fixed and mobile days into it, sends it to Server6000, assigns it with Door.setCalendar and
   * logs it, all in one transaction. calendarId takes the new ID only after commit; on any failure
   * the transaction is rolled back and the exception rethrown.
   */
  public void createCalendar(Connection con, int entityId)
          throws Exception
  {
    try
    {
      con.setAutoCommit(false);
      Statement stmt = con.createStatement();
      // Gives 0 when no calendar has Pos 0 or 1; otherwise it gives the lowest position whose next
      // position is unused, so the result plus one is a free slot. Example: positions 0, 1, 2 and
      // 4 give 2, so pos becomes 3.
      ResultSet rs = stmt
              .executeQuery("SELECT CASE WHEN (SELECT MIN(ID) FROM  Calendars WHERE Pos <= 1) IS NULL THEN 0  ELSE ( SELECT MIN(Record1.pos) FROM Calendars Record1 LEFT JOIN Calendars Record2  ON (Record2.Pos = Record1.Pos+1)  WHERE (Record2.Pos IS NULL) ) END" + con.getDBMS().fromDummy());

      // SIZE is the value used if the query returns no row, which then fails the limit check.
      pos = SIZE;
      if (rs.next())
      {
        pos = rs.getInt(1) + 1;
      }
      rs.close();
      stmt.close();
      // Usable positions are therefore 1 to 49.
      if (pos >= SIZE)
      {
        throw new ParamException("Maximum number of DBM-6000 calendars reached : 50");
      }
      name = G.getEntity(entityId).getName();
      stmt = con.createStatement();
      stmt.executeUpdate("INSERT INTO Calendars (EntityID, Pos, Name) VALUES(" + entityId + ',' + pos + ','
              + SqlFormat.quote(name) + ')');
      // The new ID is read before the day rows are written, since they need it as their
      // CalendarID.
      int newCalendarId = con.getInsertedID("Calendars");
      stmt.close();
      PreparedStatement pstmt = con
              .prepareStatement("INSERT INTO CalendarDays (CalendarID, DayY2K) VALUES(?,?)");

      pstmt.setInt(1, newCalendarId);
      for (int day : fixedDays)
      {
        pstmt.setInt(2, day);
        pstmt.executeUpdate();
      }
      for (int day : mobileDays)
      {
        pstmt.setInt(2, day);
        pstmt.executeUpdate();
      }
      pstmt.close();
      Server6000.sendCalendar(con, pos);
      Door.setCalendar(con, entityId, newCalendarId);
      ConLogger.write(con,"Calendars",newCalendarId,ConLogger.SQL_INSERT,"entity "+entityId);

      con.commit();
      calendarId = newCalendarId;
    }
    catch (Exception e)
    {
      con.rollback();
      throw e;
    }
    finally
    {
      con.setAutoCommit(true);
    }
  }

  /**
   * Returns the ID of the calendar owned by the entity, or the system calendar when it has none; a
   * non-positive entity ID returns 1 without any query. If several rows match, the first one
   * returned is used.
   */
  public static int getCalendarId(Connection con, int entityId)
          throws SQLException
  {
    if (entityId > 0)
    {
      Statement stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT ID FROM Calendars WHERE EntityID=" + entityId);
      int calendarId;
      if (rs.next())
      {
        calendarId = rs.getInt(1);
      }
      else
      {
        calendarId = getSystemCalendarId();
      }
      rs.close();
      stmt.close();
      return calendarId;
    }
    return 1;
  }

  public int getPos()
  {
    return pos;
  }

  /**
   * Loads position, name and days for the given calendar ID. Days arrive sorted ascending, so the
   * negative fixed-day codes come first: the first loop collects them and stops at the first
   * non-negative value, which starts the mobile list.
   */
  public Holiday(Connection con, int calendarId)
          throws SQLException
  {
    this.calendarId = calendarId;
    Statement stmt = con.createStatement();
    ResultSet rs = stmt.executeQuery("SELECT Pos, Name FROM Calendars WHERE ID=" + calendarId);
    if (rs.next())
    {
      pos = rs.getInt(1);
      name = rs.getString(2);
    }
    else
    {
      pos = -1;
    }
    rs.close();
    rs = stmt.executeQuery("SELECT DayY2K FROM CalendarDays WHERE CalendarDays.CalendarID=" + calendarId
            + " ORDER BY DayY2K");
    ArrayList<Integer> v = new ArrayList<>();
    int value = -1;
    while (rs.next())
    {
      value = rs.getInt(1);
      if (value >= 0)
      {
        break;
      }
      v.add(value);
    }
    Integer[] holidays = v.toArray(new Integer[v.size()]);

    if (!Arrays.equals(fixedDays, holidays))
    {
      setFixedDays(holidays);
    }
    v.clear();
    // value still holds the non-negative value that ended the first loop; it is the first mobile
    // day and must be added before reading on.
    if (value >= 0)
    {
      v.add(value);
      while (rs.next())
      {
        v.add(rs.getInt(1));
      }
    }
    rs.close();
    holidays = v.toArray(new Integer[v.size()]);
    if (!Arrays.equals(mobileDays, holidays))
    {
      setMobileDays(holidays);
    }
    // With the AutoDST option above zero, dtsDays stays null and isDtsDay uses its March/October
    // rule; otherwise the switch days are read from SummerWinter.
    if (GeneralOptions.getInt(null, "AutoDST", 1) > 0)
    {
      dtsDays = null;
    }
    else
    {
      v.clear();
      rs = stmt.executeQuery("SELECT DayY2K FROM SummerWinter ORDER BY DayY2K");
      while (rs.next())
      {
        value = rs.getInt(1);
        v.add(value);
      }
      rs.close();
      holidays = v.toArray(new Integer[v.size()]);
      if (!Arrays.equals(dtsDays, holidays))
      {
        dtsDays = holidays;
      }
    }
    stmt.close();
  }

  /**
   * On first use, loads the ID of the Pos 0 calendar through its own connection, which is released
   * in finally, and caches it. If no such row exists the cache stays 0, so the query runs again on
   * the next call.
   */
  public static int getSystemCalendarId()
          throws SQLException
  {
    if (systemCalendarId == 0)
    {
      Connection con = G.getDB6000().getConnection("w/data.Holiday");
      try
      {
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT ID FROM Calendars WHERE Pos=0");
        if (rs.next())
        {
          systemCalendarId = rs.getInt(1);
        }
        rs.close();
        stmt.close();
      }
      finally
      {
        con.release();
      }
    }
    return systemCalendarId;
  }

  /**
   * Uses the same formula as getDaysSinceY2K, so local midnight of 1 January 2000 gives day 0;
   * clear() drops the current time fields before the date is set.
   */
  static
  {
    Calendar calY2K = Calendar.getInstance();
    calY2K.clear();
    calY2K.set(2000, Calendar.JANUARY, 1);

    year2000millis = calY2K.getTimeInMillis() + calY2K.get(Calendar.DST_OFFSET);
  }
}
