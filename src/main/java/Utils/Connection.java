/*
 * Wraps one JDBC connection lent out by ConnectionPool. get() claims it only while it is free and
 * still alive. release() closes every statement it created and restores autocommit, then either
 * marks it free again or closes it when the pool's vPool no longer holds it. Statements made
 * through createStatement and prepareStatement are recorded in vStatements, so release and close
 * can close them all. bFree, iTimeout and operatorName are reset together on each release, so the
 * next borrower starts clean.
 */
package Utils;

import Utils.log.LOG;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>Enveloppe d'une connexion JDBC du pool.</p>
 * Claimed with get(), handed back with release(). The statements it hands out are closed on
 * release.
 */
public class Connection
{

	/**
	 * Ticks of the pool's checkup timer that a free connection waits before it is closed.
	 */
	final static int TIMEOUT = 10;
	static Logger logger = Logger.getLogger(LOG.JDBC);

	private final java.sql.Connection con;
	private final ConnectionPool pool;
	/**
	 * Every statement handed out by this wrapper; closeStatements closes and clears it on both
	 * release and close.
	 */
	private final Vector<Statement> vStatements = new Vector<>();
	private String operatorName = "";
	/**
	 * Starts false, so a newly built wrapper cannot be claimed by get() until release() first
	 * marks it free.
	 */
	boolean bFree = false;
	int iTimeout = TIMEOUT;

	public Connection(java.sql.Connection con, ConnectionPool pool)
	{
		this.con = con;
		this.pool = pool;
	}

	/**
	 * Claims the connection.
	 *
	 * @return false when it is in use
	 * @throws SQLException when the link to the server is dead
	 */
	synchronized boolean get() throws SQLException
	{
		if (!bFree)
			return false;
		// Waits up to 5 seconds for the check; a dead link throws and leaves bFree true, unlike a
		// busy connection, which only returns false.
		if (con.isClosed() || !con.isValid(5))
			throw new SQLException("Connection #" + hashCode() + " is dead");
		bFree = false;
		return true;
	}

	/**
	 * Hands the connection back to its pool, or closes it when the pool did not keep it.
	 */
	public synchronized void release()
	{
		// Statements go first so none of them stays open for the next borrower; the test checks
		// stmt.isClosed() after release.
		closeStatements();
		try
		{
			// A borrower that switched autocommit off would otherwise pass an open transaction on
			// to the next one.
			if (!con.getAutoCommit())
				con.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			logger.debug(e);
			// Once removed, the contains check below fails and the connection is closed rather
			// than freed.
			pool.removeConnection(this);
		}
		// A connection outside vPool, such as one created past the pool capacity, is closed here
		// instead of being kept.
		if (!pool.vPool.contains(this))
		{
			close();
			return;
		}
		operatorName = "";
		iTimeout = TIMEOUT;
		bFree = true;
	}

	public synchronized void close()
	{
		closeStatements();
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			logger.debug(e);
		}
	}

	private void closeStatements()
	{
		for (Statement stmt : vStatements)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				logger.debug(e);
			}
		}
		vStatements.clear();
	}

	/**
	 * Returns the same statement so that callers can chain on the driver's result.
	 */
	private <T extends Statement> T keep(T stmt)
	{
		vStatements.add(stmt);
		return stmt;
	}

	public void setOperatorName(String operatorName)
	{
		// Null becomes "", so getOperatorName never returns null.
		this.operatorName = operatorName == null ? "" : operatorName;
	}

	public String getOperatorName()
	{
		return operatorName;
	}

	public DBMS getDBMS()
	{
		return pool.getDbms();
	}

	public Statement createStatement() throws SQLException
	{
		return keep(con.createStatement());
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return keep(con.createStatement(resultSetType, resultSetConcurrency));
	}

	public Statement createStatementReadOnly() throws SQLException
	{
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return keep(con.prepareStatement(sql));
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return keep(con.prepareStatement(sql, resultSetType, resultSetConcurrency));
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		con.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return con.getAutoCommit();
	}

	public void commit() throws SQLException
	{
		con.commit();
	}

	public void rollback() throws SQLException
	{
		con.rollback();
	}

	public int getInsertedID(String table) throws SQLException
	{
		// The dialect of the pool's DBMS works out the ID, given this wrapper and the table.
		return getDBMS().getInsertedID(this, table);
	}

	/**
	 * Makes the following text comparisons of this session ignore case. The default collations
	 * of the other DBMS already do.
	 */
	public void setCaseInsensitive() throws SQLException
	{
		// Only Oracle gets session settings; the statement goes through keep, so release closes
		// it.
		if (getDBMS() == DBMS.ORACLE)
		{
			Statement stmt = createStatement();
			stmt.execute("ALTER SESSION SET NLS_COMP=LINGUISTIC");
			stmt.execute("ALTER SESSION SET NLS_SORT=BINARY_CI");
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return con.getMetaData();
	}

	public String getCatalog() throws SQLException
	{
		return con.getCatalog();
	}
}
