/*
 * Loads, edits and stores planned door actions for one entity, and renders their HTML form fields.
 * A row lives in an EnumMap keyed by COLUMN. It is filled either from the database (the
 * constructor taking an ID, or executeQuery followed by next) or from HTTP request parameters by
 * fillMap, which insert and update call before writing. Doors are kept as a bit mask of positions
 * on a single controller; setDoorIds builds it and getDoorIds turns it back into door IDs. After a
 * successful write, checkUploadController sends the planning to that controller when the plan's
 * dates are near enough.
 */
package app;

import Utils.Connection;
import Utils.DbColumn;
import Utils.DinecDate;
import Utils.DinecException;
import Utils.DinecRS;
import Utils.Language;
import Utils.SqlFormat;
import Utils.log.LOG;

import data.G;

import dbm.Server6000;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * Record set over the Planning table.
 */
public final class RsPlanning extends DinecRS {
	
	/**
	 * Upper limit on door positions, matching the 25-byte mask that setDoorIds builds; positions
	 * at or above it are not stored.
	 */
	public final static int NB_MAX_DOOR = 200;
	
	public static enum TYPE {
        PLANNED_ACTION_LOCKED(1), PLANNED_ACTION_FREE(2), PLANNED_ACTION_CANCELFREE(3);

        private final int value;

        TYPE(int value) {
            this.value = value;
        }

        /**
         * Maps the stored number 1..3 onto the constants in declaration order, so 2 gives
         * PLANNED_ACTION_FREE. For 0, negatives or numbers above 3, values() throws, and the
         * method falls back to PLANNED_ACTION_LOCKED.
         */
        static public TYPE get(int n){
            try {
                return values()[n - 1];

            } catch (IndexOutOfBoundsException e) {
                return PLANNED_ACTION_LOCKED; // default
            }
        }

        public String getImage() {

            switch (this) {
                case PLANNED_ACTION_LOCKED:
                    return ("<img src='images/D_CL.gif'>");
                case PLANNED_ACTION_FREE:
                    return ("<img src='images/D_UL.gif'>");
                case PLANNED_ACTION_CANCELFREE:
                    return ("<img src='images/D_NORMAL.gif'>");
            }
            // Needed after the switch because the compiler does not treat a switch statement over
            // an enum as covering every case.
            return "<img height='20'>";
        }
    }

    /**
     * next reads columns by position in values() order, matching the select lists built from the
     * same values().
     */
    public enum COLUMN implements DbColumn {

        ID(Types.INTEGER), CtrlID(Types.INTEGER), DateBegin(Types.TIMESTAMP), DateEnd(Types.TIMESTAMP), PlanningType(Types.TINYINT),
        ListOfDoors(Types.BINARY), EntityId(Types.INTEGER), Name(Types.VARCHAR);

        int sqlType;

        COLUMN(int sqlType) {
            this.sqlType = sqlType;
        }

        public int getSQLType() {
            return sqlType;
        }

        @Override
        public String toString() {
            return ("Planning." + name());
        }

        public String getTitle(Language lng) {
            return lng.get(toString());
        }
    }

    protected EnumMap<COLUMN, Object> map;

    @Override
    public Object getObject(DbColumn c) {
        return map.get((COLUMN) c);
    }

    @Override
    public void setObject(DbColumn c, Object value) {
        map.put((COLUMN) c, value);
    }

    final int entityId;
    private ResultSet rs;

    public RsPlanning(int entityId) {
        this.entityId = entityId;
        // The map is created once and reused by next for each row, so each row overwrites the
        // previous row's values.
        map = new EnumMap<>(COLUMN.class);
    }

    /**
     * Loads one row by ID and takes entityId from that row. Throws DinecException when no row
     * exists, and closes the result set and its statement on either path.
     */
    public RsPlanning(Connection con, int id) throws SQLException, DinecException {
        map = new EnumMap<>(COLUMN.class);
        Statement stmt = con.createStatementReadOnly();

        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(SqlFormat.list(COLUMN.values()));
        sb.append(" FROM Planning ");
        sb.append(" WHERE ID=").append(id);

        rs = stmt.executeQuery(sb.toString());

        if (!next()) {
            close();
            throw new DinecException("Planned event " + id + " not found");
		}
        // entityId is final and can only be set here, from the row just read; the map keeps that
        // row after close, so the getters still work.
        entityId = getInt(COLUMN.EntityId);
		close();
    }

    public void executeQuery(Connection con, boolean bShowPassed) throws SQLException {
        
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(SqlFormat.list(COLUMN.values()));
        sb.append(" FROM Planning ");
        // COALESCE counts rows with a NULL EntityID as entity 0, so an instance built with 0 lists
        // them.
        sb.append(" WHERE COALESCE(EntityID,0)=").append(entityId);
        // Without bShowPassed, only plans ending after the current time are listed; that time is
        // bound as parameter 1.
        if (!bShowPassed) {
            sb.append(" AND DateEnd > ?");
		}
        sb.append(" ORDER BY DateBegin ASC ");

        PreparedStatement pstmt = con.prepareStatement(sb.toString());
        if (!bShowPassed) {
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            pstmt.setTimestamp(1, ts);
		}
        rs = pstmt.executeQuery();
    	}
        
    public boolean next() throws SQLException {
        if (!rs.next()) {
            return false;
        }
        int i = 1;

        for (COLUMN e : COLUMN.values()) {
            if (e.getSQLType() == java.sql.Types.TIMESTAMP) {
                map.put(e, rs.getTimestamp(i++));
            } else {
                map.put(e, rs.getObject(i++));
            }
        }
        return true;
    }

    public void close() throws SQLException {
        if (rs != null) {
            close(rs);
        }
    }

    void fillMap(Connection con, HttpServletRequest request) throws SQLException, DinecException {

        // ID and EntityId never come from the request: insert sets EntityId itself, and update
        // keeps the ID already loaded.
        EnumSet<COLUMN> fields = EnumSet.complementOf(EnumSet.of(COLUMN.ID, COLUMN.EntityId));

        for (COLUMN c : fields) {

            switch (c) {
                case DateBegin:
                case DateEnd:
                    // The date parameter gives the day, and the HH and mm parameters written by
                    // toHtmlInput add the time. For example, HH=14 and mm=30 add
                    // (14*60+30)*60*1000 = 52200000 ms. A missing or non-numeric hour or minute
                    // throws NumberFormatException.
                    Timestamp ts = new Timestamp(new DinecDate(request.getParameter(c.name())).getTimeInMillis());
                    if (ts != null) {
                        ts.setTime(ts.getTime()
                                + ((Integer.parseInt(request.getParameter(c.name() + "HH")) * 60)
                                + Integer.parseInt(request.getParameter(c.name() + "mm"))) * 60 * 1000);

                    }
                    map.put(c, ts);
                    break;
                // CtrlID is left to setDoorIds, which derives it from the chosen doors.
                case CtrlID:
                    break;

                case ListOfDoors:
                    // The checked door IDs arrive as repeated 'door' parameters and become the
                    // ListOfDoors mask.
                    setDoorIds(con, request.getParameterValues("door"));
                    break;

                default:
                    String value = request.getParameter(c.name());
                    // setObject converts the String using the column's SQL type.
                    setObject(c, value);
                    break;
            }
        }
    }

    /**
     * Returns false and sends nothing when the plan has already ended or begins more than three
     * days from now; a begin four days ahead, for example, returns false. Otherwise it sends the
     * planning to controller CtrlID, logs an SQLException instead of throwing it, and returns true
     * even then.
     */
    public boolean checkUploadController(Connection con) {

        final long millis = System.currentTimeMillis();

        Timestamp timeEnd = (Timestamp) map.get(COLUMN.DateEnd);
        if (timeEnd != null && timeEnd.getTime() < millis) {
            return false; // past
        }

        final long THREE_DAYS = 3 * 24 * 60 * 60 * 1000; // 3 days in milliseconds
        Timestamp timeBegin = (Timestamp) map.get(COLUMN.DateBegin);
        if (timeBegin != null && timeBegin.getTime() > (millis + THREE_DAYS)) {
            return false; // too far in the future
        }

        try {
            Server6000.sendPlanning(con, getInt(COLUMN.CtrlID));
        } catch (SQLException ex) {
            Logger.getLogger(LOG.JDBC).error(ex);
        }
        return true;
    }

    public int insert(Connection con, HttpServletRequest request, int entityId) throws SQLException, DinecException {

        fillMap(con, request);
        // The argument sets EntityId, since fillMap skips that column.
        map.put(COLUMN.EntityId, entityId);

        // Column names and placeholders come from the same EnumSet iteration, so the i-th
        // placeholder binds the i-th column below.
        EnumSet<COLUMN> fields = EnumSet.complementOf(EnumSet.of(COLUMN.ID));
        StringBuilder sb = new StringBuilder("INSERT INTO Planning (");
        for (COLUMN c : fields) {
            sb.append(c.name()).append(',');
        }
        sb.setLength(sb.length() - 1);
        sb.append(") VALUES (");
        for (COLUMN c : fields) {
            sb.append("?,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");

        PreparedStatement pstmt = con.prepareStatement(sb.toString());

        int i = 1;
        for (COLUMN c : fields) {
            Object o = map.get(c);
            if (o != null) {
                pstmt.setObject(i++, o, c.getSQLType());
            } else {
                // Null values are bound with setNull, so the parameter count stays equal to the
                // column count.
                pstmt.setNull(i++, c.getSQLType());
            }
        }
        pstmt.executeUpdate();
        pstmt.close();
        // The new ID is fetched through the DBMS helper right after the insert, used to log the
        // stored row, and returned.
        int id = G.getDB6000().getDbms().getInsertedID( con ,"Planning");

        ConLogger logger = new ConLogger();
        logger.setQuery("SELECT ID," + SqlFormat.list(fields) + " FROM Planning WHERE ID = " + id, "Planning");
        logger.setInsertMode(true);
        logger.checkAfterUpdate(con);
        checkUploadController(con);
        return id;
    }

    public void update(Connection con, HttpServletRequest request, LoggedUser loggedUser) throws SQLException, DinecException {

        // Evaluated on the values already in the map, before fillMap replaces them with the
        // request's; it runs again after a successful update.
        checkUploadController(con);

        fillMap(con, request);

        EnumSet<COLUMN> fields = EnumSet.complementOf(EnumSet.of(COLUMN.ID, COLUMN.EntityId));
        StringBuilder sb = new StringBuilder("UPDATE Planning SET ");
        for (COLUMN c : fields) {
            // Null values are written as a literal NULL instead of a placeholder, so the binding
            // loop below skips them and the indexes stay aligned. For example, with Name null the
            // SQL holds Name=NULL and no parameter is bound for it.
            sb.append(c.name()).append(getObject(c) != null ? "=?," : "=NULL,");
        }
        sb.setLength(sb.length() - 1);
        // The ID is not read from the request, so the map must already hold the row's ID, as it
        // does after the loading constructor.
        sb.append(" WHERE ID = ").append(map.get(COLUMN.ID));

        PreparedStatement pstmt = con.prepareStatement(sb.toString());

        int i = 1;
        for (COLUMN c : fields) {
            Object o = map.get(c);
            if (o != null) {
                pstmt.setObject(i++, o, c.getSQLType());
            }
        }

        ConLogger logger = null;
        try {
            logger = new ConLogger();
            logger.setQuery("SELECT ID," + SqlFormat.list(fields) + " FROM Planning WHERE ID = " + getId(), "Planning");
            // The logger records the row before the change; the after-check and the controller
            // upload run only when a row was actually changed.
            logger.checkBeforeUpdate();

            if (pstmt.executeUpdate() > 0) {
                pstmt.close();
                logger.checkAfterUpdate(con);
                checkUploadController(con);
            }
            pstmt.close();
        } finally {
            // Released on every path, including when the update or the before-check throws.
            if (logger != null) {
                logger.release();
            }
        }
    }

    /**
     * Logs the row before and after removal and offers the change to the controller. Any
     * SQLException is rethrown as a DinecException with the Planned_event_can_not_be_deleted key.
     */
    public void delete(Connection con, LoggedUser loggedUser) throws DinecException {
        ConLogger logger = null;
        try {
            logger = new ConLogger();
            logger.setQuery("SELECT ID FROM Planning WHERE ID=" + getId(), "Planning");
            logger.checkBeforeUpdate();
            Statement stmt = con.createStatement();
            if (stmt.executeUpdate("DELETE FROM Planning WHERE ID = " + getId()) > 0) {
                logger.checkAfterUpdate(con);
                checkUploadController(con);
            }
            stmt.close();
        } catch (SQLException ex) {
            throw new DinecException("Planned_event_can_not_be_deleted", ex);
        } finally {
            if (logger != null) {
                logger.release();
            }
        }
    }

    public int getId() {
        return getInt(COLUMN.ID);
    }

    public String getName() {
        return getPrintable(COLUMN.Name);
    }

    public TYPE getPlanningType() {
        return TYPE.get(getInt(COLUMN.PlanningType));
    }

    public int[] getDoorIds(Connection con) throws SQLException {
        // A missing mask yields an empty array.
        byte[] doorBits = (byte[]) getObject( COLUMN.ListOfDoors );

        if (doorBits == null) {
            return new int[0];
        }

        // collect the positions of the bits set in the door mask
        ArrayList<Integer> doorPos = new ArrayList<>();
        int iPos = 0;

        // Bit k of byte i, lowest bit first, stands for door position i*8+k; for example, bytes
        // 0x05,0x01 give positions 0, 2 and 8.
        for (int i = 0; i < doorBits.length; i++) {
            for (int shift = 1; shift <= 128; shift <<= 1) {
                if ((doorBits[i] & shift) != 0) {
                    doorPos.add(iPos);
                }
                iPos++;
            }
        }

        int[] doorIds = new int[doorPos.size()];

        if (doorPos.size() > 0) {
            Statement stmt = con.createStatement();
            // Positions are turned back into door IDs by looking them up on the plan's controller.
            ResultSet doorRs = stmt.executeQuery("SELECT ID FROM Doors WHERE CtrlID=" + getInt(COLUMN.CtrlID) + " AND Pos IN (" + SqlFormat.list(doorPos) + ")");
            int i = 0;
            while (doorRs.next()) {
                doorIds[i++] = doorRs.getInt(1);
            }

            doorRs.close();
            stmt.close();
        }

        return doorIds;
    }

    public void setDoorIds(Connection con, String[] doorIds) throws SQLException, DinecException {
        int nCtrlID = 0;

        // The mask starts empty, so doors absent from the request end up cleared.
        byte[] doorBits = new byte[25]; // 200/8=25
        Arrays.fill(doorBits, (byte) 0);

        if (doorIds != null) {
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < doorIds.length; i++) {
                placeholders.append(i == 0 ? "?" : ",?");
            }
            // The request's IDs are bound as strings, one placeholder each.
            PreparedStatement stmt = con.prepareStatement("SELECT CtrlID, Pos FROM Doors WHERE ID IN (" + placeholders + ")");
            for (int i = 0; i < doorIds.length; i++) {
                stmt.setString(i + 1, doorIds[i]);
            }
            ResultSet doorRs = stmt.executeQuery();

            while (doorRs.next()) {
                // The first row fixes the controller; a door on another controller aborts with
                // PLANNED_EVENT_MULTIPLE_CTRL_CANCELLED after the statement is closed.
                if (nCtrlID == 0) {
                    nCtrlID = doorRs.getInt(1);
                } else {
                    if (nCtrlID != doorRs.getInt(1)) { // All doors have to be on the same controller
						stmt.close();
						throw new DinecException("PLANNED_EVENT_MULTIPLE_CTRL_CANCELLED");
					}
                }
                int nPos = doorRs.getInt(2);
                // Position p sets bit p%8 of byte p/8; for example, position 10 sets value 4 in
                // byte 1. Positions of 200 or more are dropped.
                if (nPos < NB_MAX_DOOR) {
// set bit on referenced position
                    doorBits[nPos / 8] |= (1 << (nPos % 8));
				}
			}

            doorRs.close();
            stmt.close();
        }

        map.put(COLUMN.ListOfDoors, doorBits);

        // With no door found, the mask stays empty and an existing CtrlID is kept; if none is set,
        // the first CtrlID returned from the Doors table is used.
        if (nCtrlID == 0) { // no update
            if ((map.get(COLUMN.CtrlID)) == null) {
                Statement stmt = con.createStatement();
                ResultSet doorRs = stmt.executeQuery(con.getDBMS().getTop("SELECT CtrlID FROM Doors",1));
                doorRs.next();
                nCtrlID = doorRs.getInt(1);
                doorRs.close();
                stmt.close();
				map.put(COLUMN.CtrlID, nCtrlID);
            }
        } else {
			map.put(COLUMN.CtrlID, nCtrlID);
		}
    }

    /**
     * Renders the input for one column, using the parameter names that fillMap reads back.
     */
    public String toHtmlInput(COLUMN col, Language lng) throws SQLException {

        switch (col) {
            case DateBegin:
            case DateEnd:

                Timestamp fieldValue = (Timestamp) getObject(col);
                if (fieldValue == null) {
                    // default: 36 hours from now
                    fieldValue = new Timestamp(new DinecDate().getTimeInMillis() + 129600000L);
                }
                String value = FastDateFormat.getInstance("dd/MM/yyyy").format(fieldValue);

                StringBuilder sb = new StringBuilder( "<input name='"  + col.name()
                        + "' type='text' value='" + value
                        + "' size='10' style='font-size:smaller;'"
                        );

                sb.append(" id='").append(col.name()).append("'")
                        .append(" onchange='formatDate(this, false)' ><a href='#' onclick=\"show_calendar(oPopupCalendar, '")
                        .append(col.name()).append("')\"><img src='images/show-calendar.gif' width=16 height=16 border=0 ></a>");

                FastDateFormat hh = FastDateFormat.getInstance("HH");
                FastDateFormat mm = FastDateFormat.getInstance("mm");

                sb.append("<input name='")
                        .append(col.name())
                        .append("HH' id='")
                        .append(col.name())
                        .append("HH' type='text' value='")
                        .append(hh.format(fieldValue))
                        .append("' size='1' ")
                        .append("style='font-size:smaller;width:1.5em;text-align:center'>");

                sb.append(":<input name='")
                        .append(col.name())
                        .append("mm' id='")
                        .append(col.name())
                        .append("mm' type='text' value='")
                        .append(mm.format(fieldValue))
                        .append("' size='1' ")
                        .append("style='font-size:smaller;width:1.5em;text-align:center'>");

                // A read-only seconds field shows 00 for the start and 59 for the end; it has no
                // name, so fillMap never receives it.
                sb.append(":<input type='text' readonly value=")
                        .append(col == COLUMN.DateBegin ? "'00'" : "'59'")
                        .append(" size='1' ")
                        .append("style='width:1.5em;font-size:smaller;text-align:center'>");

                return sb.toString();

            case PlanningType:
                int typeValue = getInt(col);
                // A zero type, as for a new plan, preselects PLANNED_ACTION_LOCKED.
                if (typeValue == 0) {
                    typeValue = TYPE.PLANNED_ACTION_LOCKED.value;
				}

                sb = new StringBuilder();

                // One radio button per TYPE, valued with its stored number, so the submitted
                // PlanningType is 1, 2 or 3.
                for (TYPE type : TYPE.values()) {

                    sb.append("<input type='radio' name='").append(col.name()).append("'")
                            .append(" value='").append(type.value).append("'")
                            .append(" id='").append(type.name()).append("'");

                    if (typeValue == type.value) {
                        sb.append(" checked ");
					}

                    sb.append("><label for='").append(type.name()).append("'>").append(type.getImage()).append("</label>");
                    sb.append(lng.get(type.name()));
                    sb.append("<br>");

                }
                return sb.toString();

            default:
                // Other columns use the generic input built from the column and its current value.
                return SqlFormat.toHtmlInput(col, getObject(col));
        }
    }
}
