/*
 * Drives the programming pages through an admin browser session and checks both the rows they
 * write and the DataToSend codes each save queues in ToSend. One entity with configured doors is
 * prepared once for the class. Before each test a fresh admin session selects that entity and
 * ToSend is emptied, so queued() reports only what that test caused. A save answers with a
 * redirect whose select parameter names the edit page and the new id; savedId parses that id so
 * later steps can update and delete the same record.
 */
package data;

import static org.junit.Assert.*;

import harness.Browser;
import harness.TestServer;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * From frameprogrammation.jsp: timezones, weeks, categories, the holiday calendar,
 * door programming and plannings, and what each save queues in ToSend for the DBM-6000.
 */
public class ProgrammingTest {
    /**
     * Id of the entity made once in entityWithDoors and used by every test.
     */
    static int entity;
    Browser admin;

    @BeforeClass
    public static void entityWithDoors() throws Exception {
        TestServer.start();
        entity = TestServer.createEntity("Programming");
        // so that no planning of the test has the id of its controller
        TestServer.execute("INSERT INTO Planning (CtrlID, Name) VALUES (1, 'other')");
        // The banner post comes first, so this session has the new entity selected when the door
        // list is posted.
        Browser admin = Browser.admin();
        admin.post("submitBanner", "formBannerAction", "entity", "entity", String.valueOf(entity), "page", "frameprogrammation.jsp");
        admin.post("adminlistdoors.jsp", "mode", "edit", "private", "1", "lock_control", "1", "common", "2");
    }

    @Before
    public void login() throws Exception {
        // A new session for each test, so no page state carries over from another test.
        admin = Browser.admin();
        admin.get("frameprogrammation.jsp?entityId=" + entity);
        // ToSend is emptied after the page load, so anything that load queues is not counted
        // either.
        TestServer.execute("DELETE FROM ToSend");
    }

    /** The id that a save redirects to: frameprogrammation.jsp?select=<page>?id=N */
    static int savedId(Browser.Page page, String editPage) throws Exception {
        // The body is the assertion message, so a page that fails instead of redirecting shows
        // what it printed.
        assertEquals(page.body, 302, page.status);
        // The select value is itself URL-encoded, so "?id=" appears as "%3Fid%3D": for
        // edittimezone.jsp and id 7 the location is
        // frameprogrammation.jsp?select=edittimezone.jsp%3Fid%3D7, and 7 is returned.
        String prefix = "frameprogrammation.jsp?select=" + editPage + URLEncoder.encode("?id=", "utf-8");
        assertTrue(page.location, page.location.startsWith(prefix));
        return Integer.parseInt(page.location.substring(prefix.length()));
    }

    static String queued() throws Exception {
        // Only distinct codes are listed, sorted and comma-separated, so two requests of one kind
        // show once and the order of queuing does not matter; with no rows GROUP_CONCAT yields
        // NULL.
        return TestServer.scalar("SELECT GROUP_CONCAT(DISTINCT DataToSend ORDER BY DataToSend) FROM ToSend");
    }

    static String slots(int... set) {
        Boolean[] slots = new Boolean[96];
        Arrays.fill(slots, false);
        for (int i : set) slots[i] = true;
        // Builds the form value as the page reads it: 96 booleans in brackets with no spaces, so
        // slots(0) is "[true,false,...,false]".
        return Arrays.toString(slots).replace(" ", "");
    }

    @Test
    public void hubListsTheEntityProgramming() throws Exception {
        Browser.Page page = admin.get("frameprogrammation.jsp?select=" + URLEncoder.encode("editcalendar.jsp?edit=true", "utf-8"));
        // Names built from the entity name show the category, week and timezone that were created
        // with the entity.
        assertTrue(page.body.contains("Programming C01") && page.body.contains("Programming Wk01") && page.body.contains("Programming DTZ01"));
        assertTrue(page.body.contains("editdoor.jsp?id=1") && page.body.contains("src=\"editcalendar.jsp?edit=true\""));
    }

    @Test
    public void timezone() throws Exception {
        // Id 0 means a new timezone; slots 0, 1 and 9 are set.
        int id = savedId(admin.post("edittimezone.jsp", "id", "0", "name", "Office hours", "slots", slots(0, 1, 9)), "edittimezone.jsp");
        // The 26-digit literal is cut to 24 hex digits, the 12 bytes of TZ: 03 for slots 0 and 1,
        // 02 for slot 9, then zeros.
        assertEquals("03020000000000000000000000".substring(0, 24), TestServer.scalar("SELECT HEX(TZ) FROM TimeZones WHERE ID=" + id));
        assertEquals("1", queued());
        assertTrue(admin.get("frameprogrammation.jsp").body.contains("Office hours"));
        // Sending update=1 with the existing id rewrites the name and slots in place; only slot 95
        // is set, which is the top bit of the last byte.
        savedId(admin.post("edittimezone.jsp", "id", String.valueOf(id), "update", "1", "name", "Morning", "slots", slots(95)), "edittimezone.jsp");
        assertEquals("Morning 000000000000000000000080", TestServer.scalar("SELECT CONCAT(Name, ' ', HEX(TZ)) FROM TimeZones WHERE ID=" + id));
        // A delete redirects to the hub itself, not to an edit page, so savedId is not used here.
        assertEquals("frameprogrammation.jsp", admin.post("edittimezone.jsp", "id", String.valueOf(id), "delete", "1").location);
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM TimeZones WHERE ID=" + id));
    }

    @Test
    public void weekWithAnEmptyDay() throws Exception {
        // "NULL" posted as a day's timezone number stores SQL NULL rather than a number.
        int id = savedId(admin.post("editweek.jsp", "id", "0", "name", "Week days", "MondayTZNb", "1", "SundayTZNb", "NULL"), "editweek.jsp");
        assertEquals("2", queued());
        savedId(admin.post("editweek.jsp", "id", String.valueOf(id), "update", "1", "name", "Week days", "MondayTZNb", "NULL", "TuesdayTZNb", "1"), "editweek.jsp");
        // COALESCE shows the NULL Monday as '-', so "- 1" proves Monday was cleared and Tuesday
        // took timezone 1.
        assertEquals("- 1", TestServer.scalar("SELECT CONCAT_WS(' ', COALESCE(MondayTZNb, '-'), TuesdayTZNb) FROM Weeks WHERE ID=" + id));
        assertEquals("frameprogrammation.jsp", admin.post("editweek.jsp", "id", String.valueOf(id), "delete", "1").location);
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM Weeks WHERE ID=" + id));
    }

    @Test
    public void categoryWithAnOptionAndAProgram() throws Exception {
        // Uses the entity's first week, created along with the entity.
        int week = TestServer.count("SELECT MIN(ID) FROM Weeks WHERE EntityID=" + entity);
        // prog0, prog0door and prog0CalendarId together form the first program line: a week, a
        // door and a calendar.
        int id = savedId(admin.post("editcategory.jsp", "id", "0", "name", "Staff", "AllowedWhenClosed", "true",
                "prog0", String.valueOf(week), "prog0door", "1", "prog0CalendarId", "1"), "editcategory.jsp");
        // The option posted as "true" is stored as 1; DinClock, which is not posted, is stored as
        // 0.
        assertEquals("1 0", TestServer.scalar("SELECT CONCAT_WS(' ', AllowedWhenClosed, DinClock) FROM Categories WHERE ID=" + id));
        assertEquals(week + " 1 1", TestServer.scalar("SELECT CONCAT_WS(' ', WeekNb, CalendarID, DoorID) FROM CategoryWeeks JOIN CategWeekDoors ON CategWeekID=ID WHERE CategoryNb=" + id));
        // Eight CategoryWeeks rows exist for the category even though only the first program line
        // was posted.
        assertEquals(8, TestServer.count("SELECT COUNT(*) FROM CategoryWeeks WHERE CategoryNb=" + id));
        assertEquals("3", queued());
        assertEquals("frameprogrammation.jsp", admin.post("editcategory.jsp", "id", String.valueOf(id), "delete", "1").location);
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM Categories WHERE ID=" + id));
    }

    static String day(int year, int month, int date, int type) {
        // clear() zeroes seconds and milliseconds, so the millis value names exactly noon; noon
        // keeps the instant on the same date even if the offset shifts by an hour.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, date, 12, 0);
        // The parameter name carries the day as epoch millis, and the value carries its type.
        return "dt" + cal.getTimeInMillis() + "=" + type;
    }

    Browser.Page saveCalendar(String... days) throws Exception {
        // The fixed fields come first, then each day is split at '=' into a name and a value: two
        // days give 6 + 4 = 10 entries.
        String[] params = {"edit", "true", "update", "1", "year", "2030"};
        String[] all = Arrays.copyOf(params, params.length + days.length * 2);
        for (int i = 0; i < days.length; i++) {
            all[params.length + 2 * i] = days[i].substring(0, days[i].indexOf('='));
            all[params.length + 2 * i + 1] = days[i].substring(days[i].indexOf('=') + 1);
        }
        return admin.post("editcalendar.jsp", all);
    }

    @Test
    public void holidayCalendar() throws Exception {
        // 25 December fixed, 10 June 2030 mobile
        saveCalendar(day(2030, Calendar.DECEMBER, 25, 2), day(2030, Calendar.JUNE, 10, 1));
        // count is used here to read a single id.
        int calendar = TestServer.count("SELECT ID FROM Calendars WHERE EntityID=" + entity);
        // Saving the calendar puts its id on door 1.
        assertEquals(calendar, TestServer.count("SELECT CalendarID FROM Doors WHERE ID=1"));
        // The fixed day is stored as -1225 and the mobile one as its day count since 2000, so the
        // sorted list holds the fixed value, then the mobile one.
        assertEquals("-1225," + (Holiday.getDaysSinceY2K(new java.util.GregorianCalendar(2030, Calendar.JUNE, 10))),
                TestServer.scalar("SELECT GROUP_CONCAT(DayY2K ORDER BY DayY2K) FROM CalendarDays WHERE CalendarID=" + calendar));
        // Two codes are queued: one for the calendar, one for the doors that received it.
        assertEquals("the calendar, and the private doors that took it", "4,10", queued());
        String page = admin.get("editcalendar.jsp?edit=true&year=2031").body;
        assertTrue(page.contains("<div class='dt2'><div>25/12"));
        // The mobile day belongs to 2030 only, so the 2031 page must not mark it; the 2029 page
        // with command=next shows 2030, where it is marked.
        assertFalse("a mobile holiday is for one year", page.contains("<div class='dt1'><div>10/06"));
        assertTrue(admin.get("editcalendar.jsp?edit=true&year=2029&command=next").body.contains("<div class='dt1'><div>10/06"));
        // the fixed holiday becomes a mobile one
        saveCalendar(day(2030, Calendar.DECEMBER, 25, 1));
        page = admin.get("editcalendar.jsp?edit=true&year=2030").body;
        assertTrue(page.contains("<div class='dt1'><div>25/12") && !page.contains("<div class='dt2'><div>25/12"));
        // delete the entity's calendar, then start a blank one
        admin.post("editcalendar.jsp", "edit", "true", "delete", "1");
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM Calendars WHERE EntityID=" + entity));
        assertEquals(1, TestServer.count("SELECT CalendarID FROM Doors WHERE ID=1"));
        // A second delete, with no calendar left, leaves the entity one calendar with no days.
        admin.post("editcalendar.jsp", "edit", "true", "delete", "1");
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM CalendarDays JOIN Calendars ON CalendarID=ID WHERE EntityID=" + entity));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM Calendars WHERE EntityID=" + entity));
    }

    @Test
    public void doorProgramming() throws Exception {
        int week = TestServer.count("SELECT MIN(ID) FROM Weeks WHERE EntityID=" + entity);
        // No closedweekid is posted, so ClosedWeekNb becomes NULL, shown as '-'.
        savedId(admin.post("editdoor.jsp", "id", "1", "openedweekid", String.valueOf(week), "pbweekid", "1", "calendarId", "1"), "editdoor.jsp");
        assertEquals(week + " - 1", TestServer.scalar("SELECT CONCAT_WS(' ', OpenedWeekNb, COALESCE(ClosedWeekNb, '-'), PbWeekNb) FROM Doors WHERE ID=1"));
        assertEquals("10", queued());
        // The saved opened week is preselected in the form; the spacing in "selected >" must match
        // the page exactly.
        assertTrue(admin.get("editdoor.jsp?id=1").body.contains("<option value='" + week + "' selected >"));
    }

    @Test
    public void planning() throws Exception {
        // The begin date is today's date in the text form DinecDate prints.
        String today = new Utils.DinecDate().toString();
        int id = savedId(admin.post("editplanning.jsp", "id", "0", "Name", "Holidays", "PlanningType", "2",
                "DateBegin", today, "DateBeginHH", "08", "DateBeginmm", "30", "DateEnd", "31/12/2099", "DateEndHH", "18", "DateEndmm", "00", "door", "1"), "editplanning.jsp");
        // Five fields in one string: controller 1, type 2, the first byte of the door list in hex,
        // the posted 08:30 begin time, and the entity.
        assertEquals("1 2 01 08:30:00 " + entity, TestServer.scalar("SELECT CONCAT_WS(' ', CtrlID, PlanningType, LEFT(HEX(ListOfDoors), 2), TIME(DateBegin), EntityId) FROM Planning WHERE ID=" + id));
        assertEquals("6", queued());
        String page = admin.get("editplanning.jsp?id=" + id).body;
        // The stored type 2 shows as the checked radio button with id PLANNED_ACTION_FREE.
        assertTrue(page.contains("value='Holidays'") && page.contains("value='2' id='PLANNED_ACTION_FREE' checked"));
        assertTrue(admin.get("frameprogrammation.jsp").body.contains("editplanning.jsp?id=" + id));
        savedId(admin.post("editplanning.jsp", "id", String.valueOf(id), "update", "1", "Name", "Closed", "PlanningType", "1",
                "DateBegin", today, "DateBeginHH", "08", "DateBeginmm", "30", "DateEnd", "31/12/2099", "DateEndHH", "18", "DateEndmm", "00", "door", "1"), "editplanning.jsp");
        assertEquals("Closed 1", TestServer.scalar("SELECT CONCAT_WS(' ', Name, PlanningType) FROM Planning WHERE ID=" + id));
        // The update writes exactly one Log row of type 1 for this planning.
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM Log WHERE TableName='Planning' AND LogType=1 AND RecordNb=" + id));
        assertEquals("frameprogrammation.jsp", admin.post("editplanning.jsp", "id", String.valueOf(id), "delete", "1").location);
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM Planning WHERE ID=" + id));
    }
}
