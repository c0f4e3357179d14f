/*
 * Runs as a servlet context listener that starts the application. At startup it applies an
 * optional log4j properties file from the application directory, builds a connection pool from a
 * JNDI data source, checks the schema version, runs a one-time option upgrade and loads the entity
 * list. The pool, the schema version and the entity list are static and shared by the whole
 * application. GeneralOptions.reload fills the option cache inside connect before reloadEntities
 * runs, because the entity load reads that cache. getDB6000 rebuilds the pool lazily whenever
 * connect left it null, and each connection taken from the pool must be released.
 */
package data;

import Utils.Connection;
import Utils.ConnectionPool;
import Utils.TheContext;

import app.ConLogger;

import dbm.Server6000;

import java.io.File;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.NullEnumeration;

public class G implements ServletContextListener {
    /**
     * Option names starting with this prefix are served from the GeneralOptions in-memory cache;
     * other names are queried from the table on each read.
     */
    public static final String PREFIX = "W_";
    private static final String version =  "3.20a" ;
    // * Mini version de la base DBM6000 pour le bon fonctionnement de DAWnet
    private static final int VERSION_DB_MIN = 30;
    /**
     * Target value for the stored W_VersionDB option. connect runs the upgrade block while the
     * stored value is below this target, then writes this value back so the block runs once.
     */
    private static final float VERSION_DB_DAW = 2.21F; 
    private static final String VERSION_ERROR = "The DBM6000 database version must be >= 31 (DBM6000 V2.20)";
    /**
     * Set by connect from the VersionDB row read by GeneralOptions.reload; stays 0 until a connect
     * gets that far.
     */
    private static int versionDB = 0;
    private static Logger logger;
    private static ConnectionPool db6000;

    /**
     * Filled by reloadEntities: the optional shared entity comes first, then table rows ordered by
     * name. The order matters because licence trimming removes entries from the end.
     */
    private static Vector<Entity> entities = new Vector<Entity>();
    /**
     * Holds the error from the most recent connect. connect clears it at the start, and
     * contextInitialized logs it in preference to the raw exception.
     */
    static Exception lastException;

    public void contextInitialized(ServletContextEvent event) {
              ServletContext sc = event.getServletContext();
              String appDirectory = TheContext.getAppDirectory(sc);
              // If no application directory is found, the system property is not set.
              if (appDirectory != null) {
                  System.setProperty("appDirectory", appDirectory);
              }
        
        System.out.println("Start DinAccessWeb. appDirectory ="+appDirectory);
        // The root logger is taken before any custom configuration, so the info lines below go to
        // whatever configuration log4j already has.
        logger = Logger.getRootLogger();
        File configLog4j = new File(appDirectory + "/log4j.properties");
        logger.info("");
        logger.info("Start of DinAccessWeb application " + getVersion());
        // The custom file is applied only if it exists as a regular file; otherwise the existing
        // log4j configuration stays in place.
        if (configLog4j.isFile()) {
        logger.info("Use customized file " + configLog4j.getName()) ;
        PropertyConfigurator.configure(configLog4j.getAbsolutePath());
   }
        reportLoggers();

        try {
            // A failure here is logged as fatal and not rethrown, so the web application still
            // starts; if the pool was left null, the next getDB6000 call tries to connect again.
            connect();


        } catch (Exception ex) {
            logger.fatal(lastException!=null ? lastException : ex);
        }

    }
    /**
     * Fixed as false, so GeneralOptions.isCommonUsersAllowed depends only on the
     * W_CommonUsersAllowed option.
     */
    public static boolean isModeCompany () {
      return false ; // DAWEB 
    }
    public static boolean isModeEntity () {
       return true ; // DAWEB 
    }

    /**
     * Steps run in this order: data source lookup, pool creation, option reload and version check,
     * licence update, one-time option upgrade, entity load. Errors at the data source step, the
     * version check and the upgrade set lastException before being thrown.
     */
    private static void connect() throws SQLException {
        lastException = null;
        Context envCtx;
        try {
            // java:comp/env is the standard JNDI naming context for container-defined resources.
            envCtx = (Context) new InitialContext().lookup("java:comp/env");

            DataSource dataSource =
                    (DataSource) envCtx.lookup("jdbc/DBM6000");
            if (dataSource == null) {
                logger.error(lastException =  new SQLException("Invalid data source definition."));
                throw (SQLException) lastException;
            }

            // Log output from the data source goes to standard output.
            PrintWriter pw = new PrintWriter(System.out);
            dataSource.setLogWriter(pw);

            db6000 = new ConnectionPool(dataSource);
        } catch (NamingException ex) {
            // Naming errors (a missing or badly defined resource) and SQL errors are both wrapped
            // here and thrown once after the try, so both paths surface the same way.
            lastException = new SQLException("XML parameter error with the data source 'jdbc/DBM6000'. \r\n",ex);
        } catch (SQLException ex) {
            lastException = new SQLException("Error on the data source. \r\n",ex);
        }
        if (lastException != null)
            throw (SQLException)lastException ;

        Connection con = null;
        try {
            con = db6000.getConnection("w/data.G");
            // Replaces the option cache and returns the VersionDB row, or 0 if that row is
            // missing.
            versionDB = GeneralOptions.reload(con);

            // For example, a database reporting 25 is below the minimum, so the pool is shut down
            // and connect fails.
            if (versionDB < VERSION_DB_MIN) {
                db6000.closeAll();
                db6000 = null;
                // Closing and clearing the pool makes getDB6000 retry connect() instead of handing
                // out connections to a database that is too old.
                throw (SQLException)(lastException = new SQLException(VERSION_ERROR));
            }
            try
            {
              // A licence update failure is logged but not fatal
              Server6000.updateLicence();
            } catch (Exception ex) {
                logger.error(ex) ;
            }

            // Read from the cache. A missing option defaults to "0", so 0.0 is below the target
            // and triggers the upgrade. A non-numeric value throws NumberFormatException out of
            // connect.
            float versionDAW = Float.parseFloat(GeneralOptions.getDawOption("W_VersionDB", "0"));
            if (versionDAW < VERSION_DB_DAW) {
                try {
                    if (versionDAW < 2.21) {
                        // Autocommit is switched off so that the range inserts, the rename and the
                        // version write commit or roll back together.
                        con.setAutoCommit(false);
                        Statement stmt = con.createStatement();
                        // Ajouter les plages de numéros d'utilisateurs dans les options générales
                        ResultSet rs = stmt.executeQuery("SELECT ID, firstUserID, nbUsers FROM W_Entity WHERE firstUserID>0");
                        PreparedStatement pstmt = null;
                        // Each entity with a positive first user number gets two owner-scoped
                        // rows. For example, firstUserID 1000 and nbUsers 50 give
                        // W_RangeFrom0=1000 and W_RangeTo0=1049.
                        while (rs.next()) {
                            int entityId = rs.getInt(1);
                            int firstUserNb = rs.getInt(2);
                            int nbUsers = rs.getInt(3);
                            // The statement is prepared only when the first row is found, so the
                            // batch is executed only if at least one entity qualified.
                            if (pstmt == null)
                                pstmt = con.prepareStatement("INSERT INTO GeneralOption (Owner,Name,OptData) VALUES (?,?,?)");
                            pstmt.setString(1, GeneralOptions.getOwnerEntity(entityId));
                            pstmt.setString(2, "W_RangeFrom0");
                            pstmt.setString(3, String.valueOf(firstUserNb));
                            pstmt.addBatch();
                            // Parameter 1, the owner, is still bound from above, so both batched
                            // rows share the entity's owner; only the name and the value change.
                            pstmt.setString(2, "W_RangeTo0");
                            pstmt.setString(3, String.valueOf(firstUserNb +nbUsers -1));
                            pstmt.addBatch();
                        }
                        rs.close();
                        stmt.close();
                        if (pstmt != null) {
                            pstmt.executeBatch();
                            pstmt.close();
                        }
                        stmt = con.createStatement();

                        // The owner is rewritten through a substring expression built for the
                        // current database, and only KeypadPrefix rows whose owner's leading
                        // characters equal 'W_' are touched.
                        stmt.executeUpdate("UPDATE GeneralOption SET Owner="+
                                db6000.getDbms().substring("Owner", 3, 20)+ ",Name='W_KeypadPrefix' WHERE Name='KeypadPrefix' AND "+
                                db6000.getDbms().substring("Owner", 1, 2)+ "='W_'");
                        // A value of 0 means the default was used because no row existed, so the
                        // row is inserted; otherwise the global row is updated.
                        if (versionDAW == 0)
                            stmt.executeUpdate("INSERT INTO GeneralOption (Name,OptData) VALUES ('W_VersionDB','" + VERSION_DB_DAW + "')");
                        else stmt.executeUpdate("UPDATE GeneralOption SET OptData='" + VERSION_DB_DAW + "' WHERE Name='W_VersionDB' AND Owner IS NULL");
                        stmt.close();
                        // The audit entry is written on the same connection before commit, so it
                        // is part of the same transaction.
                        ConLogger.write(con, "GeneralOption",0,ConLogger.SQL_UPDATE, "W_VersionDB ->"+VERSION_DB_DAW);
                        con.commit();
                    }
                } catch (SQLException e) {
                    // On failure the work is rolled back and the pool is closed and nulled, so the
                    // next getDB6000 reconnects and retries the upgrade.
                    try {
                        con.rollback();
                        db6000.closeAll();
                    } catch (Exception d) {}
                    db6000 = null;
                    throw (SQLException)(lastException = new SQLException("Version update error", e));
                } finally {
                    try {
                        // Autocommit is restored in every case because the connection goes back to
                        // the shared pool.
                        con.setAutoCommit(true);
                    } catch (Exception e) {}
                }
            }

            // The entity list is loaded on the same connection after the upgrade; the option cache
            // is already loaded, so isCommonUsersAllowed sees the current value.
            reloadEntities(con);
        } finally {
            // The connection is returned to the pool even when an earlier step threw.
            if (con != null)
                con.release();
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        // The pool is null if the start failed or a retry is still pending.
        if (db6000 != null) {
            db6000.closeAll();
        }
        logger.info("End of DinAccessWeb application.\r\n");
    }

    /**
     * Connects lazily whenever the pool is null: after a failed start, a database below the
     * minimum version, or a failed upgrade. One thread at a time connects.
     */
    public static synchronized ConnectionPool getDB6000() throws SQLException {
        // If connect throws, the exception reaches the caller and the next call tries again.
        if (db6000 == null)
            connect();
        return db6000;
    }

    public static String getVersion() {
        return version;
    }

    public static List<Entity> getEntities() {
        return entities;
    }

    /**
     * The licence server's entity count is the limit when that server is connected; otherwise the
     * limit is 100000. When common users are allowed, a pseudo-entity with id 0 is added first and
     * the limit is raised by one so it does not count. Extra entries are removed from the end: for
     * a limit of 3 with common users (so 4), the 6 table rows plus the pseudo-entity make 7, and 3
     * are removed, keeping the pseudo-entity and the first 3 entities by name.
     */
    public static void reloadEntities(Connection con) throws SQLException {
        String sql = null;
        Statement stmt = con.createStatementReadOnly();
        entities.clear();
        int maxEntities =  Server6000.isConnected() ? Server6000.getNbEntities() : 100000; // Sans serveur de licence: pratiquement illimité

        if (GeneralOptions.isCommonUsersAllowed()) {
            maxEntities++;
            entities.add(new Entity(0, GeneralOptions.getOption(null, "W_SystemEntityName", "DBM6000"),0,0,0,0,0,Server6000.getNbUsers(),100, new Timestamp(0)));
        }
        sql = "SELECT "+Entity.getSqlFields()+" FROM W_Entity ORDER BY Name";
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            entities.add(new Entity(rs));
        }
        stmt.close();
        // Il y a plus d'entités que ce qui est autorisé by licence: on efface les entités en trop
        if (entities.size() > maxEntities) {
            logger.info("Blocking "+ (entities.size() - maxEntities) +" entities overpassing the licence.");
            while (entities.size() > maxEntities) entities.remove(maxEntities);
        }
    }

    /**
     * Linear search that returns null when no entity has the id. Id 0 is found only when the
     * shared pseudo-entity was added.
     */
    public static Entity getEntity (int id) {
        for (Entity en : entities) {
            if (en.getId() == id)
                return en;
        }
        return null;
    }

    public static Organisation getOrg(int id) {
        // Entity is returned as an Organisation, so it must be an Organisation subtype.
        return getEntity(id);
    }

    public static int getDBVersion() {
        return versionDB;
    }

    /**
     * Returns the highest user number, not a count of users; an empty table yields NULL, which
     * getInt reads as 0.
     */
    public static int getNbUsers(Connection con) throws SQLException {
        Statement stmt = con.createStatementReadOnly();
        ResultSet rs = stmt.executeQuery("SELECT MAX(UserNb) FROM Users");
        int max = 0;
        if (rs.next())
            max = rs.getInt(1);
        stmt.close();
        return max;
    }
 


    /**
     * Report on logger.
     */
    private void reportLogger(Logger l, int num) {
        // Prints each appender of the logger to standard output, with the file path for file
        // appenders. It stops early when log4j reports no appenders.
        int countOfAppenders = 0;
        System.out.println("Logger #" + num + " is " + l.getName());

        Enumeration allAppenders = l.getAllAppenders();

        if (null == allAppenders) {
            System.out.println("\tgetAllAppenders() returned null");
            return;
        }
        if (allAppenders instanceof NullEnumeration) {
            System.out.println("\tgetAllAppenders() returned NullEnumeration");
            return;
        }

        while (allAppenders.hasMoreElements()) {
            Appender t = (Appender) allAppenders.nextElement();

            if (t instanceof FileAppender) {
                FileAppender fileAppender = (FileAppender) t;
                System.out.println("\tAppender " + countOfAppenders + "  " + t.getName() + " is FileAppender " + fileAppender.getFile());
            } else {
                System.out.println("\tAppender " + countOfAppenders + "  " + t.getName() + " is something else");
            }
            countOfAppenders++;
        }

    }

    void reportLoggers() {
        // Runs only when the context holds a "debug" entry.
        if (TheContext.get("debug") == null)
            return;
        int countOfLoggers = 0;
        Enumeration loggers = LogManager.getLoggerRepository().getCurrentLoggers();

        if (loggers != null) {
            while (loggers.hasMoreElements()) {
                Logger l = (Logger) loggers.nextElement();
                if (null != l) {
                    ++countOfLoggers;
                    reportLogger(l, countOfLoggers);
                }
            }
        }

        // The root logger is reported separately because log4j's getCurrentLoggers does not
        // include it.
        Logger l = LogManager.getRootLogger();
        if (null != l) {
            ++countOfLoggers;
            reportLogger(l, countOfLoggers);
        }
    }
}
