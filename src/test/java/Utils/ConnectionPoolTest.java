/*
 * Tests Utils.Connection as ConnectionPool lends it out on a MariaDB test server. A released
 * connection should come back to the next caller with its statements closed, autocommit restored
 * and the new operator name. One taken past the pool capacity should be closed on release. SQL
 * built by the MYSQL dialect helpers should run and return the expected text. Each test builds its
 * own pool and ends with closeAll.
 */
package Utils;

import static org.junit.Assert.*;

import harness.TestServer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Utils.Connection in its ConnectionPool, and the dialect helpers of DBMS.MYSQL on MariaDB.
 */
public class ConnectionPoolTest {

    static ConnectionPool pool() throws SQLException {
        // The test below expects the pool to identify this data source as DBMS.MYSQL.
        return new ConnectionPool(new MariaDbDataSource(TestServer.SERVER + "?useMysqlMetadata=true&user=root"));
    }

    @Test
    public void releasedConnectionIsHandedOutAgainWithItsStatementsClosed() throws Exception {
        ConnectionPool pool = pool();
        assertEquals(DBMS.MYSQL, pool.getDbms());
        Connection con = pool.getConnection("test");
        Statement stmt = con.createStatement();
        // Autocommit is turned off before release so that the next borrower can be checked for its
        // restoration.
        con.setAutoCommit(false);
        con.release();
        assertTrue(stmt.isClosed());
        Connection again = pool.getConnection("other");
        assertSame(con, again);
        assertTrue("autocommit restored", again.getAutoCommit());
        assertEquals("other", again.getOperatorName());
        // again is still claimed, so a third request must get another connection.
        assertNotSame("a connection in use is not handed out", again, pool.getConnection("third"));
        pool.closeAll();
    }

    @Test
    public void connectionPastThePoolCapacityIsClosedOnRelease() throws Exception {
        ConnectionPool pool = pool();
        Connection[] cons = new Connection[ConnectionPool.POOL_CAPACITY + 1];
        for (int i = 0; i < cons.length; i++) cons[i] = pool.getConnection("test" + i);
        // The pool holds POOL_CAPACITY connections even though one more is out, so
        // cons[POOL_CAPACITY] is the one outside vPool.
        assertEquals(ConnectionPool.POOL_CAPACITY, pool.GetPoolSize());
        Connection extra = cons[ConnectionPool.POOL_CAPACITY];
        extra.release();
        try {
            extra.createStatement().executeQuery("SELECT 1");
            fail("the connection the pool did not keep is closed");
        } catch (SQLException expected) {
        }
        // cons[0] is in the pool, so release frees it instead of closing it, and it can still run
        // a query.
        cons[0].release();
        cons[0].createStatement().executeQuery("SELECT 1");
        pool.closeAll();
    }

    static String select(Connection con, String sql) throws SQLException {
        ResultSet rs = con.createStatementReadOnly().executeQuery(sql);
        StringBuilder sb = new StringBuilder();
        while (rs.next()) sb.append(rs.getString(1)).append(';');
        return sb.toString();
    }

    @Test
    public void mysqlDialect() throws Exception {
        ConnectionPool pool = pool();
        Connection con = pool.getConnection("test");
        DBMS dbms = con.getDBMS();
        assertEquals("1;", select(con, dbms.getTop("SELECT 1 UNION SELECT 2 ORDER BY 1", 1)));
        // Start 2 and length 3 on 'abcdef' give "bcd", so the start counts from 1.
        assertEquals("bcd;", select(con, "SELECT" + dbms.substring("'abcdef'", 2, 3)));
        assertEquals("12;", select(con, "SELECT" + dbms.substring("CAST(1234 AS CHAR(10))", 1, 2)));
        assertEquals("x;", select(con, "SELECT" + dbms.coalesce("NULL", "'x'")));
        assertEquals("y;", select(con, "SELECT" + dbms.coalesce("'y'", "'x'")));
        con.release();
        pool.closeAll();
    }
}
