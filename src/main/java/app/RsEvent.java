/*
 * Queries the Events table for one entity and lets the caller walk the rows as column maps. The
 * setters collect optional filters (date range, doors, users, row cap, ordering), and executeQuery
 * turns them into a single SELECT joined to Users and to the entity's doors. next then copies each
 * row into a fresh EnumMap keyed by COLUMN, and getEvent wraps that map. Filters must be set
 * before executeQuery; next and getEvent work only after it, and close releases the result set.
 */
package app;

import Utils.Connection;
import Utils.DbColumn;
import Utils.DinecDate;
import Utils.DinecRS;
import Utils.Language;
import Utils.SqlFormat;

import data.Entity;
import data.G;
import data.GeneralOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.EnumMap;

public class RsEvent extends DinecRS {
    private ResultSet  rs;

    protected boolean orderById =false;

    
    /**
     * Declaration order matters: executeQuery selects the columns in values() order, and next
     * reads them back by position in that same order.
     */
    public enum COLUMN implements DbColumn {
	id(Types.INTEGER), EvDateTime(Types.TIMESTAMP), task(Types.TINYINT), EvType(Types.TINYINT), AlType(Types.TINYINT),
        Field1(Types.INTEGER),Field3(Types.TINYINT),GVarID(Types.INTEGER),
        Text1(Types.VARCHAR),Text2(Types.VARCHAR),Text3(Types.VARCHAR),Operator(Types.VARCHAR);

        int sqlType;

        COLUMN(int sqlType) {
            this.sqlType = sqlType;
        }

        public int getSQLType() {
            return sqlType;
        }

        /**
         * The table-qualified name serves both as the column reference in the SQL select list and
         * as the key getTitle looks up.
         */
        @Override
        public String toString() {
            return( "Events." + name());
        }
        
        public String getTitle(Language lng) {
            return  lng.get( toString() );
        }            
    }

    protected EnumMap<COLUMN, Object> map;

    /**
     * Valid only after next has returned true; before that, map is null.
     */
    @Override
    public Object getObject(DbColumn c) {	    
        return map.get((COLUMN)c);
    }
    
    @Override
    public void setObject(DbColumn c, Object value) {
        map.put( (COLUMN)c,value);
    }
    
// Members of filter
    final int entityId;
    /**
     * Row cap passed to the DBMS top-N wrapper in executeQuery.
     */
    private int nbLines = 2000;
    private Timestamp timeFrom,timeTo;
    private int[] doorIds,userIds;
    private boolean bUserIdsNotIn=false;

    public RsEvent(int entityId) {
	this.entityId = entityId;		
    }
    
    public void setOrderByID(boolean byId) { orderById = byId; }        
    public void setMaxRows( int maxrows) {  nbLines = maxrows; }
    
    /**
     * A null argument leaves any earlier bound unchanged; executeQuery still raises the lower
     * bound to the entity's start time.
     */
    public void setCalFrom( DinecDate calFrom ) {
        if( calFrom != null)
            timeFrom = new Timestamp( calFrom.getTimeInMillis() );
    }
    
    /**
     * Stored one day later because the query tests EvDateTime with an exclusive <, so events
     * during the calTo day itself are kept when calTo is at the start of that day.
     */
    public void setCalTo( DinecDate calTo ) {
        if( calTo != null) {
            timeTo = new Timestamp( calTo.getDateAdd(Calendar.DAY_OF_MONTH, 1 ).getTimeInMillis());
        }
    }
    
    /**
     * A door matches the events whose GVarID equals its ID plus 16777216; for example, door 5
     * pairs with GVarID 16777221.
     */
    static String GetDoorsJointure() {
        return "(Events.GVarID=(Doors.ID+16777216) )";
    }
    
    public void setDoors( int[] doorIds ) {
        this.doorIds = doorIds;
    }

    /**
     * With bUserIdsNotIn true, the list excludes these users instead of selecting them; a null or
     * empty array drops the user filter.
     */
    public void setUsers( int[] userIds, boolean bUserIdsNotIn ) {
        this.userIds = userIds;
        this.bUserIdsNotIn = bUserIdsNotIn;
    }
    
    public void executeQuery(  Connection con ) throws SQLException {
        Entity en = G.getEntity(entityId);     
        // Overwrites the field, so a later call reuses the raised bound.
        if( timeFrom==null || timeFrom.before( en.getTimeFrom() ) )
            timeFrom = en.getTimeFrom();
        
        StringBuilder sb = new StringBuilder( "SELECT DISTINCT "  );
        sb.append( SqlFormat.list( COLUMN.values() ) );
        sb.append(" FROM Events ");
        sb.append(" LEFT JOIN Users ON Events.Field1=Users.UserNb" );       
        sb.append(" JOIN  (Doors JOIN W_Entity_Doors ON (W_Entity_Doors.DoorID=Doors.ID AND W_Entity_Doors.EntityID=")
        .append(entityId).append(")  )");
        sb.append("   ON ").append( GetDoorsJointure() );

        // A global option decides visibility: with common users allowed, events with no matching
        // user or a user of this entity are shown; otherwise, events on doors flagged private or
        // by users of this entity are shown.
        if( GeneralOptions.isCommonUsersAllowed() ) {
            sb.append(" WHERE (Users.EntityID IS NULL OR Users.EntityID=").append(entityId) .append(")");
        }
        else {
           sb.append(" WHERE (W_Entity_Doors.PrivateFlag=1 OR Users.EntityID=").append(entityId) .append(")");
        }

        // Parameter 1 is always the lower bound, and parameter 2 exists only when timeTo is set;
        // the binding below mirrors this.
        sb.append(" AND EvDateTime>=?");
        if( timeTo != null)     sb.append(" AND EvDateTime<?   ");
        
        if( doorIds != null && doorIds.length >0 )
            sb.append(" AND Doors.ID IN (").append(  SqlFormat.list( doorIds ) ).append(")");      
        
        if( userIds != null && userIds.length >0 )
            sb.append(" AND Users.UserNb ").append( bUserIdsNotIn ? "NOT" : "" ).append(
                    " IN (").append(  SqlFormat.list( userIds ) ).append(")");
        
        
        // Produces either ORDER BY ID DESC or EvDateTime DESC,ID DESC, so rows with equal
        // timestamps keep a fixed order.
        sb.append(" ORDER BY ").append( orderById ? "ID" : "EvDateTime DESC,ID").append( " DESC "    );
               
        
        String sql = con.getDBMS().getTop( sb.toString(), nbLines);
        PreparedStatement pstmt = con.prepareStatement( sql, ResultSet.TYPE_FORWARD_ONLY,  ResultSet.CONCUR_READ_ONLY );
        
        pstmt.setTimestamp(1, timeFrom );
        if( timeTo != null)     pstmt.setTimestamp(2, timeTo );

        rs =  pstmt.executeQuery();  
    }

    public boolean next() throws SQLException {
        if( !rs.next() )
            return false;
        
	// A new map per row, so a map already handed to getEvent is not touched by later rows.
	map = new EnumMap<>(COLUMN.class);
	int i=1;
        
        for (COLUMN e : COLUMN.values()) {
            // Timestamp columns go through getTimestamp; the rest keep whatever type the driver
            // returns.
            if( e.getSQLType() == java.sql.Types.TIMESTAMP) 
                map.put( e, rs.getTimestamp( i++) );
            else
                map.put( e, rs.getObject( i++) );
	}
	
	return true;
    }

    public Event getEvent() {        
        return new Event(map);
    }

    /**
     * Does nothing if executeQuery never ran.
     */
    public void close() throws SQLException {
        if( rs != null)
            close(rs);
    }
}
