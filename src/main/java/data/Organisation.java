/*
 * Declares what an organisation must provide: its ID and name, user counts, user ID ranges, the
 * first free user ID, and the base ID of its labels.
 */
package data;

import Utils.Connection;

import java.sql.SQLException;

public abstract class Organisation {
    public abstract int getId();
    public abstract String getName();
    public abstract int getNbUsers();
    public abstract int getFirstFreeUserId(Connection con) throws SQLException;
    public abstract int getFirstUserLabelID();
    public abstract int getNbUsedUsers(Connection con,boolean activeOnly) throws SQLException;
    public abstract boolean isUserInRange(int userId);
    public abstract boolean isRange();
}
