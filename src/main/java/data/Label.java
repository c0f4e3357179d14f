/*
 * Models one user label of an organisation, stored in the Labels table under an ID offset from the
 * organisation's first user label ID. Each label has a mandatory flag and options kept as one
 * '|'-separated AuxData string. Labels are read through getLabels or get and changed from HTTP
 * request parameters by update, which inserts labels not yet in the table. They can be deleted one
 * at a time or as an organisation's whole range. Updates, inserts and single deletes are reported
 * to ConLogger through a select on the label's row.
 */
package data;

import Utils.Connection;
import Utils.DBMS;
import Utils.DbColumn;
import Utils.DbID;
import Utils.DinecException;
import Utils.Parse;

import app.ConLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class Label
        implements DbID
{
  /**
   * 1-based position of the label within its organisation's range.
   */
  private final int number;
  private boolean mandatory;
  private String[] options;
  /**
   * True for labels read from the table; false for labels built for a new number, which update
   * then inserts instead of updating.
   */
  private boolean existing;
  private final int id;
  private String name;

  /**
   * Builds a label from a Labels row. number is the offset from firstLabelId plus one: with a
   * first ID of 100, ID 103 gives 4. A null or empty auxdata leaves options null.
   */
  public Label(int id, String name, boolean mandatory, String auxdata, int firstLabelId)
  {
    this.id = id;
    this.name = name;
    this.mandatory = mandatory;
    if ((auxdata != null) && (!auxdata.isEmpty()))
    {
      options = auxdata.split("\\u007C");//options are '|' separated
    }
    number = (id - firstLabelId + 1);

    existing = true;
  }

  /**
   * Builds a label that is not yet stored; its ID reverses the number formula, so number 4 with a
   * first ID of 100 gives ID 103.
   */
  public Label(int labelNumber, Organisation entity) {
    this.id = (entity.getFirstUserLabelID()+labelNumber-1);
    this.name = "";
    this.mandatory = false;
    this.number = labelNumber;
    this.existing = false;
  }


  @Override
  public int getId()
  {
    return id;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Selects the organisation's labels whose name is not empty; BETWEEN includes both ends, so the
   * range covers 21 IDs starting at the first user label ID.
   */
  private static String getSqlSelectEntity(Organisation entity, DBMS dbms)
  {
    return "SELECT ID, RTRIM(Label), Mandatory, AuxData FROM Labels WHERE "
            + dbms.length("Label") + ">0 AND ID BETWEEN " + entity.getFirstUserLabelID() + " AND " + (entity.getFirstUserLabelID() + 20);
  }

  private static String getSqlSelectLabel(int labelId)
  {
    return "SELECT ID, RTRIM(Label) AS Label, Mandatory, AuxData FROM Labels WHERE ID =" + labelId;
  }

  /**
   * Runs the given query on a read-only statement and wraps each row as an existing label; closing
   * the statement also closes its result set.
   */
  protected static Vector<Label> getLabels(Connection con,String sql, int firstLabelId) throws SQLException {
    Vector<Label> labels = new Vector<>();
    Statement stmt = con.createStatementReadOnly();
    ResultSet rs = stmt.executeQuery(sql);
    while (rs.next()) {
      Label label = new Label(rs.getInt(1),rs.getString(2),rs.getBoolean(3),rs.getString(4),firstLabelId);
      labels.add(label);
    }
    stmt.close();
    return labels;
  }

    public static Vector<Label> getLabels(Connection con, Organisation entity) throws SQLException {
        return getLabels(con,getSqlSelectEntity(entity, con.getDBMS()),entity.getFirstUserLabelID());
    }

    /**
     * Returns the stored label with the given number, or null when no row has its ID.
     */
    public static Label get(Connection con, Organisation entity, int labelNumber) throws SQLException {
        int labelId = entity.getFirstUserLabelID()+labelNumber-1;
        Vector<Label> v = getLabels(con,getSqlSelectLabel(labelId),entity.getFirstUserLabelID());
        return v.size() > 0 ? v.elementAt(0) : null;
    }

    /**
     * Joins options with '|' in order, the reverse of the split in the constructor; returns null
     * when there are no options.
     */
    private String getAuxDataField()
    {
      if (options == null)
      {
        return null;
      }
      StringBuffer auxdata = null;
      for (String op : options)
      {
        if (auxdata == null)
        {
          auxdata = new StringBuffer();
        }
        else
        {
          auxdata.append('|');
        }
        auxdata.append(op);
      }
      return auxdata.toString();
    }

    /**
     * Overwrites name, mandatory flag and options from the request, with false as the fallback for
     * mandatory. A label not yet stored is inserted with these values instead of updated.
     */
    public void update(Connection con, HttpServletRequest request)
            throws SQLException,
            DinecException
    {
      name = request.getParameter("name");
      mandatory = Parse.getBoolean(request.getParameter("mandatory"), false);
      options = request.getParameterValues("auxdata");

      if(existing==false)
      {
        insert(con);
        return;
      }

      ConLogger logger=null;
      PreparedStatement pstmt=null;
      try
      {
        logger=new ConLogger();
        logger.setQuery(Label.getSqlSelectLabel(getId()),"Labels");
        // The logger gets the label's row query before the change, so it can check the row again
        // afterwards.
        logger.checkBeforeUpdate();

        StringBuilder sb = new StringBuilder("UPDATE Labels SET Mandatory=?,AuxData=?");
        // A blank name leaves the stored label text unchanged. The third parameter is bound only
        // in that same case, so both conditions must stay alike.
        if (name.trim().length() > 0)
        {
          sb.append(",label=?");
        }
        sb.append(" WHERE ID=").append(getId());
        pstmt = con.prepareStatement(sb.toString());

          pstmt.setBoolean(1, isMandatory());
          pstmt.setObject(2, getAuxDataField(), Types.VARCHAR);
          if (name.trim().length() > 0)
          {
            pstmt.setObject(3, name, Types.VARCHAR);
          }
          // The after-update check runs only when a row was changed.
          if(pstmt.executeUpdate()>0)
          {
            logger.checkAfterUpdate(con);
          }
      }
      finally
      {
        if(pstmt!=null)
        {
          pstmt.close();
        }
        if(logger!=null)
        {
          logger.release();
        }
      }

    }

  /**
   * Inserts the label under its fixed ID and, when a row was written, reports it to the logger in
   * insert mode.
   */
  public void insert(Connection con)
          throws SQLException,
          DinecException
  {
    PreparedStatement pstmt = con
            .prepareStatement("INSERT INTO Labels (ID, Label, Mandatory, Auxdata) VALUES (?,?,?,?)");
    pstmt.setInt(1, getId());
    pstmt.setObject(2, getName(), Types.VARCHAR);
    pstmt.setBoolean(3, isMandatory());
    pstmt.setObject(4, getAuxDataField(), Types.VARCHAR);
    int inserted = pstmt.executeUpdate();
    pstmt.close();
    if (inserted > 0)
    {
      ConLogger logger=new ConLogger();
      logger.setQuery(Label.getSqlSelectLabel(getId()), "Labels");
      logger.setInsertMode(true);
      logger.checkAfterUpdate(con);
    }
  }


  /**
   * Deletes this label's row, with the logger checking that row before and after; the logger is
   * released in finally.
   */
  public void delete(Connection con) throws SQLException, DinecException
  {

    ConLogger logger=null;
    try
    {
      logger=new ConLogger();
      logger.setQuery("SELECT ID FROM Labels WHERE ID="+getId(), "Labels");
      logger.checkBeforeUpdate();

      Statement stmt = con.createStatement();
      stmt.executeUpdate("DELETE FROM Labels WHERE ID = " + getId());
      stmt.close();
      logger.checkAfterUpdate(con);
    }
    finally
    {
      if(logger!=null)
      {
        logger.release();
      }
    }

  }

  /**
   * Removes all 21 label IDs of the entity's range in one statement, without logging.
   */
  static void delete(Connection con, Entity entity)
          throws SQLException,
          DinecException
  {
    Statement stmt = con.createStatement();
    stmt.executeUpdate("DELETE FROM Labels WHERE ID BETWEEN "+entity.getFirstUserLabelID()+" AND "+(entity.getFirstUserLabelID()+20));
    stmt.close();
  }

    public boolean isMandatory() {
        return this.mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String[] getOptions() {
        return options;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public int getNumber() {
        return number;
    }

    public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
        return null;
    }

    public void setObject(DbColumn c, Object value) {
    }
}
