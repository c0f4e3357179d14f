/*
 * Models one access door, read from Doors and its W_Entity_Doors links, with static queries and
 * updates for the doors of an entity. Every read goes through the protected getDoors(Connection,
 * String), which maps a fixed 13-column layout that getSqlSelectEntity and the other SELECT
 * strings all produce; callers append AND filters and ORDER BY to those strings. The writers
 * update, setCalendar and updateEntity change Doors and W_Entity_Doors, and update and setCalendar
 * notify Server6000 only when rows were affected. getStatus fetches live state, over a web service
 * or a binary request keyed by the door SN. Fields are set once at load; only calendarPos is
 * filled later, on demand.
 */
package data;

import Utils.Connection;
import Utils.DBMS;
import Utils.DbID;
import Utils.DbIDs;
import Utils.DinecException;
import Utils.Parse;
import Utils.SqlFormat;

import app.ConLogger;
import app.DoorStatus;
import app.DoorStatusUDP;
import app.DoorStatusWS;
import app.DoorType;
import app.LoggedUser;

import dbm.Comm6000Exception;
import dbm.Server6000;
import dbm.WsDoorResult;
import dbm.WsStatusResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class Door implements DbID {

    private final int id;
    private String name;
    /**
     * Comes from W_Entity_Doors.PrivateFlag, or, for the entity-0 queries, is 1 when the door has
     * no entity link at all.
     */
    private boolean privateAccess;
    private boolean lockControl;
    private final int doorSN;
    /**
     * Holds the linked entity, but getEntityId exposes it only for private doors; rows from the
     * NULL-entity queries give 0 here.
     */
    private final int entityId;
    private int openedWeekId;
    private int closedWeekId;
    private int pbWeekId;
    private int calendarId;
    /**
     * -1 marks "not loaded yet"; getCalendarPos replaces it with Calendars.Pos on first use.
     */
    private int calendarPos;
    /**
     * Decoded from the AccessType column by getType.
     */
    private DoorType type;
    /**
     * With the newer query it is the QuadDoor IP when one matches, otherwise Doors.IP; may be
     * null.
     */
    private String IP;

    // unknown database values fall back to DOOR
    static DoorType getType(int dbValue) {
        // The database value is used as the enum ordinal, so a negative value or one past the last
        // constant, such as -1, lands in the catch.
        try {
            return DoorType.values()[dbValue];
        }
        catch (IndexOutOfBoundsException ex) { return DoorType.DOOR; }
    }

    public Door(int id, String name, int entityId, boolean privateAccess, int doorSN, int openedWeekId, int closedWeekId, int pbWeekId, int calendarId, int type, boolean lockControl, String IP) {
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        this.privateAccess = privateAccess;
        this.doorSN = doorSN;
        this.openedWeekId = openedWeekId;
        this.closedWeekId = closedWeekId;
        this.pbWeekId = pbWeekId;
        this.calendarId = calendarId;
        // Not part of the row; it is resolved lazily because it needs another query.
        this.calendarPos = -1;
        this.type = getType(type);
        this.lockControl = lockControl;
        this.IP = IP;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    public String getName() {
        return name;
    }

    private static String getSqlSelectEntity(int entityId) {
        // At 50 or above both variants also left-join QuadDoor and use COALESCE so a matching
        // QuadDoor IP wins over Doors.IP; a match needs the same CtrlID and a DoorSN ending in the
        // QuadDoor SN, e.g. SN 3 matches DoorSN 103. Every variant ends inside a WHERE clause so
        // callers can append "AND ..." filters.
        if (G.getDBVersion() >= 50) {
            // For a real entity each W_Entity_Doors row of that entity is one door, carrying its
            // own private and lock-control flags.
            if (entityId != 0)
                return "SELECT W_Entity_Doors.ID, Doors.ID, RTRIM(Doors.Name) AS Name, W_Entity_Doors.EntityID, W_Entity_Doors.PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, W_Entity_Doors.LockControlFlag , COALESCE(Q.IP, Doors.IP) FROM W_Entity_Doors JOIN  Doors ON (W_Entity_Doors.DoorID = Doors.ID) LEFT JOIN QuadDoor Q ON ((Doors.CtrlID=Q.CtrlID) AND (Doors.DoorSN) LIKE ('%'+CAST (Q.SN AS VARCHAR))) WHERE (W_Entity_Doors.EntityID = " + entityId + ")";
            else
                return "SELECT DISTINCT 0, Doors.ID, RTRIM(Doors.Name) AS Name, 0, CASE WHEN W_Entity_Doors.ID>0 THEN 0 ELSE 1 END, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, 0, COALESCE(Q.IP, Doors.IP)  FROM Doors LEFT JOIN W_Entity_Doors ON (W_Entity_Doors.DoorID = Doors.ID) LEFT JOIN QuadDoor Q ON ((Doors.CtrlID=Q.CtrlID) AND (Doors.DoorSN) LIKE ('%'+CAST (Q.SN AS VARCHAR))) WHERE (W_Entity_Doors.ID IS NULL OR W_Entity_Doors.PrivateFlag = 0)";
        }
        else {
            // Entity 0 means no entity: doors with no link or only public links, with private set
            // from the CASE (1 when unlinked) and lock control forced to 0; DISTINCT collapses
            // several public links of one door.
            if (entityId != 0)
                return "SELECT W_Entity_Doors.ID, Doors.ID, RTRIM(Doors.Name) AS Name, W_Entity_Doors.EntityID, W_Entity_Doors.PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, W_Entity_Doors.LockControlFlag , IP FROM W_Entity_Doors JOIN  Doors ON (W_Entity_Doors.DoorID = Doors.ID) WHERE (W_Entity_Doors.EntityID = " + entityId + ")";
            else
                return "SELECT DISTINCT 0, Doors.ID, RTRIM(Doors.Name) AS Name, 0, CASE WHEN W_Entity_Doors.ID>0 THEN 0 ELSE 1 END, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, 0, IP  FROM Doors LEFT JOIN W_Entity_Doors ON (W_Entity_Doors.DoorID = Doors.ID) WHERE (W_Entity_Doors.ID IS NULL OR W_Entity_Doors.PrivateFlag = 0)";
        }
    }

    public boolean isPrivateAccess() {
        return privateAccess;
    }

    public boolean isLockControl() {
        // A private door counts as lock-controlled whatever its stored LockControlFlag holds.
        return privateAccess || lockControl;
    }

    public int getSN() {
        return doorSN;
    }

    /**
     * @return the entityId if the door is private access, 0 otherwise.
     */
    public int getEntityId() {
        if (isPrivateAccess()) {
            return entityId;
        }
        else {
            return 0;
        }
    }

    public int getOpenedWeekId() {
        return openedWeekId;
    }

    public int getClosedWeekId() {
        return closedWeekId;
    }

    public int getPbWeekId() {
        return pbWeekId;
    }

    public DoorType GetType() {
        return type;
    }

    public boolean IsAperio() {
        return GetType() == DoorType.APERIO;
    }

    public boolean IsGate() {
        return GetType() == DoorType.GATE;
    }

    public int getCalendarPos(Connection con) throws SQLException {
        // If Calendars has no row for calendarId the value stays -1, so the query runs again on
        // each call.
        if (calendarPos < 0) {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT Pos FROM Calendars WHERE ID =" + calendarId);
            if (rs.next()) {
                calendarPos = rs.getInt(1);
            }
            rs.close();
            stmt.close();
        }
        return calendarPos;
    }

    public int getCalendarId() {
        return calendarId;
    }

    // Only integer values may be put into the UPDATE statement
    private static String checkSqlInt(String value) throws SQLException {
        // For example "42" and "-7" pass, while "1.5", "" or " 3" throw; value must not be null,
        // which is why update tests for null first.
        if (!value.matches("-?\\d+")) {
            throw new SQLException("Invalid numeric parameter");
        }
        return value;
    }

    public void update(Connection con, HttpServletRequest request) throws SQLException, DinecException {
        String sOpenedWeekId = request.getParameter("openedweekid");
        // A missing week parameter writes SQL NULL, clearing that week.
        if (sOpenedWeekId == null) {
            sOpenedWeekId = "NULL";
        }
        else {
            sOpenedWeekId = checkSqlInt(sOpenedWeekId);
        }
        String sClosedWeekId = request.getParameter("closedweekid");
        if (sClosedWeekId == null) {
            sClosedWeekId = "NULL";
        }
        else {
            sClosedWeekId = checkSqlInt(sClosedWeekId);
        }
        String sPbWeekId = request.getParameter("pbweekid");
        if (sPbWeekId == null) {
            sPbWeekId = "NULL";
        }
        else {
            sPbWeekId = checkSqlInt(sPbWeekId);
        }
        String sCalendarId = request.getParameter("calendarId");
        if (sCalendarId == null) {
            // A missing calendarId becomes the column name itself, so CalendarID=CalendarID keeps
            // the stored value.
            sCalendarId = "CalendarID";
        }
        else {
            sCalendarId = checkSqlInt(sCalendarId);
        }

        ConLogger logger = null;
        try {
            logger = new ConLogger();
            // The logger gets the Doors row as it is before the change and is checked again only
            // after a row really changed.
            logger.setQuery("SELECT ID, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID FROM Doors WHERE ID=" + this.getId(), "Doors");
            logger.checkBeforeUpdate();
            Statement stmt = con.createStatement();
            // Only this door's row is targeted; the in-memory week and calendar fields keep their
            // old values, so reload the door to see the new ones.
            if (stmt.executeUpdate("UPDATE Doors SET OpenedWeekNb=" + sOpenedWeekId + ", ClosedWeekNb=" + sClosedWeekId
                    + ", PbWeekNb=" + sPbWeekId + ", CalendarID=" + sCalendarId + " WHERE ID=" + this.getId()) > 0) {
                logger.checkAfterUpdate(con);
                // The controller is told about the door only when the UPDATE touched a row.
                Server6000.sendDoor(con, this.getId());
            }
            stmt.close();
        }
        finally {
            if (logger != null) {
                // Released in every case, including when the check or UPDATE throws.
                logger.release();
            }
        }
    }


    public static Door[] getDoors(Connection con, int entityID) throws SQLException {
        List<Door> v = Door.getDoors(con, getSqlSelectEntity(entityID) + " ORDER BY Name");
        return v.toArray(new Door[v.size()]);
    }

    public static Door[] getLockControlDoors(Connection con, int entityID) throws SQLException {
        List<Door> v = Door.getDoors(con, getSqlSelectEntity(entityID) + " ORDER BY Name");
        // i advances only when nothing was removed, because removal shifts the next door into slot
        // i.
        for (int i = 0; i < v.size(); ) {
            if (!v.get(i).isLockControl()) {
                v.remove(i);
            }
            else {
                i++;
            }
        }
        return v.toArray(new Door[v.size()]);
    }

    public static Door getEntityDoor(Connection con, int doorID, int entityID) throws SQLException {
        // The door id is appended to the entity query's WHERE, so a door outside the entity's
        // scope gives null.
        String sql = getSqlSelectEntity(entityID) + " AND Doors.ID=" + doorID;
        List<Door> doors = Door.getDoors(con, sql);
        if (doors.size() > 0) {
            return doors.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * @param doorSN  SN (position) de la porte sur le contrôleur parent
     */
    public static Door getEntityDoorBySN(Connection con, int doorSN, int entityID) throws SQLException {
        // Same lookup as getEntityDoor but by controller position; when several rows match, the
        // first one returned by the database wins.
        String sql = getSqlSelectEntity(entityID) + " AND Doors.DoorSN=" + doorSN;
        List<Door> doors = Door.getDoors(con, sql);
        if (doors.size() > 0) {
            return doors.get(0);
        }
        else {
            return null;
        }
    }

    public static Vector<Door> getDoors(Connection con, int entityID, boolean bPrivate) throws SQLException {
        // For a real entity the flag filters its own links: true gives private links, false gives
        // common ones.
        if (entityID != 0) {
            return Door.getDoors(con, getSqlSelectEntity(entityID) + " AND PrivateFlag = " + (bPrivate ? "1" : "0") + " ORDER BY Name");
        }
        else {
            // With entity 0 the LEFT JOIN leaves PrivateFlag NULL for unlinked doors, so true
            // selects doors with no link at all and false selects public links.
            return Door.getDoors(con, getSqlSelectEntity(entityID) + " AND PrivateFlag " + (bPrivate ? " IS NULL" : "=0") + " ORDER BY Name");
        }
    }

    /**
     * Retourne les portes sans PrivateFlag ou associées à l'entité.
     */
    public static Vector<Door> getAvailableCommonDoors(Connection con, int entityId) throws SQLException {
        if (entityId == 0) {
            throw new IllegalArgumentException("Entity not defined !");
        }

        // The join keeps only private links, so a door nobody holds privately has PrivateFlag NULL
        // and passes, as does a door private to this entity; unlike getSqlSelectEntity it reads
        // Doors.IP without the QuadDoor lookup.
        String sql = "SELECT NULL, Doors.ID, RTRIM(Doors.Name), NULL, PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, 0, IP FROM Doors LEFT JOIN W_Entity_Doors ON ( W_Entity_Doors.DoorID = Doors.ID AND PrivateFlag=1) WHERE PrivateFlag IS NULL OR EntityID=" + entityId;
        return Door.getDoors(con, sql);
    }

    /**
     * Si usurpateFromSystem alors retourne les portes non réservées par une autre entité.
     * Sinon retourne parmi celles-ci les portes sans catégorie système et privatives ou sans semaine d'ouverture/fermeture.
     */
    public static Vector<Door> getAvailablePrivateDoors(Connection con, int entityId, boolean usurpateFromSystem) throws SQLException {
        if (entityId == 0) {
            throw new IllegalArgumentException("Entity not defined !");
        }

        String sql;

        if (usurpateFromSystem)
        {
            // The "reserved" join finds any link to another entity; requiring reserved.ID IS NULL
            // keeps only doors no other entity is linked to, and DISTINCT removes duplicates from
            // the double join.
            sql = "SELECT DISTINCT NULL, Doors.ID, RTRIM(Doors.Name), NULL, W_Entity_Doors.PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, 0, IP   FROM Doors  LEFT JOIN W_Entity_Doors ON ( W_Entity_Doors.DoorID = Doors.ID )  LEFT JOIN W_Entity_Doors reserved ON ( reserved.DoorID = Doors.ID AND (reserved.entityId<>" + entityId + ") ) WHERE (reserved.ID IS NULL) ";
        }
        else {
            // Beyond the reserved test, a door is dropped if it sits in a week of any category
            // whose entityID is NULL, and kept only if it has a private link or neither an opened
            // nor a closed week.
            sql = "SELECT DISTINCT NULL, Doors.ID, RTRIM(Doors.Name), NULL, W_Entity_Doors.PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, Doors.CalendarID, Doors.AccessType, 0, IP   FROM Doors  LEFT JOIN W_Entity_Doors ON ( W_Entity_Doors.DoorID = Doors.ID )  LEFT JOIN W_Entity_Doors reserved ON ( reserved.DoorID = Doors.ID AND (reserved.entityId<>" + entityId + ") ) LEFT JOIN ( CategWeekDoors JOIN ( CategoryWeeks JOIN Categories  ON (CategoryWeeks.CategoryNb=Categories.ID AND Categories.entityID IS NULL)) ON (CategWeekDoors.CategWeekID=CategoryWeeks.ID)) ON ( Doors.ID=CategWeekDoors.DoorID ) WHERE (reserved.ID IS NULL) AND (Categories.ID IS NULL) AND (W_Entity_Doors.PrivateFlag=1 OR (OpenedWeekNb IS NULL AND ClosedWeekNb IS NULL ) )";
        }
        return Door.getDoors(con, sql);
    }

    protected static Vector<Door> getDoors(Connection con, String sql) throws SQLException {
        Vector<Door> doors = new Vector<>();
        // Column 1 is never read; columns 2 to 13 map in order to id, name, entityId, private
        // flag, SN, the three weeks, calendar, type, lock control and IP.
        Statement stmt = con.createStatementReadOnly();
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            // JDBC getInt and getBoolean return 0 and false for SQL NULL, so NULL entity or flag
            // columns load as 0 or not private.
            Door d = new Door(rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getBoolean(5), rs.getInt(6), rs.getInt(7), rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getBoolean(12), rs.getString(13));
            doors.add(d);
        }
        // Closing the statement also closes its result set under JDBC.
        stmt.close();

        return doors;
    }

    public static void setCalendar(Connection con, int entityId, int calendarId) throws SQLException, DinecException {
        // Only doors that still use the system calendar move; a private door already on another
        // calendar is left alone.
        int sysCalendarId = Holiday.getSystemCalendarId();
        String sql;
        // The same update is written in three dialects: an Oracle subquery, a MySQL multi-table
        // update, and an UPDATE ... FROM join for any other DBMS.
        switch (con.getDBMS()) {
            case ORACLE:
                sql = "UPDATE Doors SET CalendarID=" + calendarId + "WHERE CalendarID=" + sysCalendarId + " AND ID IN (SELECT DoorID FROM W_Entity_Doors ed WHERE ed.PrivateFlag=1 AND ed.EntityID=" + entityId + ")";
                break;
            case MYSQL:
                sql = "UPDATE Doors, W_Entity_Doors SET Doors.CalendarID= " + calendarId + " WHERE (Doors.CalendarID=" + sysCalendarId + ") AND (W_Entity_Doors.DoorID = Doors.ID) AND W_Entity_Doors.PrivateFlag=1 AND W_Entity_Doors.EntityID=" + entityId;
                break;
            default:
                sql = "UPDATE Doors SET CalendarID= " + calendarId + " FROM Doors LEFT JOIN W_Entity_Doors ON (W_Entity_Doors.DoorID = Doors.ID) WHERE Doors.CalendarID=" + sysCalendarId + " AND PrivateFlag=1 AND W_Entity_Doors.EntityID=" + entityId;
                break;
        }

        Statement stmt = con.createStatement();
        if (stmt.executeUpdate(sql) > 0) {
            // Private doors are pushed to Server6000 only if at least one door changed calendar.
            Server6000.sendPrivateDoors(con, entityId);
        }
        stmt.close();
    }

    public static void updateEntity(Connection con, LoggedUser loggedUser, int entityId, String[] _privateIds, String[] _commonIds, String[] _lockControlIds) throws DinecException, SQLException {
        if (entityId == 0) {
            throw new IllegalArgumentException("Entity not defined !");
        }

        // sélectionner le calendrierID du compte ...
        Statement stmt = con.createStatement();
        // Falls back to calendar 1 when the entity has no calendar of its own; this id is given to
        // doors that become private below.
        ResultSet rs = stmt.executeQuery("SELECT ID FROM Calendars WHERE EntityID=" + entityId);
        int calendarId = 1;
        if (rs.next()) {
            calendarId = rs.getInt(1);
        }
        rs.close();
        stmt.close();

        ConLogger logger = null;
        // Holds the last statement attempted so the wrapping DinecException names it; failures
        // before the first statement report "Error".
        String sql = "Error";
        try {
            // Identifiants des portes privées demandées
            ArrayList<Integer> privateIds = new ArrayList<>();
            if (_privateIds != null) {
                for (String s : _privateIds) {
                    // Ids that Parse.getInt turns into 0 or less are dropped.
                    int doorId = Parse.getInt(s, 0);
                    if (doorId > 0) {
                        privateIds.add(doorId);
                    }
                }
            }
            // Identifiants des portes communes demandées
            ArrayList<Integer> commonIds = new ArrayList<>();
            if (_commonIds != null) {
                for (String s : _commonIds) {
                    int doorId = Parse.getInt(s, 0);
                    if (doorId > 0) {
                        commonIds.add(doorId);
                    }
                }
            }

            ArrayList<Integer> removedPrivateDoors = new ArrayList<>();
            ArrayList<Integer> commonToPrivateDoors = new ArrayList<>();
            ArrayList<Integer> insertedPrivateDoors = new ArrayList<>();
            ArrayList<Integer> insertedCommonDoors = new ArrayList<>();
            // Loads this entity's current links, so each old door carries its present private
            // flag.
            Door[] oldDoors = getDoors(con, entityId);

            for (Door d : oldDoors) {
                // A private door not requested as private again is queued for reset, whether it
                // moves to common or leaves the entity.
                if (d.isPrivateAccess() && !privateIds.contains(d.getId())) {
                    removedPrivateDoors.add(d.getId());
                }
                else if (!d.isPrivateAccess() && privateIds.contains(d.getId())) {
                    commonToPrivateDoors.add(d.getId());
                }
            }

            // Example: old private {5,6}, old common {7}, requested private {6,7}, common {8}:
            // removedPrivate is [5], commonToPrivate [7], insertedPrivate [] and insertedCommon
            // [8].
            for (int id : privateIds) {
                if (DbIDs.findElement(id, oldDoors) == null) {
                    insertedPrivateDoors.add(id);
                }
            }
            for (int id : commonIds) {
                if (DbIDs.findElement(id, oldDoors) == null) {
                    insertedCommonDoors.add(id);
                }
            }

            logger = new ConLogger();
            logger.setQuery(getSqlSelectEntity(entityId) + " ORDER BY W_Entity_Doors.ID", "W_Entity_Doors");
            logger.checkBeforeUpdate();

            List<Category> cats = Category.getCategories(con, entityId);

            // Every statement from here to commit runs as one transaction; the logger snapshot and
            // category list above are read before it.
            con.setAutoCommit(false);
            PreparedStatement pstmt;

            // Removes links to any door not requested in either list, e.g. door 5 in the example
            // above.
            sql = "DELETE FROM W_Entity_Doors WHERE EntityID=" + entityId + " AND DoorID NOT IN(" + SqlFormat.list(privateIds) + "," + SqlFormat.list(commonIds) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.executeUpdate();

            // Portes qui passent de commune à privatives
            sql = "UPDATE W_Entity_Doors SET PrivateFlag = ? WHERE EntityID=" + entityId + " AND DoorID IN(" + SqlFormat.list(privateIds) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.setBoolean(1, true);
            pstmt.executeUpdate();

            //Portes qui passent de privative à communes ou ajoutées sur les conditions d'accès communes
            sql = "UPDATE W_Entity_Doors SET PrivateFlag = ? WHERE EntityID=" + entityId + " AND DoorID IN(" + SqlFormat.list(commonIds) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.setBoolean(1, false);
            pstmt.executeUpdate();

            // Insérer les certaines portes ajoutées pour l'entité
            sql = "INSERT INTO W_Entity_Doors (EntityID, PrivateFlag, DoorID) VALUES (" + entityId + ", ?, ?)";
            pstmt = con.prepareStatement(sql);
            // One batched INSERT serves both lists, the first parameter choosing private or common
            // for each row.
            for (int id : insertedPrivateDoors) {
                pstmt.setBoolean(1, true);
                pstmt.setInt(2, id);
                pstmt.addBatch();
            }
            for (int id : insertedCommonDoors) {
                pstmt.setBoolean(1, false);
                pstmt.setInt(2, id);
                pstmt.addBatch();
            }
            pstmt.executeBatch();

            // Premier cas: c'est de la commande
            sql = "UPDATE W_Entity_Doors SET LockControlFlag = ? WHERE EntityID=" + entityId + " AND DoorID IN (" + SqlFormat.list(_lockControlIds) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.setBoolean(1, true);
            pstmt.executeUpdate();

            // Deuxième cas: ce n'es pas de la commande
            sql = "UPDATE W_Entity_Doors SET LockControlFlag = ? WHERE EntityID=" + entityId + " AND DoorID IN (" + SqlFormat.list(commonIds) + ") AND DoorID NOT IN (" + SqlFormat.list(_lockControlIds) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.setBoolean(1, false);
            pstmt.executeUpdate();

            // Detaches the entity's category weeks from doors it no longer links to; Oracle takes
            // a subquery, other DBMS a multi-table DELETE.
            if (con.getDBMS() == DBMS.ORACLE) {
                sql = "DELETE FROM CategWeekDoors WHERE CategWeekID IN (SELECT ID FROM CategoryWeeks WHERE CategoryNb IN (" + SqlFormat.listIds(cats) + ")) AND DoorID NOT IN(" + SqlFormat.list(privateIds) + "," + SqlFormat.list(commonIds) + ")";
            }
            else {
                sql = "DELETE CategWeekDoors FROM CategWeekDoors, CategoryWeeks  WHERE CategoryWeeks.CategoryNb IN (" + SqlFormat.listIds(cats) + ") AND DoorID NOT IN(" + SqlFormat.list(privateIds) + "," + SqlFormat.list(commonIds) + ") AND (CategWeekDoors.CategWeekID = CategoryWeeks.ID)";
            }
            pstmt = con.prepareStatement(sql);
            pstmt.executeUpdate();

            // Portes qui passent d'un état privatif à commun sont remises à zéro
            sql = "UPDATE Doors SET OpenedWeekNb=NULL, ClosedWeekNb=NULL, PbWeekNb=NULL, CalendarID=" + Holiday.getSystemCalendarId()
                    + " WHERE ID IN(" + SqlFormat.list(removedPrivateDoors) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.executeUpdate();

            // Portes qui passent d'un état privatif à commun sont affectées par le groupe 24/24
            sql = "UPDATE Doors SET PbWeekNb=" + Week.getWEEK2424Id() + " WHERE PbWeekNb IS NOT NULL "
                    + "AND ID IN(" + SqlFormat.list(removedPrivateDoors) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.executeUpdate();

            // Portes qui passent d'un état commun à privatif sont remises à zéro et positionne le calendrier virtuel du compte
            sql = "UPDATE Doors SET OpenedWeekNb=NULL, ClosedWeekNb=NULL, CalendarID=" + calendarId
                    + " WHERE ID IN(" + SqlFormat.list(commonToPrivateDoors) + "," + SqlFormat.list(insertedPrivateDoors) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.executeUpdate();

            // Portes qui passent d'un état commun à privatif sont affectées par le groupe 24/24
            sql = "UPDATE Doors SET PbWeekNb=" + Week.getWEEK2424Id() + " WHERE PbWeekNb IS NOT NULL "
                    + "AND ID IN(" + SqlFormat.list(commonToPrivateDoors) + "," + SqlFormat.list(insertedPrivateDoors) + ")";
            pstmt = con.prepareStatement(sql);
            pstmt.executeUpdate();

            pstmt.close();
            // Autocommit is restored only after a successful commit, and the logger is checked
            // against the committed data.
            con.commit();
            con.setAutoCommit(true);
            logger.checkAfterUpdate(con);
        }
        catch (SQLException ex) {
            // Rollback is needed only once the transaction has started; an error raised earlier
            // leaves autocommit untouched.
            if (!con.getAutoCommit()) {
                con.rollback();
                con.setAutoCommit(true);
            }
            throw new DinecException(sql, ex);
        }
        finally {
            if (logger != null) {
                logger.release();
            }
        }
    }

    public DoorStatus getStatus() throws SQLException, DinecException {
        // Either path returns null when the controller gives no usable answer for this door.
        if (Server6000.isWebService()) {
            try {
                WsStatusResult result = Server6000.httpGetRequest("/ws/status?d=" + getId(), WsStatusResult.class);
                WsDoorResult[] drs = result.getDoors();
                // Anything but exactly one door entry, including none, counts as no status.
                if (drs == null || drs.length != 1)
                {
                    return null;
                }
                return new DoorStatusWS(drs[0]);
            }
            catch (Comm6000Exception ex) {
                throw new DinecException(ex);
            }
        }
        else {
            // The request payload is the door SN as 4 little-endian bytes, e.g. SN 258 becomes 02
            // 01 00 00.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(this.getSN());
            ByteBuffer bbStatus = Server6000.send(Server6000.GET_DOOR_STATUS, bb.array());
            // An empty reply, or one whose first int is a different SN, gives null; otherwise
            // DoorStatusUDP reads the rest of the buffer after that SN, together with the door
            // type.
            if (bbStatus.hasRemaining() && bbStatus.getInt() == this.getSN()) {
                return new DoorStatusUDP(type, bbStatus);
            }
            else {
                return null;
            }
        }
    }


    public String getIP()
    {
        return IP;
    }

    public boolean IsIP()
    {
        // An Aperio door is never treated as an IP door; any other door needs a non-empty IP
        // string.
        return GetType() != DoorType.APERIO && IP != null && IP.length()>0;
    }


}
