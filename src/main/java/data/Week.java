/*
 * Holds a week schedule: for each weekday and for holidays the ID of a timezone, plus the week's
 * position in the Weeks table. Column values live in an EnumMap keyed by COLUMN and are reached
 * through getObject and setObject. Rows are built by next, whose column indexes rely on every
 * select listing ID, name, EntityID and then COLUMN.values() in declaration order. update, insert
 * and delete write the table, record the change through a ConLogger and call Server6000.sendWeek
 * with the week's Pos once a row is affected; Pos 255 marks the 24h/24 week, whose ID is cached in
 * WEEK2424.
 */
package data;

import Utils.Connection;
import Utils.DbColumn;
import Utils.DbID;
import Utils.DinecException;
import Utils.DinecRS;
import Utils.Language;
import Utils.ParamException;
import Utils.Parse;
import Utils.SqlFormat;

import app.ConLogger;
import app.LoggedUser;

import dbm.Server6000;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Week  extends DinecRS implements DbID {
    /**
     * Cached ID of the Pos=255 week. 0 means not loaded yet, so getWEEK2424Id queries again until
     * it holds a positive ID.
     */
    private static int WEEK2424=0;
    public static final int SIZE = 250;
    private int entityId;
    private final int id;
    private String name;
    /**
     * Values per column, as read from the row or set through setObject. In getObject, a key
     * present with a null value is not the same as an absent key.
     */
    protected EnumMap<COLUMN,Object> map;
    /**
     * Columns changed through setObject; the set is created on the first change and is null before
     * it.
     */
    protected EnumSet<COLUMN> modifieds;
    
    /**
     * The first eight constants are the day columns returned by getDays, in Monday..Sunday,
     * Holiday order. Pos comes last and is not part of getDays. The declaration order also fixes
     * the column order of every select.
     */
    public enum COLUMN implements DbColumn{
        MondayTZNb(Types.INTEGER), 
        TuesdayTZNb(Types.INTEGER), 
        WednesdayTZNb(Types.INTEGER), 
        ThursdayTZNb(Types.INTEGER), 
        FridayTZNb(Types.INTEGER), 
        SaterdayTZNb(Types.INTEGER), 
        SundayTZNb(Types.INTEGER), 
        HolidayTZNb(Types.INTEGER),
        Pos(Types.SMALLINT); 

        int sqlType;

        COLUMN(int sqlType) {
                this.sqlType = sqlType;
        }
        
        public static EnumSet<COLUMN> getDays() {
            return EnumSet.range(MondayTZNb, HolidayTZNb);
        }

        @Override
        public int getSQLType() {
                return sqlType;
        }
        /**
         * DateFormatSymbols.getWeekdays is indexed by Calendar constants (SUNDAY=1, MONDAY=2 …
         * SATURDAY=7). Monday..Saturday (ordinals 0..5) therefore map to ordinal+2, for example
         * Saturday 5 → 7, while Sunday takes index 1. Holiday uses the language's "holiday" text,
         * and Pos yields "???".
         */
        public String getName(Language lng) {
            if (ordinal()<SundayTZNb.ordinal()){
                DateFormatSymbols dfs = new DateFormatSymbols(lng.getLocale());
                return dfs.getWeekdays()[ordinal()+2];
            }else if (this==SundayTZNb){
                DateFormatSymbols dfs = new DateFormatSymbols(lng.getLocale());
                return dfs.getWeekdays()[1];
            }else if (this==HolidayTZNb)
                return lng.get("holiday");
            else return "???";
        }
    }    
    
    public Week( int id,String name, int entityId,EnumMap<COLUMN,Object> map) {
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        // A null map is replaced by an empty one, so getObject then throws for every column until
        // it is set.
        this.map=map!=null?map:new EnumMap<>(COLUMN.class);
    }
    /**
     * name stays null, which getName turns into an empty string.
     */
    public Week( int id) {
        this.id = id;
        map=new EnumMap<>(COLUMN.class);
    }
    
    /**
     * A non-zero entityId selects that entity's weeks plus the Pos=255 week; 0 selects only shared
     * weeks whose EntityID is NULL.
     */
    private static String getSqlSelectEntity(final int entityId) {
        if (entityId != 0)
           return "SELECT ID, RTRIM(Name), EntityID, "+ SqlFormat.list(COLUMN.values())+" FROM Weeks WHERE ( EntityID = "+entityId+" OR Pos=255) ORDER BY Name";
        return "SELECT ID, RTRIM(Name), EntityID, "+ SqlFormat.list(COLUMN.values())+" FROM Weeks WHERE ( EntityID IS NULL ) ORDER BY Name";
    }
    private static String getSqlSelectWeek(int weekId) {
        return "SELECT ID, RTRIM(Name) AS Name, EntityID, "+ SqlFormat.list(COLUMN.values())+" FROM Weeks WHERE ID = "+weekId;
    }
    public int getEntityId() {
        return entityId;
    }
    @Override
    public int getId() {
        return id;
    }
    public String getName() {
        if (name==null) return "";
        return name;
    }
    /**
     * A missing or null value gives 0, which insert writes as NULL. Values may be request strings
     * or database objects, so the method parses their text.
     */
    public int getTimeZoneId(COLUMN column){
        Object value=map.get(column);
        return value!=null?Parse.getInt(value.toString()):0;
    }
    public boolean is24h24() {
        return getInt(COLUMN.Pos)==255;
    }
    public static int getWEEK2424Id() throws SQLException{
        // Loaded on first use through a separately obtained connection, which the finally block
        // releases even if the query fails.
        if (WEEK2424<=0){
            Connection con= G.getDB6000().getConnection("w/data.Week");
            Statement stmt;
            try {
                stmt = con.createStatement();
                ResultSet rs=stmt.executeQuery("SELECT ID FROM Weeks WHERE Pos=255");
                rs.next();
                WEEK2424=rs.getInt(1);
                rs.close();
                stmt.close();
            } finally {
                con.release();
            }
        }
        return WEEK2424;
    }
    /**
     * get time Zones
     * @return 0...7 TimezoneId
     */
    public int[] getTimeZones(){
        // The result index follows getDays: 0 is Monday … 6 is Sunday and 7 is Holiday, with 0
        // where a day has no timezone.
        int[] tz=new int[8];
        int i=0;
        for(COLUMN c:COLUMN.getDays())
            tz[i++]=getTimeZoneId(c);
        return tz;
    }

    /**
     * Reads the next row into a Week, or returns null at the end, which stops the loop in
     * getWeeks. Column 3 gives 0 for a NULL EntityID. Values from column 4 on are stored in
     * COLUMN.values() order, with all nine keys set even when the value is null.
     */
    static Week next(ResultSet rs) throws SQLException {
        if (!rs.next()) return null;
        Week w=new Week(rs.getInt(1));
        w.name=rs.getString(2);
        w.entityId=rs.getInt(3);
        w.map=new EnumMap<>(COLUMN.class);
        int i=4;
        for(COLUMN e:COLUMN.values())
            w.map.put(e,rs.getObject(i++));
        return w;
    }

    protected static List<Week> getWeeks(Connection con,String sql) throws SQLException {
        List<Week> weeks = new ArrayList<>();
        Week week;
        Statement stmt = con.createStatementReadOnly();
        ResultSet rs = stmt.executeQuery(sql);
        while((week=next(rs))!=null)
            weeks.add(week);
        rs.close();
        stmt.close();
        return weeks;
    }
    public static List<Week> getWeeks(Connection con,int entityId) throws SQLException {
        return getWeeks(con,getSqlSelectEntity(entityId));
    }
    public static Week get(Connection con,int weekId) throws SQLException {
        List<Week> weeks=getWeeks(con,getSqlSelectWeek(weekId));
        return weeks.size()>0?weeks.get(0):null;
    }
    //--------------------------------------------------------------------------
    // UPDATE
    //--------------------------------------------------------------------------
    /**
     * Update a single week
     * @param con
     * @param request
     * @param loggedUser
     * @throws SQLException
     * @throws DinecException 
     */
    public void update(Connection con,HttpServletRequest request, LoggedUser loggedUser) throws SQLException, DinecException {
        ConLogger logger = null;
        try {
            logger = new ConLogger();
            logger.setQuery(getSqlSelectWeek(getId()), "Weeks");
            logger.checkBeforeUpdate();
            name = request.getParameter("name");
            // A blank name falls back to the logged user's name.
            if (name.trim().length()==0) name = loggedUser.getName();
            StringBuilder sb=new StringBuilder();
            sb.append("UPDATE Weeks SET Name="). append(SqlFormat.quote(name));
            // Each of the eight day columns is rewritten, while Pos is left as stored.
            for(COLUMN c:COLUMN.getDays()){
               String value=request.getParameter(c.name());
               String sqlValue;
               try {
                   // only integer timezone ids (or null, which SelectTimezone sends as NULL for "-")
                   // go into the SQL text
                   sqlValue=value==null||value.equals("NULL")?"null":Integer.toString(Integer.parseInt(value.trim()));
               } catch (NumberFormatException ex){
                   // A non-integer value aborts the update before any SQL runs, reporting the
                   // column and the received text.
                   throw new ParamException(c.name(),value);
               }
               sb.append(",").append(c.name()).append("=").append(sqlValue);
            }
            sb.append(" WHERE ID=").append(getId());
            Statement stmt=con.createStatement();
            // The change is logged and the week pushed by its stored Pos only after a row changed.
            if ( stmt.executeUpdate(sb.toString()) > 0) {
                logger.checkAfterUpdate(con);
                Server6000.sendWeek(con, getInt(COLUMN.Pos));
            }
        } finally {
            if (logger != null) logger.release();
        }
    }

    public static int insert(Connection con,Week week,boolean bLogOperation) throws SQLException,DinecException {
        Statement stmt = con.createStatement();
        // The same first-free-position search as for timezones: -1 if Pos 0 is free, else the
        // lowest used Pos whose successor is free. With 0, 1 and 3 used it returns 1, so pos
        // becomes 2.
        ResultSet rs = stmt.executeQuery(
                "SELECT CASE WHEN "
                + "(SELECT ID FROM  Weeks WHERE Pos = 0) IS NULL THEN - 1  "
                + "ELSE ( SELECT MIN(Record1.pos) FROM Weeks Record1 LEFT JOIN Weeks Record2 ON (Record2.Pos = Record1.Pos + 1) "
                + "WHERE (Record2.Pos IS NULL) ) END" + con.getDBMS().fromDummy());
        int pos=SIZE;
        // If the query returns no row, pos stays SIZE; if 0..249 are all taken, it becomes 250.
        // Both cases are rejected below.
        if(rs.next()) pos=rs.getInt(1)+1;
        rs.close();
        if (pos>=SIZE) throw new ParamException("Maximum number of DBM-6000 weeks reached : "+SIZE);

        StringBuilder sb=new StringBuilder();
        sb.append("INSERT INTO Weeks (Name, Pos, "); 
        // EntityId is named only for a non-zero entity; shared weeks leave it out of the insert.
        if(week.getEntityId() != 0) sb.append("EntityId, "); 
        sb.append(SqlFormat.list(COLUMN.getDays())).append(")");
        sb.append(" VALUES (").append(SqlFormat.quote(week.getName())).append(", ").append(pos);
        if (week.getEntityId() != 0) sb.append(", ").append(week.getEntityId());
        
        // Day values follow getDays order to match the column list, and IDs ≤ 0, including missing
        // ones, become NULL. For example, Monday 5 with the rest unset gives ",5,NULL,...".
        for(COLUMN c:COLUMN.getDays()){
            int timezoneId=week.getTimeZoneId(c);
            if (timezoneId>0) 
                sb.append(",").append(timezoneId);
            else sb.append(",NULL");
        }
        sb.append(")");
        // Returns the generated ID, with an insert-mode log entry when bLogOperation is set;
        // returns 0 if no row was inserted.
        if(stmt.executeUpdate(sb.toString()) > 0) {
            int id = G.getDB6000().getDbms().getInsertedID(con , "Weeks");
            if (bLogOperation) {
                ConLogger logger = new ConLogger();
                logger.setQuery(getSqlSelectWeek(id), "week");
                logger.setInsertMode(true);
                logger.checkAfterUpdate(con);
            }
            return id;
        }
        return 0;
    }
    public static Week insert(Connection con,HttpServletRequest request,int entityId) throws SQLException,DinecException{
        Week week=new Week(0);
        String name = request.getParameter("name");
        if(name.trim().length() == 0)
            name = G.getEntity(entityId).getName();
        week.name=name;
        week.entityId=entityId;
        // Day parameters are kept as raw strings, and getTimeZoneId parses them during insert. An
        // absent parameter leaves its key unset, which reads as 0 and is stored as NULL.
        for(COLUMN col:COLUMN.getDays()){
            String value=request.getParameter(col.name());
            try {
                if (value!=null){
                    week.setObject(col,value);
                }
            } catch (NumberFormatException ex){
                throw new ParamException(col.name(),value);
            }
        }
        // Reloads the new row so that Pos holds the position insert chose before it is pushed.
        week=Week.get(con,Week.insert(con,week, true));
        if (week!=null) Server6000.sendWeek(con,week.getInt(COLUMN.Pos));
        return week;
    }
    public void delete(Connection con, LoggedUser loggedUser) throws DinecException {
        ConLogger logger = null;
        try {
            logger = new ConLogger();
            logger.setQuery("SELECT ID FROM Weeks WHERE ID=" + getId(), "Weeks");
            logger.checkBeforeUpdate();
            Statement stmt = con.createStatement();
            // Logging and the push run only when a row was deleted; any SQLException becomes a
            // DinecException with the Week_can_not_be_deleted key.
            if(stmt.executeUpdate("DELETE FROM Weeks WHERE ID = " + getId()) > 0) {
                logger.checkAfterUpdate(con);
                Server6000.sendWeek(con, getInt(COLUMN.Pos));
            }
        } catch(SQLException ex) {
            throw new DinecException("Week_can_not_be_deleted", ex);
        } finally {
            if (logger != null) logger.release();
        }
    }
    //------------------ DbID -------------
    @Override
    public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
        // Casts to COLUMN, so any other DbColumn type throws ClassCastException. A stored null is
        // returned as null, and only an absent key throws, for example any column of a Week(id)
        // that has not been set yet.
        Object value=map.get((COLUMN)c);
        if (value==null && !map.containsKey((COLUMN)c)) throw new IndexOutOfBoundsException( "COLUMN "+c+" NOT INCLUDED IN ResultSet");
        return value;
    }
    
    @Override
    public void setObject(DbColumn c,Object value){
        // Records the column as modified, creating the set on first use, then stores the value as
        // given.
        if (modifieds==null)
            modifieds=EnumSet.of((COLUMN) c);
        else modifieds.add((COLUMN) c);
        map.put((COLUMN)c,value);
    }

}
