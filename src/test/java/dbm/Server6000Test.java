/*
 * Calls Server6000.addDataToSend on a direct connection and reads ToSend back as one string,
 * "DataToSend DataFrom DataTo Dest Priority" per row in ID order, joined by ';'. The test uses it
 * to check how requests are merged, grouped and reprioritised.
 */
package dbm;

import static org.junit.Assert.*;

import Utils.Connection;
import Utils.ConnectionPool;
import harness.TestServer;

import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * What the changes queue in ToSend for the DBM-6000.
 */
public class Server6000Test {

    static String queued() throws Exception {
        // ID order shows the order in which rows were queued.
        return TestServer.scalar("SELECT GROUP_CONCAT(CONCAT_WS(' ', DataToSend, DataFrom, DataTo, Dest, Priority) ORDER BY ID SEPARATOR ';') FROM ToSend");
    }

    @Test
    public void addDataToSend() throws Exception {
        TestServer.start();
        TestServer.execute("DELETE FROM ToSend");
        ConnectionPool pool = new ConnectionPool(new MariaDbDataSource(TestServer.URL + "&user=root"));
        Connection con = pool.getConnection("test");
        // the same request twice is queued once
        Server6000.addDataToSend(con, Server6000.DTS_CATEG, 3, 3, Server6000.DTS_TO_CTRL, -1);
        Server6000.addDataToSend(con, Server6000.DTS_CATEG, 3, 3, Server6000.DTS_TO_CTRL, -1);
        // One row: code 3, range 3 to 3, destination 1, priority 5.
        assertEquals("3 3 3 1 5", queued());
        // users 5 and 12 are close enough to be sent together, 40 is not
        TestServer.execute("DELETE FROM ToSend");
        Server6000.addDataToSend(con, Server6000.DTS_USER, 5, 5, Server6000.DTS_TO_DOOR, -1);
        Server6000.addDataToSend(con, Server6000.DTS_USER, 12, 12, Server6000.DTS_TO_DOOR, -1);
        Server6000.addDataToSend(con, Server6000.DTS_USER, 40, 40, Server6000.DTS_TO_DOOR, -1);
        // Users 5 and 12 share one row covering 5 to 12; user 40 gets a row of its own.
        assertEquals("9 5 12 2 3;9 40 40 2 3", queued());
        // a queued request of lower priority takes the new priority
        TestServer.execute("DELETE FROM ToSend");
        // Priority 1, with a send time an hour ahead.
        TestServer.execute("INSERT INTO ToSend (DataToSend, DataFrom, DataTo, Dest, DestID, TimeToSend, Priority, Attempts) VALUES (3, 7, 7, 1, -1, NOW() + INTERVAL 1 HOUR, 1, 0)");
        Server6000.addDataToSend(con, Server6000.DTS_CATEG, 7, 7, Server6000.DTS_TO_CTRL, -1);
        // The existing row is reused at priority 5 instead of a second row being added.
        assertEquals("3 7 7 1 5", queued());
        // Its send time is also moved to within the next minute.
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM ToSend WHERE TimeToSend < NOW() + INTERVAL 1 MINUTE"));
        con.release();
        pool.closeAll();
    }
}
