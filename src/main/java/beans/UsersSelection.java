/*
 * Holds a selection of user numbers, either as an explicit list or, when bAll is set, as every
 * user except a list of exclusions. It turns that into a WHERE clause on the Users table and a
 * cached user count. Each mutator ends with setModified, which bumps version and invalidates the
 * cached count.
 */
package beans;

import Utils.Arrays;
import Utils.Connection;
import Utils.SqlFormat;

import data.G;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

public class UsersSelection implements Serializable {

    boolean bAll = false;
    /**
     * Whenever non-null this is sorted ascending, because setValues sorts it and setAdd and
     * setRemove build it from a TreeSet. contains relies on that order for binarySearch.
     */
    int[] values;
    int version = 0;

    public int[] values() {
        if (values == null) return new int[0];
        return values;
    }

    public Integer[] getValues() {
        throw new UnsupportedOperationException();
    }

    public void setReset(boolean value) {
        bAll = false;
        values = null;
        this.setModified();
    }

    public void setValues(Integer[] values) {
        bAll = false;
        this.values = Arrays.toIntArray(values);
        if (this.values != null) java.util.Arrays.sort(this.values);
        this.setModified();
    }

    TreeSet<Integer> getSet() {
        TreeSet<Integer> set = new TreeSet<Integer>();
        if (values != null) for (int i : values)
            set.add(i);
        return set;
    }

    /**
     * In all-mode the list holds exclusions, so adding a user removes it from the list. With bAll
     * set and values {3,5}, setAdd([5]) leaves {3}, so 5 becomes selected.
     */
    public void setAdd(Integer[] addValues) {
        if (addValues == null) return;
        TreeSet<Integer> set = getSet();
        if (bAll) {
            for (int v : addValues)
                set.remove(v);
        } else {
            for (int v : addValues)
                set.add(v);
        }
        values = Arrays.toIntArray(set);
        this.setModified();
    }

    /**
     * This mirrors setAdd: in all-mode removing a user adds it to the exclusions.
     */
    public void setRemove(Integer[] rmvValues) {
        if (rmvValues == null) return;
        TreeSet<Integer> set = getSet();
        if (bAll) {
            for (int v : rmvValues)
                set.add(v);
        } else {
            for (int v : rmvValues)
                set.remove(v);
        }
        values = Arrays.toIntArray(set);
        this.setModified();
    }

    public boolean contains(int value) {
        // A negative binarySearch result means the value is absent. In all-mode that means it is
        // selected, for example 4 against exclusions {3,5}.
        if (bAll) {
            if (values == null) return true;
            return java.util.Arrays.binarySearch(values, value) < 0;
        } else {
            if (values == null) return false;
            return java.util.Arrays.binarySearch(values, value) >= 0;
        }
    }

    public String checked(int value) {
        if (this.contains(value)) return "checked";
        return "";
    }

    public String selected(int value) {
        if (this.contains(value)) return "selected";
        return "";
    }

    public boolean isAll() {
        return bAll;
    }

    public void setAll(boolean value) {
        bAll = value;
        values = null;
        this.setModified();
    }

    public boolean isUsed() {
        // When neither a list nor all-mode is set, getUserCount returns 0 without querying.
        return (values != null) || bAll;
    }

    public int getVersion() {
        return version;
    }

    public String getWhereClause(int entityId) {
        StringBuilder sb = new StringBuilder();
        sb.append(" WHERE Users.Name IS NOT NULL AND ");
        if (G.isModeCompany())
            sb.append("CompanyID");
        else
            sb.append("EntityID");

        // Entity 0 matches rows whose entity or company column is NULL.
        if (entityId == 0) sb.append(" IS NULL");
        else sb.append("=").append(entityId);

        // An empty list adds no UserNb filter in either mode, so every named user of the entity
        // matches.
        if (this.isAll()) {
            if (this.values().length > 0)
                sb.append(" AND Users.UserNb NOT IN(").append(SqlFormat.list(this.values())).append(')');
        } else {
            if (this.values().length > 0)
                sb.append(" AND Users.UserNb IN(").append(SqlFormat.list(this.values())).append(')');
        }
        return sb.toString();
    }

    public void setModified() {
        version++;
        this.userCountEntityId = -1;
    }

    /**
     * The cached count is valid only for this entity id and the current selection, and -1 means no
     * valid cache.
     */
    int userCountEntityId = -1;
    int userCount;

    public int getUserCount(int entityId) throws SQLException {
        if (!this.isUsed()) return 0;
        if (entityId == userCountEntityId) return userCount;
        Connection con = G.getDB6000().getConnection("W/BeanUsersSelection");
        try {
            // The cache is cleared before querying and set again only after success, so a failing
            // query never leaves a stale count. The connection is released in finally.
            userCountEntityId = -1;
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM Users " + this.getWhereClause(entityId));
            if (rs.next())
                userCount = rs.getInt(1);
            else userCount = 0;
            rs.close();
            stmt.close();
            userCountEntityId = entityId;
            return userCount;
        } finally {
            con.release();
        }
    }

}
