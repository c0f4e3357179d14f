/*
 * Represents one entity row of the W_Entity table, built from a row read with the columns listed
 * by getSqlFields, and creates, updates, deletes and purges those rows with their per-entity
 * general options and dependent categories, weeks, timezones, calendars and users. Quotas
 * (categories, weeks, timezones, users) are plain fields, while the fixed user-number range, the
 * migration category and the keypad prefix are read from general options on first access and
 * cached on the object. The Users queries use the Range SQL filter to count or pick unnamed user
 * numbers that the entity owns or may claim. Each write method ends by calling G.reloadEntities,
 * so other entities are read through G rather than through this object.
 */
package data;

import Utils.Connection;
import Utils.DinecDate;
import Utils.DinecException;
import Utils.ParamException;
import Utils.Parse;
import Utils.SqlFormat;

import app.ConLogger;
import app.LoggedUser;
import app.RsUser;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Entity extends Organisation {

    /**
     * Entity ID; 0 is treated throughout as the common-users pseudo-entity, which delete and purge
     * refuse and the user queries handle separately.
     */
    private final int id;
    private String name;
    private int administratorId;
    private int nbCategories;
    /**
     * nbUsers is the user quota: getNbAvailableUsers caps its result at this value, and the
     * default constructor uses it as the offset for the copied range.
     */
    private int nbWeeks;
    private int nbTimezones;
    private int nbUsers;
    /**
     * Start of the label numbering for this entity; new entities get the current maximum plus 100.
     */
    private int firstUserLabelID;
    /**
     * Time of the last purge or creation; purge resets DateFrom to the current time.
     */
    private Timestamp timeFrom;

    /**
     * Common users can be viewed in operator or entity operation (if entity allows it)
     */
    private final boolean commonUsersVisibility = true;

    /**
     * -1 means not yet loaded; getKeypadPrefix replaces it with the stored option, which is 0 when
     * unset.
     */
    private int keypadPrefix = -1;


    /**
     * Fixed range
     */
    private final boolean bFixedRange;
    /**
     * Null after the ResultSet constructor, and filled on demand by getRange from the
     * W_RangeFrom/W_RangeTo options.
     */
    private Range range;

    /**
     * User category to affect to users migrated from 6000
     */
    private Integer migrationCategoryId;
    
    /**
     * Up to three user-number intervals, each given by from[i] and to[i]; an interval takes part
     * only when from is positive and to is not below from, and a non-fixed range matches every
     * user.
     */
    public static class Range {
    
        boolean bFixedRange;

        /**
         * [i] from, [i] to for i in [0..2]
         */
        int from[], to[];
        
        Range(boolean bFixedRange) {
            this.bFixedRange = bFixedRange;
            from = new int[3];
            to = new int[3];
        }
            
        /**
         * Copies another range shifted by offset, so a new entity can follow on after the last
         * one. With from[0]=1 and to[0]=500, an offset of 100 gives 200 <= 499, so the offset is
         * dropped and the copy is identical; an offset of 300 gives 600 > 499, so the copy becomes
         * 301-800.
         */
        Range(Range range, int offset) {
            this(range.bFixedRange);
            if (bFixedRange) {
                if (offset * 2 <= range.to[0] - range.from[0]) {
                    offset = 0;
                }
                for (int i = 0; i < 3; i++) {
                    // Only intervals with from < to are copied; the others stay 0 and are then
                    // ignored by andSql and toString.
                    if (range.from[i] < range.to[i]) {
                        from[i] = range.from[i] + offset;
                        to[i] = range.to[i] + offset;
                    }
                }
            }
        }
        
        public int getFrom(int iSubRange) {
            return from[iSubRange];
        }

        public int getTo(int iSubRange) {
            return to[iSubRange];
        }
        
        /**
         * Builds a SQL fragment to append to a WHERE clause on Users. With from {1,1001,0} and to
         * {500,1200,0} it yields " AND (Users.UserNb BETWEEN 1 AND 500 OR Users.UserNb BETWEEN
         * 1001 AND 1200)"; a non-fixed range yields an empty string.
         */
        public String andSql() {
            if (!bFixedRange) {
                return "";
            }
            StringBuilder sb = new StringBuilder(40);
            sb.append(" AND (");
            boolean bOR = false;
            for (int i = 0; i < 3; i++) {
                if (from[i] > 0 && to[i] >= from[i]) {
                    if (bOR) {
                        sb.append(" OR ");
                    } else {
                        bOR = true;
                    }
                    sb.append("Users.UserNb BETWEEN ").append(from[i]).append(" AND ").append(to[i]);
                }
            }
            // A fixed range with no usable interval becomes "1=0", so it matches no user rather
            // than all of them.
            if (!bOR) {
                sb.append("1=0");
            }
            sb.append(')');
            return sb.toString();
        }

        @Override
        public String toString() {
            if (!bFixedRange) {
                return "";
            }
            StringBuilder sb = null;
            for (int i = 0; i < 3; i++) {
                if (from[i] > 0 && to[i] >= from[i]) {
                    if (sb == null) {
                        sb = new StringBuilder(30);
                    } else {
                        sb.append(", ");
                    }
                    sb.append(from[i]).append("-").append(to[i]);
                }
            }
            return sb != null ? sb.toString() : "Error";
        }

        public boolean isFixed() {
            return bFixedRange;
        }
    }
    
    /**
     * Constructs the object from the record
     * @param rs record
     * @throws SQLException
     */
    public Entity(ResultSet rs) throws SQLException {
        // Column positions follow getSqlFields: ID, Name, AdministratorID, nbCategories, nbWeeks,
        // nbTimezones, firstUserID, nbUsers, firstUserLabelID, DateFrom.
        this.id = rs.getInt(1);
        this.name = rs.getString(2);
        this.administratorId = rs.getInt(3);
        this.nbCategories = rs.getInt(4);
        this.nbWeeks = rs.getInt(5);
        this.nbTimezones = rs.getInt(6);
        this.bFixedRange = rs.getInt(7) > 0;
        this.nbUsers = rs.getInt(8);
        this.firstUserLabelID = rs.getInt(9);
        this.timeFrom = rs.getTimestamp(10);
        // A missing DateFrom is replaced by a fixed default, so getTimeFrom does not return null
        // for a loaded entity.
        if (this.timeFrom == null) {
            GregorianCalendar cal = new GregorianCalendar(2007, Calendar.AUGUST, 1);
            this.timeFrom = new Timestamp(cal.getTimeInMillis());
        }
    }

    public void loadRange(Connection con) throws SQLException {

    }

    /**
     * Constructs the object with the field values
     * @param id
     * @param name
     * @param administratorID
     * @param nbCategories
     * @param nbWeeks
     * @param nbTimezones
     * @param firstUserID
     * @param nbUsers
     * @param firstUserLabelID 
     * @param timeFrom
     */
    public Entity(int id, String name, int administratorID, int nbCategories, int nbWeeks, 
            int nbTimezones, int firstUserID, int nbUsers, int firstUserLabelID, 
            Timestamp timeFrom) {
        this.id = id;
        this.name = name;
        this.administratorId = administratorID;
        this.nbCategories = nbCategories;
        this.nbWeeks = nbWeeks;
        this.nbTimezones = nbTimezones;
        this.bFixedRange = (firstUserID > 0);

        this.nbUsers = nbUsers;
        this.firstUserLabelID = firstUserLabelID;
        this.timeFrom = timeFrom;
        this.range = new Range(bFixedRange);

    }

    /**
     * Constructs the entity with the parameter values of the last entity created
     */
    public Entity() throws SQLException {

        // Prepares defaults for a new-entity form by copying the quotas and the shifted range of
        // the existing entity with the highest ID.
        Entity lastEntity = null;

        // Label IDs start from a floor of 901. With entities at 1001 and 1101 the new value is
        // 1201; with no real entity it is 1001.
        int maxFirstUserLabelID = 901;

        if (G.getEntities().size() > 0) {
            for (Entity en : G.getEntities()) {
                // Entity 0 is skipped so that it never serves as a template or raises the label
                // maximum.
                if (en.getId() == 0) {
                    continue;
                }
                if (en.getFirstUserLabelID() > maxFirstUserLabelID) {
                    maxFirstUserLabelID = en.getFirstUserLabelID();
                }
                if (lastEntity == null || en.id > lastEntity.id) {
                    lastEntity = en;
                }
            }
        }
        this.id = 0;
        this.name = "";
        this.administratorId = 0;

        if (lastEntity == null) {
            this.nbCategories = 5;
            this.nbWeeks = 5;
            this.nbTimezones = 5;
            this.nbUsers = 100;
            this.firstUserLabelID = maxFirstUserLabelID + 100;
            this.timeFrom = new Timestamp(Calendar.getInstance().getTimeInMillis());
            this.bFixedRange = false;
            this.range = new Range(false);
        } else {
            this.nbCategories = lastEntity.getNbCategories();
            this.nbWeeks = lastEntity.getNbWeeks();
            this.nbTimezones = lastEntity.getNbTimezones();
            this.nbUsers = lastEntity.getNbUsers();
            this.firstUserLabelID = maxFirstUserLabelID + 100;
            this.timeFrom = new Timestamp(Calendar.getInstance().getTimeInMillis());
            this.bFixedRange = lastEntity.bFixedRange;
            // getRange may load the last entity's range from the options, which is why this
            // constructor declares SQLException.
            this.range = new Range(lastEntity.getRange(), nbUsers);
        }

    }



    /**
     * Column list shared by the ResultSet constructor and the logger queries; its order must match
     * the rs.getXxx indices used there.
     */
    static String getSqlFields() {
        return "ID, Name, AdministratorID, nbCategories, nbWeeks, nbTimezones, " +
                "firstUserID, nbUsers, firstUserLabelID, DateFrom";
    }
    
    /** 
     * @return the Entity ID
     */
    @Override
    public int getId() {
        return id;
    }    

    /** 
     * @return the Entity name
     */
    @Override
    public String getName() {
        // An empty name is shown as "Entity " followed by the ID, e.g. "Entity 5".
        if (name.length() == 0) {
            return "Entity " + getId();
        } else {
            return name;
        }
    }

    /**
     *
     * @return the operator ID
     */
    public int getAdministratorId() {
        return administratorId;
    }


    /**
     * @return the nbCategories
     */
    public int getNbCategories() {
        return nbCategories;
    }

    /**
     * @return the nbWeeks
     */
    public int getNbWeeks() {
        return nbWeeks;
    }

    /**
     * @return the nbTimezones
     */
    public int getNbTimezones() {
        return nbTimezones;
    }

    /**
     * @return the operator range
     */
    public Range getRange()  throws SQLException {
        // Loaded once from the options W_RangeFrom0..2 and W_RangeTo0..2, with missing values read
        // as 0; later calls return the cached object.
        if (range == null) {
            range = new Range(bFixedRange);
            if (bFixedRange) {
                for (int i = 0; i < 3; i++) {
                    range.from[i] = GeneralOptions.getEntityInt(id, "W_RangeFrom" + i, 0);
                    range.to[i] = GeneralOptions.getEntityInt(id, "W_RangeTo" + i, 0);
                }
            }
        }
        return range;
    }
    
    /**
     * @return the user category to automatically affect to users imported from 6000 when common users is assigned to an operator (entity)
     */
    public int getMigrationCategoryId()  throws SQLException {
        // Cached after the first call; when common users are not allowed the value is fixed at 0
        // without reading the option.
        if (migrationCategoryId == null) {
            if (GeneralOptions.isCommonUsersAllowed()) {
                migrationCategoryId = GeneralOptions.getEntityInt(id, "W_MigrationCatId", 0);
            } else {
                migrationCategoryId = 0;
            }
        }
        return migrationCategoryId;
    }

    /**
     * Returns the user number of an unnamed slot this entity can use, or 0 when none matches.
     */
    @Override
    public int getFirstFreeUserId(Connection con) throws SQLException {

        Statement stmt = con.createStatementReadOnly();
        StringBuilder sb = new StringBuilder("SELECT UserNb");
        // For entity 0 the slot must be unowned and unlinked, and the lowest user number comes
        // first.
        if (getId() == 0) {
            sb.append(" FROM Users ");
            sb.append(" WHERE Name IS NULL AND EntityID IS NULL AND DinLinkID IS NULL");
            sb.append(" ORDER BY UserNb");
        } else {
            // NULLS_LAST is 0 for slots already owned by this entity and 1 for free in-range
            // slots, so owned slots are returned before new ones are claimed.
            sb.append(", CASE WHEN EntityID IS NULL THEN 1 ELSE 0 END AS NULLS_LAST ");
            sb.append(" FROM Users ");
            sb.append(" WHERE Name IS NULL AND (");
            sb.append(" (EntityID=").append(id).append(") ");
            sb.append(" OR (EntityID IS NULL AND DinLinkID IS NULL  ");
            sb.append(getRange().andSql());
            sb.append("))");
            sb.append(" ORDER BY NULLS_LAST ");
        }
        
        con.getDBMS().getTop(sb.toString(), 1);
        
        ResultSet rs = stmt.executeQuery(sb.toString());
        int userNb = 0;
        // Only the first row is read.
        if (rs.next()) {
            userNb = rs.getInt(1);
        }
        stmt.close();
        return userNb;
    }
    
    /**
     * @return the maximum number of users
     */
    @Override
    public int getNbUsers() {
        return nbUsers;
    }

    @Override
    public int getNbUsedUsers(Connection con, boolean activeUsersOnly) throws SQLException {
        
        Statement stmt = con.createStatementReadOnly();
        StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM Users ");
                // Entity 0 counts only named users with no EntityID; other entities count every
                // assigned slot, or only named ones when activeUsersOnly is set.
                sb.append("WHERE EntityID");
        if (getId() != 0) {
            sb.append('=').append(getId());
        } else {
            sb.append(" IS NULL");
        }
        if (activeUsersOnly || getId() == 0) {
            sb.append(" AND Name IS NOT NULL");
        }
        ResultSet rs = stmt.executeQuery(sb.toString());
        int nbUsed = 0;
        if (rs.next()) {
            nbUsed = rs.getInt(1);
        }
        stmt.close();
        return nbUsed;
    }

    public int getNbAvailableUsers(Connection con) throws SQLException {
        // Starts from all slots already assigned, named or not, and adds free in-range slots only
        // while that count is below the quota. With quota 100, 40 assigned and 80 free, the sum
        // 120 is capped to 100; with 110 assigned it returns 110 unchanged.
        int nbAvailableUsers = getNbUsedUsers(con, false);
        if (nbAvailableUsers < getNbUsers()) {
            Statement stmt = con.createStatementReadOnly();
            StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM Users ");
            // Free means unnamed, unowned and unlinked, the same condition getFirstFreeUserId uses
            // for slots it can claim.
            sb.append(" WHERE DinLinkID IS NULL AND EntityID IS NULL AND Name IS NULL");
            if (getId() != 0) {
                sb.append(getRange().andSql());
            }
            ResultSet rs = stmt.executeQuery(sb.toString());
            if (rs.next()) {
                nbAvailableUsers += rs.getInt(1);
                if (nbAvailableUsers > getNbUsers()) {
                    nbAvailableUsers = getNbUsers();
                }
            }
            stmt.close();
        }
        return nbAvailableUsers;
    }

    @Override
    public boolean isUserInRange(int userId) {
        // Entities without a fixed range accept every user number.
        if (!bFixedRange) {
            return true;
        }
        for (int i=0; i<3; i++) {
            try {
                // Both bounds are included, as in andSql: with from 1 and to 500, user 500 is inside.
                if (userId >= getRange().from[i] && userId <= getRange().to[i]) {
                    return true;
                }
            } catch (SQLException ex) {
                // The SQLException from getRange is wrapped unchecked, so this method declares no
                // checked exception.
                throw new RuntimeException(ex);
            }
        }
        return false;
    }

    /**
     * @return if the operator is using a range
 */
    @Override
    public boolean isRange() {
       return bFixedRange;
   }
    
    /**
     * @return the first nb user label ID
     */
    @Override
    public int getFirstUserLabelID() {
        return firstUserLabelID;
    }

    /**
     *
     * @return the time when the operator data was reset last time
     */
    public Timestamp getTimeFrom() {
        return this.timeFrom;
    }


    public void update(Connection con, HttpServletRequest request, LoggedUser loggedUser) throws SQLException, DinecException {
        ConLogger logger = null;
        try {
            // Form fields are parsed into this object first; the keypad prefix is checked next, so
            // a conflicting prefix throws before W_Entity is touched.
            name = request.getParameter("name");
            administratorId = Parse.getInt(request.getParameter("operator"));
            nbCategories = Parse.getInt(request.getParameter("nbCategories"));
            nbWeeks = Parse.getInt(request.getParameter("nbWeeks"));
            nbTimezones = Parse.getInt(request.getParameter("nbTimezones"));
            int firstUserID = Parse.getInt(request.getParameter("firstUserID"));
            nbUsers = Parse.getInt(request.getParameter("nbUsers"));
            setKeypadPrefix(con, Parse.getInt(request.getParameter("keypadPrefix")), true);

            logger = new ConLogger();
            // The logger snapshots the row before the update and compares it afterwards with
            // checkAfterUpdate.
            logger.setQuery("SELECT " + getSqlFields() + " FROM W_Entity WHERE ID=" + id, "W_Entity");
            logger.checkBeforeUpdate();

            Statement stmt = con.createStatement();
            // An administrator ID of 0 or less is stored as NULL; firstUserID is written to the
            // row but not kept in a field of this object.
            stmt.executeUpdate("UPDATE W_Entity " +
                    "SET Name=" + SqlFormat.quote(name) +
                    ", AdministratorID=" + (administratorId>0 ? administratorId : "NULL") +
                    ", nbCategories=" + nbCategories + 
                    ", nbWeeks=" + nbWeeks + 
                    ", nbTimezones=" + nbTimezones + 
                    ", firstUserID=" +  firstUserID + ", nbUsers=" + nbUsers + 
                    " WHERE ID=" + id);
            stmt.close();

            logger.checkAfterUpdate(con);

            for (int i=0; i<3; i++) {
                // Range bounds and the migration category are stored as per-entity options with
                // change logging enabled; the cached range and migration category on this object
                // are not refreshed here.
                GeneralOptions.setEntityInt(con, id, "W_RangeFrom" + i, Parse.getInt(request.getParameter("RangeFrom" + i)), true);
                GeneralOptions.setEntityInt(con, id, "W_RangeTo" + i, Parse.getInt(request.getParameter("RangeTo" + i)), true);
            }
            
            GeneralOptions.setEntityInt(con, id, "W_MigrationCatId", Parse.getInt(request.getParameter("W_MigrationCatId")), true);
            
            // Reloading is done here, while the current object keeps its earlier cached values.
            G.reloadEntities(con);

        } finally {
            if (logger != null) {
                logger.release();
            }
        }
    }

    public static Entity insert(Connection con, HttpServletRequest request, LoggedUser loggedUser) throws DinecException, SQLException {

        String name = request.getParameter("name");
        int administratorId = Parse.getInt(request.getParameter("operator"));
        int nbCategories = Parse.getInt(request.getParameter("nbCategories"));
        int nbWeeks = Parse.getInt(request.getParameter("nbWeeks"));
        int nbTimezones = Parse.getInt(request.getParameter("nbTimezones"));
        int firstUserID = Parse.getInt(request.getParameter("firstUserID"));
        int nbUsers = Parse.getInt(request.getParameter("nbUsers"));
        int firstUserLabelID = Parse.getInt(request.getParameter("firstUserLabelID"));
        DinecDate timeFrom = new DinecDate();
        try {

            int nbDbmUsers = G.getNbUsers(con);
            
            // The range must fit within the total user count: firstUserID 901 with 200 users ends
            // at 1100, which is rejected when the total is 1000. This check runs before the
            // transaction starts, so nothing has to be rolled back.
            if (firstUserID + nbUsers - 1 > nbDbmUsers) {
                throw new ParamException(loggedUser.getLng().get("Users range"), String.valueOf(nbDbmUsers));
            }

            // From here on every insert belongs to one transaction, committed only after all
            // resources have been created.
            con.setAutoCommit(false);
            
            String sql = "INSERT INTO W_Entity (Name, AdministratorID, nbCategories, nbWeeks, nbTimezones, " +
                    "firstUserID, nbUsers, firstUserLabelID, DateFrom) VALUES (" +
                    SqlFormat.quote(name) + "," + (administratorId > 0 ? administratorId : "NULL") + "," + 
                    nbCategories + "," + nbWeeks + "," + nbTimezones + "," + 
                    firstUserID + "," + nbUsers + "," + firstUserLabelID + ",?)";
            PreparedStatement pstmt = con.prepareStatement(sql);

            // DateFrom is bound as a parameter and set to the current time.
            pstmt.setTimestamp(1, new Timestamp(timeFrom.getTimeInMillis()));
            pstmt.executeUpdate();
            pstmt.close();

            // The generated ID is read back and used for the options, the logger and the lookup
            // that follows.
            int id = G.getDB6000().getDbms().getInsertedID(con, "W_Entity");

            ConLogger logger = new ConLogger();
            logger.setQuery("SELECT " + Entity.getSqlFields() + " FROM W_Entity WHERE ID=" + id, "W_Entity");
            logger.setInsertMode(true);
            logger.checkAfterUpdate(con);

            for (int i=0; i<3; i++) {
                // Options are written with logging turned off, since the insert itself is logged
                // above.
                GeneralOptions.setEntityInt(con, id, "W_RangeFrom" + i, Parse.getInt(request.getParameter("RangeFrom" + i)), false);
                GeneralOptions.setEntityInt(con, id, "W_RangeTo" + i, Parse.getInt(request.getParameter("RangeTo" + i)), false);
            }

            GeneralOptions.setEntityInt(con, id, "W_MigrationCatId", Parse.getInt(request.getParameter("W_MigrationCatId")), false);

            // The new entity is fetched after the reload, so the keypad prefix and the resource
            // names use the stored values.
            G.reloadEntities(con);
            Entity en = G.getEntity(id);

            // A conflicting prefix throws here, and the catch below then rolls back the whole
            // insert.
            en.setKeypadPrefix(con, Parse.getInt(request.getParameter("keypadPrefix")), false);
            NumberFormat nf = NumberFormat.getInstance();
            // Two-digit numbering names the resources e.g. "North C01", "North Wk02" and "North
            // DTZ12".
            nf.setMinimumIntegerDigits(2);

            for (int i = 0; i < en.getNbCategories(); i++) {
                 Category.insert(con, new Category(0, en.getName() + " C" + nf.format(i + 1), en.getId(), null), false);
            }
            for (int i = 0; i < en.getNbWeeks(); i++) {
                Week.insert(con, new Week(0, en.getName() + " Wk" + nf.format(i+1), en.getId(), null), false);
            }
            for (int i = 0; i < en.getNbTimezones(); i++) {
                Timezone.insert(con, new Timezone(0, en.getName() + " DTZ" + nf.format(i+1), en.getId(), (Boolean[]) null), false);
            }

            con.commit();
            con.setAutoCommit(true);
            return en;
        } catch (Exception e) {
            if (!con.getAutoCommit()) {
                con.rollback();
                con.setAutoCommit(true);
            }
            G.reloadEntities(con);
            throw new DinecException(e);
        }
    }

    public void delete(Connection con, LoggedUser loggedUser) throws DinecException, SQLException {

        if (id == 0) {
            throw new DinecException("Entity not defined!");
        }

        ConLogger logger = null;
        try {
            logger = new ConLogger();
            logger.setQuery("SELECT ID FROM W_Entity WHERE ID=" + id, "W_Entity");
            logger.checkBeforeUpdate();

            con.setAutoCommit(false);

            Statement stmt = con.createStatement();
            // Unnamed slots owned by the entity are returned to the common pool, while named users
            // keep their EntityID.
            stmt.executeUpdate("Update Users SET EntityID=NULL WHERE Name IS NULL AND EntityID = " + id);
            stmt.executeUpdate("DELETE FROM W_Entity WHERE ID = " + id);
            stmt.executeUpdate("DELETE FROM W_Entity WHERE ID = " + id);
            // Removes every option of this entity's owner whose name starts with "W_", including
            // the range, migration and keypad options.
            stmt.executeUpdate("DELETE FROM GeneralOption WHERE Owner='" + GeneralOptions.getOwnerEntity(id)
                    + "' AND " + con.getDBMS().substring("Name", 1, 2) + "='W_'");
            // Options keyed by this entity's ID carry a name prefix such as "W_UsersColumns7." for
            // entity 7; they are matched on that prefix.
            String sOptName = "W_UsersColumns" + id + ".";
            String sql = "DELETE FROM GeneralOption WHERE "
                    + con.getDBMS().substring("Name", 1, sOptName.length()) + "='" + sOptName + "'";
            stmt.executeUpdate(sql);

            con.commit();
            con.setAutoCommit(true);

            // The log check runs after the commit, and the reload is done only when it reports a
            // positive count.
            if (logger.checkAfterUpdate(con) > 0) {
                G.reloadEntities(con);
            }
            
            // The logged user is switched to the first entity in the list so that the deleted ID
            // does not stay current.
            if (G.getEntities().size() > 0) {
                loggedUser.setCurEntityId(G.getEntities().get(0).getId());
            }

        } catch (SQLException ex) {
            // A failed statement undoes every step, so the user release and the deletions succeed
            // or fail together.
            con.rollback();
            con.setAutoCommit(true);
            throw new DinecException("Entity_can_not_be_deleted", ex);
        } finally {
            if (logger != null) {
                logger.release();
            }
        }
    }


    public void purge(Connection con) throws DinecException, SQLException, IOException {

        if (id == 0) {
            throw new DinecException("Common users can not be purged!");
        }

        ConLogger logger = null;
        // Reads go through con while all writes go through conUpdate in its own transaction, which
        // is committed only at the end.
        Connection conUpdate = G.getDB6000().getConnection(con.getOperatorName());
        try {
            logger = new ConLogger();
            logger.setQuery("SELECT ID, 'all users and resources' FROM W_Entity WHERE ID=" + id, "W_Entity");
            logger.checkBeforeUpdate();

            conUpdate.setAutoCommit(false);

            // Each user selected for this ID is deleted through conUpdate while the rows are read
            // from con.
            RsUser users = new RsUser(EnumSet.of(RsUser.COLUMN.OperatorID), id, id);
            users.executeQuery(con);
            while (users.next()) {
                users.delete(conUpdate, false);
            }

            Statement stmt = conUpdate.createStatement();
            List<Category> cats = Category.getCategories(con, id);
            // References in Users to the entity's categories are cleared before the categories are
            // deleted, so no user row is left pointing at a removed category.
            stmt.executeUpdate("UPDATE Users SET CategoryNb=NULL WHERE CategoryNb IN (" + SqlFormat.listIds(cats) + ")");
            stmt.executeUpdate("UPDATE Users SET AuxCateg1=NULL WHERE AuxCateg1 IN (" + SqlFormat.listIds(cats) + ")");
            stmt.executeUpdate("UPDATE Users SET AuxCateg2=NULL WHERE AuxCateg2 IN (" + SqlFormat.listIds(cats) + ")");
            stmt.executeUpdate("UPDATE Users SET AuxCateg3=NULL WHERE AuxCateg3 IN (" + SqlFormat.listIds(cats) + ")");
            stmt.executeUpdate("UPDATE Users SET AuxCateg4=NULL WHERE AuxCateg4 IN (" + SqlFormat.listIds(cats) + ")");
            stmt.executeUpdate("UPDATE Users SET AuxCateg5=NULL WHERE AuxCateg5 IN (" + SqlFormat.listIds(cats) + ")");
            stmt.executeUpdate("UPDATE Users SET AuxCateg6=NULL WHERE AuxCateg6 IN (" + SqlFormat.listIds(cats) + ")");
            stmt.executeUpdate("UPDATE Users SET AuxCateg7=NULL WHERE AuxCateg7 IN (" + SqlFormat.listIds(cats) + ")");

            // Door references to the entity's weeks and calendars are cleared or redirected to
            // Week.getWEEK2424Id and Holiday.getSystemCalendarId before the weeks and calendars
            // are deleted.
            stmt.executeUpdate("UPDATE Doors SET OpenedWeekNb=NULL WHERE OpenedWeekNb IN " +
                    "(SELECT ID FROM Weeks WHERE EntityID=" + id + ")");
            stmt.executeUpdate("UPDATE Doors SET ClosedWeekNb=NULL WHERE ClosedWeekNb IN " +
                    "(SELECT ID FROM Weeks WHERE EntityID=" + id + ")");
            stmt.executeUpdate("UPDATE Doors SET PbWeekNb=" + Week.getWEEK2424Id() + " WHERE PbWeekNb IN " +
                    "(SELECT ID FROM Weeks WHERE EntityID=" + id + ")");
            stmt.executeUpdate("UPDATE Doors SET CalendarID=" + Holiday.getSystemCalendarId()
                    + " WHERE CalendarID IN "
                    + "(SELECT ID FROM Calendars WHERE EntityID=" + id + ")");

            stmt.executeUpdate("DELETE FROM Calendars WHERE EntityID = " + id);
            stmt.executeUpdate("DELETE FROM Categories WHERE EntityID = " + id);
            stmt.executeUpdate("DELETE FROM Weeks WHERE EntityID = " + id);
            stmt.executeUpdate("DELETE FROM TimeZones WHERE EntityID = " + id);
            stmt.executeUpdate("DELETE FROM Planning WHERE EntityID = " + id);
            
            stmt.close();

            Label.delete(conUpdate, this);

            // The entity row is kept and its DateFrom reset to now, which getTimeFrom reports
            // after the reload.
            PreparedStatement pstmt = conUpdate.prepareStatement("UPDATE W_Entity SET DateFrom=? WHERE ID=" + id);
            pstmt.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
            pstmt.executeUpdate();
            pstmt.close();

            logger.setQuery("SELECT ID, 'purged' FROM W_Entity WHERE ID=" + id, "W_Entity");
            logger.checkAfterUpdate(conUpdate);

            conUpdate.commit();
            G.reloadEntities(con);

            conUpdate.setAutoCommit(true);
        } catch (SQLException ex) {
            throw new DinecException("Entity_could_not_be_cleared", ex);
        } finally {
            // Auto-commit is still off only when the commit was not reached, so any exception,
            // including a DinecException or an IOException, ends in a rollback; the extra
            // connection is released in every case.
            if (!conUpdate.getAutoCommit()) {
                conUpdate.rollback();
                conUpdate.setAutoCommit(true);
            }
            conUpdate.release();
            if (logger != null) {
                logger.release();
            }
        }
    }

    /**
     * @return the commonUsersVisibility
     */
    public boolean canViewCommonUsers() {
        // Always true, because the field is final and initialised to true.
        return this.commonUsersVisibility;
    }
    
    /**
     * @return the keypad prefix designation
     * @throws SQLException 
     */
    public int getKeypadPrefix(Connection con) throws SQLException {
        // -1 marks the value as not loaded; after the first read the cached value is returned,
        // including 0 for an unset option.
        if (keypadPrefix == -1) {
            keypadPrefix = GeneralOptions.getInt(con, GeneralOptions.getOwnerEntity(id), "W_KeypadPrefix", 0);
        }
        return keypadPrefix;
    }

    public void setKeypadPrefix(Connection con, int keypadPrefix, boolean bLogChange) throws SQLException, ParamException {
        // Prefixes of 0 or less remove the option instead of being checked.
        if (keypadPrefix > 0) {
            // Rejects prefixes that equal or nest with another entity's prefix at one digit: new
            // 45 conflicts with an existing 4 through kp10=4, and new 4 conflicts with an existing
            // 45 because 45/10 is 4.
            int kp10 = keypadPrefix / 10;
            for (Entity en : G.getEntities()) {
                if (en.getId() != id &&
                        (en.getKeypadPrefix(con) == keypadPrefix
                        || kp10 > 0 && en.getKeypadPrefix(con) == kp10
                        || kp10 == 0 && en.getKeypadPrefix(con) / 10 == keypadPrefix)) {
                    throw new ParamException("Risk_of_keypads_codes_conflicts_with", en.getName());
                }
            }
            int prefixLength = String.valueOf(keypadPrefix).length();
            Statement stmt = con.createStatement();
            StringBuilder sb = new StringBuilder("SELECT UserNB FROM Users WHERE ");
            // Users outside this entity are checked, with a NULL EntityID read as 0, whose keypad
            // code is at least the minimum code and whose decimal text starts with the prefix;
            // prefix 45 matches keypad 45123.
            sb.append(con.getDBMS().coalesce("EntityID", "0")).append("<>").append(getId());
            sb.append(" AND Keypad IS NOT NULL");
            sb.append(" AND Keypad>=").append(GeneralOptions.getMinKeypadCode());
            sb.append(" AND ").append(con.getDBMS().substring("CAST(Keypad AS CHAR(10))", 1, prefixLength))
                    .append("=").append(keypadPrefix);
            ResultSet rs = stmt.executeQuery(sb.toString());
            ArrayList<Integer> prefixUsers = null;
            if (rs.next()) {
                prefixUsers = new ArrayList<>();
                do {
                    prefixUsers.add(rs.getInt(1));
                } while (rs.next());
            }
            rs.close();
            stmt.close();
            // Every clashing user number is listed in the exception, and the option is left
            // unchanged.
            if (prefixUsers != null) {
                throw new ParamException("This_prefix_is_used_by_non_entity_users", "",
                        SqlFormat.list(prefixUsers.toArray()), null);
            }
            GeneralOptions.setEntityInt(con, id, "W_KeypadPrefix", keypadPrefix, bLogChange);
        } else {
            if (bLogChange) {
                GeneralOptions.setOption(con, GeneralOptions.getOwnerEntity(id), "W_KeypadPrefix", null);
            } else {
                GeneralOptions.setOptionNoLog(con, GeneralOptions.getOwnerEntity(id), "W_KeypadPrefix", null);
            }
        }
        // The cache is updated only after the option write has succeeded, since each failure above
        // throws first.
        this.keypadPrefix = keypadPrefix;
    }
}
