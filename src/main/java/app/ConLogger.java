/*
 * Records row-level changes of a table in the Log table by comparing the rows a query returns
 * before and after an update. The caller calls setQuery, then checkBeforeUpdate to hold a snapshot
 * open on a separate auxiliary connection (or setInsertMode(true) to start from an empty
 * snapshot), performs its update, then calls checkAfterUpdate with its own connection. That call
 * merge-walks both result sets by their integer first column, batches one Log row per deleted,
 * inserted or changed record, and releases the snapshot. The static write adds a single Log row
 * directly.
 */
package app;

import Utils.Connection;

import data.G;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

public class ConLogger
{
  static final int SQL_NULL = 0;
  public static final int SQL_UPDATE = 1;
  public static final int SQL_INSERT = 2;

  public static final int SQL_DELETE = 3;
  static final int SQL_COPY = 4;

  private Connection auxiliaryCon = null;
  ResultSet rs1 = null;
  String sql;
  String tableName;
  boolean insertMode;
  /**
   * True when the before-snapshot has no rows; checkAfterUpdate then treats the first result set
   * as already exhausted.
   */
  private boolean wasEmpty = true;

  public ConLogger()
  {
    insertMode = false;
  }

  public void setInsertMode(boolean b)
  {
    insertMode = b;
    wasEmpty = true;
  }

  public void setQuery(String qs, String tbl)
  {
    tableName = tbl;
    // ORDER BY ID is appended unless ORDER BY occurs at or after index 10, because the merge needs
    // both snapshots ascending by the integer first column.
    if (qs.toUpperCase().indexOf("ORDER BY", 10) < 0) sql = qs + " ORDER BY ID";
    else
    {
      sql = qs;
    }
  }

  public boolean checkBeforeUpdate() throws SQLException
  {
    try
    {
      wasEmpty = true;
      if (auxiliaryCon == null)
      {
        auxiliaryCon = G.getDB6000().getConnection("ConLogger.checkBeforeUpdate");
      }
      // The result set stays open on its first row until checkAfterUpdate or release; the method
      // returns true when the query found rows.
      rs1 = auxiliaryCon.createStatementReadOnly().executeQuery(sql);
      wasEmpty = !rs1.next();
      return !wasEmpty;
    }
    catch (SQLException ex)
    {
      // Returns the auxiliary connection before rethrowing, so a failed snapshot does not keep it.
      release();
      throw ex;
    }
  }

  /**
   * Pending Log row: record id, LogType code and change text, null for deletions.
   */
  class LogRecord
  {
    int recordNb;
    int logType;
    String changed;

    LogRecord(int id, int logtype, String rec)
    {
      this.recordNb = id;
      this.logType = logtype;
      this.changed = rec;
    }
  }

  public int checkAfterUpdate(Connection con) throws SQLException
  {
    if (this.sql == null) throw new IllegalStateException("Missing call to setQuery()");
    // Insert mode needs no snapshot: wasEmpty stays true, so id1 starts at Integer.MAX_VALUE and
    // rs1 is never read.
    if (rs1 == null && !insertMode) throw new IllegalStateException("Missing call to checkBeforeUpdate() or setInsertMode(true)");
    try
    {
      int nbLinesChanged = 0;
      ResultSet rs2 = con.createStatementReadOnly().executeQuery(sql);
      // Integer.MAX_VALUE marks an exhausted side, so the smaller id is always a row missing from
      // the other snapshot. Example: before ids 1,3 and after ids 3,4 give delete 1, compare 3,
      // insert 4, then both sides reach MAX_VALUE and the loop ends.
      int id1 = (wasEmpty ? Integer.MAX_VALUE : rs1.getInt(1));
      int id2 = (rs2.next() ? rs2.getInt(1) : Integer.MAX_VALUE);

      Vector<LogRecord> records = new Vector<LogRecord>();
      while (true)
      {
        if (id1 < id2)
        {
          // existing id in select1 has been deleted - record in Log
          records.add(new LogRecord(id1, SQL_DELETE, null));
          ++nbLinesChanged;
          id1 = (rs1.next() ? rs1.getInt(1) : Integer.MAX_VALUE);
        }
        else if (id1 > id2)
        {
          // record in select2 is new (not in select1) - record in Log
          StringBuffer sb = new StringBuffer();
          for (int n = 2; n <= rs2.getMetaData().getColumnCount(); ++n)
          {
            String s2 = rs2.getString(n);
            if (s2 != null)
            {
              sb.append("- " + rs2.getMetaData().getColumnLabel(n) + " =  " + s2 + "\r\n");
            }
          }
          // A new row whose columns after the first are all null adds no Log entry and is not
          // counted.
          if (sb.length() > 0)
          {
            records.add(new LogRecord(id2, SQL_INSERT, sb.toString()));
            ++nbLinesChanged;
          }
          id2 = (rs2.next() ? rs2.getInt(1) : Integer.MAX_VALUE);
        }
        else
        {
          if (id1 == Integer.MAX_VALUE && id2 == Integer.MAX_VALUE) break;

          // record in select2 is the same as in select1 - compare
          StringBuffer sb = new StringBuffer();
          for (int n = 2; n <= rs2.getMetaData().getColumnCount(); ++n)
          {
            String s1 = rs1.getString(n);
            String s2 = rs2.getString(n);
            // Two nulls count as equal; null against a value counts as a change and is written
            // like "- Qty (null -> 5)".
            if (s1 != null || s2 != null)
            {
              if (s1 == null || s2 == null || !s1.equals(s2))
              {
                sb.append("- " + rs1.getMetaData().getColumnLabel(n) + " (" + s1 + " -> " + s2 + ")\r\n");
              }
            }
          }
          if (sb.length() > 0)
          {
            records.add(new LogRecord(id1, SQL_UPDATE, sb.toString()));
            ++nbLinesChanged;
          }

          id1 = (rs1.next() ? rs1.getInt(1) : Integer.MAX_VALUE);
          id2 = (rs2.next() ? rs2.getInt(1) : Integer.MAX_VALUE);
        }
      }
      // write the collected records to log Table
      PreparedStatement pstmt = con.prepareStatement("INSERT INTO Log (DateAndTime,OperatorName,TableName,RecordNb,LogType,Changed) VALUES (?,?,?,?,?,?)");
      // One timestamp and operator name serve every row of the batch.
      pstmt.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
      // Names longer than 32 characters are cut to their first 31; a name of exactly 32 is kept
      // whole.
      String opName = (con.getOperatorName().length() > 32 ? con.getOperatorName().substring(0, 31) : con.getOperatorName());
      pstmt.setObject(2, opName, Types.VARCHAR);
      pstmt.setObject(3, tableName, Types.VARCHAR);
      for (LogRecord r : records)
      {
        pstmt.setInt(4, r.recordNb);
        pstmt.setInt(5, r.logType);
        if (r.changed == null) pstmt.setNull(6, Types.VARCHAR);
        else pstmt.setString(6, r.changed);
        pstmt.addBatch();
      }
      // Rows are written only after the whole walk, so an SQLException during comparison writes
      // nothing; the finally block releases the snapshot either way.
      pstmt.executeBatch();
      records.clear();
      return nbLinesChanged;
    }
    finally
    {
      release();
    }
  }

  /**
   * Writes one Log row at once from the caller's record id, type code and trace, truncating the
   * operator name as checkAfterUpdate does.
   */
  public static void write(Connection con, String tableName, int recordId, int typeModif, String trace) throws SQLException
  {
    PreparedStatement pstmt = con.prepareStatement("INSERT INTO Log (DateAndTime,OperatorName,TableName,RecordNb,LogType,Changed) VALUES (?,?,?,?,?,?)");
    pstmt.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
    String opName = (con.getOperatorName().length() > 32 ? con.getOperatorName().substring(0, 31) : con.getOperatorName());
    pstmt.setObject(2, opName, Types.VARCHAR);
    pstmt.setObject(3, tableName, Types.VARCHAR);
    pstmt.setInt(4, recordId);
    pstmt.setInt(5, typeModif);

    if (trace == null) pstmt.setNull(6, Types.VARCHAR);
    else pstmt.setString(6, trace);

    pstmt.execute();
  }

  public void release()
  {
    if (auxiliaryCon != null)
    {
      if (rs1 != null)
      {
        try
        {
          rs1.close();
        }
        catch (SQLException ignored)
        {
        }
      }
      auxiliaryCon.release();
    }
    // Both fields are cleared even when no connection was held, so the next checkBeforeUpdate
    // opens a fresh one.
    rs1 = null;
    auxiliaryCon = null;
  }

  @Override
  protected void finalize()
  {
    release();
  }
}
