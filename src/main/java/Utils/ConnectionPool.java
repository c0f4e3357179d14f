/*
 * Keeps up to six wrapped JDBC connections from one DataSource and hands them out while holding
 * the pool's lock. getConnection returns the first pooled entry whose get() succeeds; otherwise it
 * opens a new one and starts a timer. Every minute the timer counts down the timeout of free
 * entries and closes any that reach zero. The constructor opens a first connection to learn the
 * database product and the catalog name.
 */
package Utils;

import Utils.log.LOG;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * <p>Cette classe represente le pool de connexions.</p>
 */
public class ConnectionPool
{

	DataSource dataSource = null;
	Vector<Connection> vPool = null;
	Timer timerCheckup = null;
	private DBMS dbms;
	final String DBName;
	final static int POOL_CAPACITY = 6;
	static Logger logger = Logger.getLogger(LOG.JDBC);

	class TimerTaskCheckup extends TimerTask
	{

		@Override
		public void run()
		{
			// Locks the pool as getConnection does, so no scan or hand-out runs meanwhile.
			synchronized (ConnectionPool.this)
			{
				for (int i = 0; i < vPool.size(); i++)
				{
					final Connection pco = vPool.get(i);
					// A free entry is decremented only while iTimeout is positive, so an entry
					// holding zero or less never expires here.
					if (pco != null && pco.bFree && pco.iTimeout > 0 && --pco.iTimeout == 0)
					{
						pco.close();
						vPool.remove(pco);
						// Steps back so the element that shifted into slot i after the removal is
						// not skipped.
						i--;
					}
				}
			}
		}
	};

	public ConnectionPool(DataSource dataSource) throws SQLException
	{
		this.dataSource = dataSource;
		this.vPool = new Vector<>();

		// This goes through the normal path, so the connection is pooled and the checkup timer
		// starts.
		Connection con = getConnection(this.toString());
		dbms = DBMS.getDBMS(con.getMetaData().getDatabaseProductName());
		if (dbms == DBMS.ORACLE)
		{
			DBName = "";
		}
		else
			DBName = con.getCatalog();
		con.release();

	}

	/**
	 * Ferme toutes les connexions de ce pool.
	 */
	public synchronized void closeAll()
	{
		for (int i = 0; i < vPool.size(); i++)
		{
			final Connection pco = vPool.get(i);
			if (pco != null)
			{
				logger.debug("PooledConnection:closed #" + pco.hashCode());
				pco.close();
				vPool.remove(pco);
				i--;
			}
		}
		if (timerCheckup != null)
		{
			timerCheckup.cancel();
			timerCheckup = null;
		}
	}

	@Override
	protected void finalize()
	{
		closeAll();
		logger.debug("Connection pool finalize");
	}

	public String getDBName()
	{
		return DBName;
	}

	/**
	 * Retourne une connexion (sous la forme d'un objet wrapper) au serveur DB.
	 *
	 * @return une connexion
	 */
	public synchronized Connection getConnection(String operatorName) throws SQLException
	{
		boolean bError;
		do
		{
			bError = false;
			Iterator<Connection> it = vPool.iterator();
			while (it.hasNext())
			{
				final Connection pco = it.next();
				try
				{
					// An entry whose get() returns false is skipped; one that throws is closed and
					// removed instead.
					if (!pco.get())
						continue;
					logger.debug("give con" + pco.hashCode() + " to " + operatorName);
					pco.setOperatorName(operatorName);
					return (pco);
				}
				catch (SQLException e)
				{
					logger.debug(e);
					pco.close();
					vPool.remove(pco);
					bError = true;
				}
				// the pool was modified: restart the iteration
				break;
			}
		}
		while (bError);

        Connection pco = new Connection(dataSource.getConnection(),this);
		logger.debug("New pool con:" + (vPool.size() + 1) + " #" + pco.hashCode() + " to " + operatorName);
		// A connection opened while six are already pooled is returned without being kept, so this
		// pool never reuses it.
		if (vPool.size() < POOL_CAPACITY)
		{
			vPool.add(pco);
		}

		if (timerCheckup == null)
		{
			timerCheckup = new Timer("DAW-ConnectionPoolTime");
			// The first run is after 60 s, then every 60 s; closeAll cancels the timer, and the
			// next new connection recreates it.
			timerCheckup.schedule(new TimerTaskCheckup(), 60000, 60000);
		}
		pco.setOperatorName(operatorName);
		return (pco);
	}

	public int GetPoolSize()
	{
		if (vPool == null)
			return 0;
		return (vPool.size());
	}

	void removeConnection(Connection con)
	{
		vPool.removeElement(con);
	}

	public DBMS getDbms()
	{
		return dbms;
	}
}
