/*
 * Holds a named timezone as 96 on/off slots (24 hours × 4 quarters), stored in the TimeZones table
 * as 12 packed bytes. Rows are read through getTimezones, and every select string returns ID,
 * name, EntityID, TZ and Pos in that order so the byte-array constructor can unpack them. update,
 * insert and delete each write the table, record the change through a ConLogger and call
 * Server6000.sendTZ with the timezone's position. insert assigns positions 0..249, and 255 marks
 * the 24h/24 timezone, which entity-specific listings also include.
 */
package data;

import Utils.Connection;
import Utils.DbColumn;
import Utils.DbID;
import Utils.DinecException;
import Utils.ParamException;
import Utils.SqlFormat;

import app.ConLogger;
import app.LoggedUser;

import dbm.Server6000;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;

public class Timezone implements DbID{
    /**
     * Bounds the positions insert may assign to 0..SIZE-1.
     */
    public static final int SIZE = 250;
    private final int id;
    private String name;
    private int entityId;       //0 if shared between entities / else entity id
    /**
     * One entry per quarter-hour slot, 96 in all. It stays null until set or loaded, and
     * getTimeSlots then reads it as all false.
     */
    private Boolean[] timeSlots;
    private int pos;            //position 0..249, 255 for the 24h/24 timezone
    public boolean is24h24() {
        return pos==255;
    }
        
    /**
     * pos stays 0 here; insert(con,tz,...) ignores it and picks the position itself.
     */
    public Timezone(int id, String name, int entityId, Boolean[] slots) {
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        this.timeSlots = slots;
    }
    /**
     * Unpacks TZ least-significant bit first: bit i of byte k becomes slot 8k+i, so a 12-byte
     * value fills all 96 slots. For example, a first byte of 0x05 sets slots 0 and 2.
     */
    public Timezone(int id, String name, int entityId, byte[] TZ,int pos){
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        timeSlots = new Boolean[96];
        int iSlot=0;
        this.pos=pos;
        for(byte b:TZ)
            for(int i=0;i<8;i++)
                timeSlots[iSlot++]=(b & (1<<i)) != 0;
    }
    public Timezone() {
        this.id = 0;
        this.name = "";
    }
    @Override
    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    /**
     * quartHour must be 0..95; an array that was never set reads as false.
     */
    public boolean isTimeSlot(int quartHour){
        if (timeSlots==null) return false;
        return timeSlots[quartHour];
    }
    public Boolean[] getTimeSlots(){
        // Replaces a missing array with 96 false slots, so getTZ always has a full set to pack.
        if (timeSlots==null) {
            timeSlots=new Boolean[96];
            for(int i=0;i<timeSlots.length;i++) timeSlots[i]=false;
        }
        return timeSlots;
    }
    public byte[] getTZ(){
        return getTZ(getTimeSlots());
    }
    /**
     * Inverse of the byte-array constructor: slot 8k+j sets bit j of byte k, so slots 0 and 9 true
     * give bytes {1, 2, 0, ...}. slots needs at least 96 non-null entries, because unboxing a null
     * element throws NullPointerException.
     */
    public static byte[] getTZ(Boolean[] slots){
        byte[] TZ=new byte[12];
        int i=0;
        for(int byteIndex=0;byteIndex<12;byteIndex++){
            byte b=0;
            // bitIndex walks 1, 2, 4 … 128, eight bits per byte; |= narrows back to byte, so bit 7
            // shows as a negative byte value.
            for(int bitIndex=1;bitIndex<=128;bitIndex<<=1)
                if (slots[i++]) b|=bitIndex;
            TZ[byteIndex]=b;
        }
        return TZ;
    }
    /**
     * A non-zero entityId selects that entity's rows plus the Pos=255 row; 0 selects only rows
     * whose EntityID is NULL, the shared ones. Both queries sort by name.
     */
    private static String getSqlSelectEntity(final int entityId) {
        if (entityId != 0)
            return "SELECT ID, RTRIM(Name), EntityID, TZ, Pos FROM TimeZones WHERE ( EntityID = "+entityId+" OR Pos=255) ORDER BY Name";
        return "SELECT ID, RTRIM(Name), EntityID, TZ, Pos FROM TimeZones WHERE ( EntityID IS NULL ) ORDER BY Name";
    }
    private static String getSqlSelectTimezone(int timezoneId) {
        return "SELECT ID, RTRIM(Name) AS Name, EntityID, TZ, Pos FROM TimeZones WHERE ID = "+timezoneId;
    }
    public int getEntityId() {
        return entityId;
    }
    /**
     * sql must return ID, name, EntityID, TZ and Pos in that order. A NULL EntityID comes back
     * from getInt as 0, which matches the shared-entity convention. Closing the statement also
     * closes its ResultSet.
     */
    protected static List<Timezone> getTimezones(Connection con,String sql) throws SQLException {
        List<Timezone> timezones = new ArrayList<>();
        Statement stmt = con.createStatementReadOnly();
        ResultSet rs = stmt.executeQuery(sql);
        while(rs.next()) {
            Timezone tz = new Timezone(rs.getInt(1),rs.getString(2),rs.getInt(3),rs.getBytes(4),rs.getInt(5));
            timezones.add(tz);
        }
        stmt.close();
        return timezones;
    }
    public static List<Timezone> getTimezones(Connection con,int entityId) throws SQLException {
        return getTimezones(con,getSqlSelectEntity(entityId));
    }
    /**
     * Returns the first row for timezoneId, or null when none matches.
     */
    public static Timezone get(Connection con,int timezoneId) throws SQLException {
        List<Timezone> timezones=getTimezones(con,getSqlSelectTimezone(timezoneId));
        return timezones.size()>0?timezones.get(0):null;
    }
    //--------------------------------------------------------------------------
    // UPDATE
    //--------------------------------------------------------------------------
    /**
     * Update single timezone
     *
     * @param con
     * @param request
     * @param loggedUser
     *
     * @throws SQLException
     * @throws DinecException
     */
    public void update(Connection con, HttpServletRequest request, LoggedUser loggedUser) throws SQLException, DinecException {
        ConLogger logger = null;
        try {
            logger = new ConLogger();
            // The row is snapshotted before any field changes, so the logger can compare it with
            // the state after the UPDATE.
            logger.setQuery(getSqlSelectTimezone(getId()), "TimeZones");
            logger.checkBeforeUpdate();
            name = request.getParameter("name");
            // A blank name falls back to the logged user's name.
            if(name.trim().length() == 0)
                name = loggedUser.getName();
            // The slots parameter is a JSON array of booleans.
            timeSlots=(Boolean[]) JSONArray.fromObject(request.getParameter("slots")).toArray(new Boolean[96]);
            PreparedStatement stmt = con.prepareStatement(
                    "UPDATE TimeZones SET Name=" + SqlFormat.quote(name)+", TZ=? WHERE ID=" + getId());
            stmt.setBytes(1, getTZ());
            // Logging and the push happen only when a row changed; sendTZ uses the pos this object
            // was loaded with.
            if(stmt.executeUpdate() > 0) {
                logger.checkAfterUpdate(con);
                Server6000.sendTZ(con, pos);
            }
        } finally {
            // The logger is released even when a step above throws.
            if (logger != null)
                logger.release();
        }
    }
    /**
     * Insert a timezone at the first free position
     * @param con
     * @param tz
     * @param bLogOperation
     * @return
     * @throws SQLException
     * @throws DinecException 
     */
    public static int insert(Connection con,Timezone tz,boolean bLogOperation) throws SQLException,DinecException {
        Statement stmt = con.createStatement();
        // Finds the first free position. It returns -1 when Pos 0 is free, else the lowest
        // occupied Pos whose successor is free. With positions 0, 1, 2 and 5 used it returns 2, so
        // the new row gets 3; an empty table gives -1, so 0.
        ResultSet rs = stmt.executeQuery(
                "SELECT CASE WHEN "
                + "(SELECT ID FROM  TimeZones WHERE Pos = 0) IS NULL THEN - 1  "
                + "ELSE ( SELECT MIN(Record1.pos) FROM TimeZones Record1 LEFT JOIN TimeZones Record2  ON (Record2.Pos = Record1.Pos+1)  "
                + "WHERE (Record2.Pos IS NULL) ) END" + con.getDBMS().fromDummy());
        int pos=SIZE;
        // If the query returns no row, pos stays SIZE and the check below rejects the insert. With
        // 0..249 all taken the result is 249, giving 250 and the same rejection.
        if(rs.next()) pos=rs.getInt(1)+1;
        rs.close();
        stmt.close();
        if (pos>=SIZE) throw new ParamException("Maximum number of DBM-6000 timezones reached : "+SIZE);
        
        PreparedStatement pstmt= con.prepareStatement(
                "INSERT INTO TimeZones (Name, Pos, EntityId, TZ)"+ " VALUES (" + SqlFormat.quote(tz.getName())+ ", " + pos + ", ? , ?)");
        // entityId 0 is stored as NULL, which getTimezones reads back as 0.
        if(tz.getEntityId() != 0)
            pstmt.setInt(1, tz.getEntityId());
        else pstmt.setNull(1,Types.INTEGER);
        pstmt.setBytes(2, tz.getTZ());
        
        // Returns the generated ID of the new row, logged in insert mode when bLogOperation is
        // set; returns 0 when no row was inserted.
        if(pstmt.executeUpdate() > 0) {
            int id = G.getDB6000().getDbms().getInsertedID(con , "TimeZones");
            if (bLogOperation) {
                ConLogger logger = new ConLogger();
                logger.setQuery(getSqlSelectTimezone(id), "timezone");
                logger.setInsertMode(true);
                logger.checkAfterUpdate(con);
            }
            return id;
        }
        return 0;
    }
    /**
     * Insert single timezone
     *
     * @param con
     * @param request
     *
     * @return
     *
     * @throws SQLException
     * @throws DinecException
     */
    public static Timezone insert(Connection con, HttpServletRequest request,int entityId) throws SQLException, DinecException {
        String name = request.getParameter("name");
        // A blank name is replaced by getName() of the object returned for entityId.
        if(name.trim().length() == 0)
            name = G.getEntity(entityId).getName();
        Boolean[] slots = (Boolean[]) JSONArray.fromObject(request.getParameter("slots")).toArray(new Boolean[96]);
        Timezone tz=new Timezone(0, name, entityId, slots);
        // Reloads the row by its new ID, so pos holds the position insert chose before that
        // position is pushed.
        tz=Timezone.get(con, Timezone.insert(con, tz, true));
        if (tz!=null) Server6000.sendTZ(con, tz.pos);
        return tz;
    }

    /**
     * Delete timezone
     *
     * @param con
     * @param loggedUser
     *
     * @throws DinecException
     */
    public void delete(Connection con, LoggedUser loggedUser) throws DinecException {
        ConLogger logger = null;
        try {
            logger = new ConLogger();
            logger.setQuery("SELECT ID FROM TimeZones WHERE ID=" + getId(), "TimeZones");
            logger.checkBeforeUpdate();
            Statement stmt = con.createStatement();
            if(stmt.executeUpdate("DELETE FROM TimeZones WHERE ID = " + getId()) > 0)
                logger.checkAfterUpdate(con);
            // This push runs whatever the delete count was, using the pos this object was loaded
            // with.
            Server6000.sendTZ(con, pos);
        } catch(SQLException ex) {
            throw new DinecException("Timezone_can_not_be_deleted", ex);
        } finally {
            if(logger != null)
                logger.release();
        }
    }

    public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
        return null;
    }

    public void setObject(DbColumn c, Object value) {
    }
}
