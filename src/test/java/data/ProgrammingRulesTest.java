/*
 * Checks three rules of the data classes directly, without the web pages: Timezone.insert gives a
 * new timezone the lowest unused position, Holiday turns dates into stored day values, and
 * Timezone.getTZ packs 96 slot flags into 12 bytes that a Timezone built from them reads back. The
 * first test uses a live connection whose changes are all rolled back; the other two need no
 * server.
 */
package data;

import static org.junit.Assert.*;

import Utils.Connection;
import Utils.ConnectionPool;
import harness.TestServer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The rules under the programming pages: the first free position of a new timezone, the values
 * that store the holidays, the timezone slots in their 12 bytes.
 */
public class ProgrammingRulesTest {

    /**
     * Reads the Pos of one timezone; an ID with no row leaves the cursor without a current row, so
     * getInt throws.
     */
    static int pos(Connection con, int timezoneId) throws Exception {
        java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT Pos FROM TimeZones WHERE ID=" + timezoneId);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void firstFreePosition() throws Exception {
        TestServer.start();
        ConnectionPool pool = new ConnectionPool(new MariaDbDataSource(TestServer.URL + "&user=root"));
        Connection con = pool.getConnection("test");
        // With auto-commit off, the deletes and inserts below stay in one transaction, and the
        // finally block rolls it back so the shared test database is left as it was.
        con.setAutoCommit(false);
        try {
            // Only rows at Pos 255 survive, so position 0 is free for the first insert.
            con.createStatement().executeUpdate("DELETE FROM TimeZones WHERE Pos<>255");
            assertEquals(0, pos(con, Timezone.insert(con, new Timezone(0, "a", 0, (Boolean[]) null), false)));
            // With positions 0, 1, 2 and 5 taken, the lowest gap is 3, not the position after the
            // maximum (6).
            con.createStatement().executeUpdate("INSERT INTO TimeZones (Name, Pos) VALUES ('b', 1), ('c', 2), ('d', 5)");
            assertEquals(3, pos(con, Timezone.insert(con, new Timezone(0, "e", 0, (Boolean[]) null), false)));
        } finally {
            con.rollback();
            con.release();
            pool.closeAll();
        }
    }

    @Test
    public void holidayValues() {
        // A fixed holiday is stored as minus month times 100 plus day, whatever the year: 25
        // December gives -1225 and 1 January gives -101.
        assertEquals(-1225, Holiday.getFixedDayValue(new GregorianCalendar(2031, Calendar.DECEMBER, 25)));
        assertEquals(-101, Holiday.getFixedDayValue(new GregorianCalendar(2000, Calendar.JANUARY, 1)));
        assertEquals(0, Holiday.getDaysSinceY2K(new GregorianCalendar(2000, Calendar.JANUARY, 1)));
        // The hour does not move the count: 23:00 on 2 January is still day 1.
        assertEquals(1, Holiday.getDaysSinceY2K(new GregorianCalendar(2000, Calendar.JANUARY, 2, 23, 0)));
        // 2000 is a leap year, so 31+29+31+30+31+30 = 182 days come before 1 July.
        assertEquals("a summer day is a whole day after midnight", 182, Holiday.getDaysSinceY2K(new GregorianCalendar(2000, Calendar.JULY, 1)));
    }

    @Test
    public void timezoneSlotsInBytes() {
        Boolean[] slots = new Boolean[96];
        Arrays.fill(slots, false);
        // Slot i sits in byte i/8 at bit i%8: slots 0 and 1 give byte 0 the value 0x03, slot 9
        // gives byte 1 the value 0x02, and slot 95 is the top bit of byte 11 (0x80).
        slots[0] = slots[1] = slots[9] = slots[95] = true;
        byte[] tz = Timezone.getTZ(slots);
        assertEquals(12, tz.length);
        assertEquals(0x03, tz[0]);
        assertEquals(0x02, tz[1]);
        assertEquals((byte) 0x80, tz[11]);
        // Round trip: each of the 96 slots, set or not, must come back from the bytes.
        Timezone back = new Timezone(1, "tz", 0, tz, 0);
        for (int i = 0; i < 96; i++) assertEquals("slot " + i, slots[i], back.isTimeSlot(i));
    }
}
