/*
 * Keeps, for one logged user and one entity, the set of user-list columns to show and the sort
 * order, reading both from that user's options in init and saving them back whenever setCols or
 * setOrder change them. init starts from the Name column alone and resolves the entity through
 * setEntity, which may fall back to entity 0 and run init again for it. setOrder notifies
 * PropertyChangeListeners under PROP_ORDER_BY before it changes the order. getColumns adjusts the
 * stored set each time it is read.
 */
package beans;

import Utils.SqlFormat;

import app.LoggedUser;
import app.RsUser.COLUMN;

import data.G;
import data.GeneralOptions;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Vector;

public class UsersColumns implements Serializable {

    private EnumSet<COLUMN> columns;
    /**
     * The first element decides isViewSpares, which checks the length first because an options
     * value of "," splits into an empty array.
     */
    private COLUMN[] orderBy = {COLUMN.Name};
    private int loggedUserId;
    private int entityId;

    public static final String W_OPTION_COLUMN = "W_UsersColumns";
    public static final String PROP_ORDER_BY = "ORDERBY";
    private PropertyChangeSupport propertySupport;

    public UsersColumns() {
        this.columns = EnumSet.of(COLUMN.Name);
        propertySupport = new PropertyChangeSupport(this);

    }

    public UsersColumns(LoggedUser loggedUser) {
        this();
        init(loggedUser.getId(), loggedUser.getCurEntityId());
    }

    public void init(int loggedUserId, int entityId) {
        this.columns = EnumSet.of(COLUMN.Name);
        // Assigned before setEntity so that setEntityId sees the same id and does not call init
        // again. When setEntity falls back to entity 0, init runs once more for 0, and that
        // init has loaded the columns.
        this.loggedUserId = loggedUserId;
        this.entityId = entityId;
        setEntity(entityId);
        // A differing id means setEntity fell back to entity 0 and the nested init already loaded
        // entity 0's options. If the id is not positive and common users are not allowed,
        // setEntity changes nothing, so loading continues for the id given.
        if (this.entityId != entityId) return;
        // A failed lookup keeps the columns added so far and the previous orderBy.
        try {
            // The key includes the entity id, for example "W_UsersColumns12.cols" for entity 12,
            // stored under the user id as text with comma-separated column names.
            String opCols = GeneralOptions.getOption(String.valueOf(loggedUserId), W_OPTION_COLUMN + entityId + ".cols", null);
            if (opCols != null) {
                for (String col : opCols.split(",")) {
                    columns.add(COLUMN.valueOfFull(col));
                }
            }

            String opOrderBy = GeneralOptions.getOption(String.valueOf(loggedUserId), W_OPTION_COLUMN + entityId + ".orderBy", null);
            if (opOrderBy != null) {
                String[] cols = opOrderBy.split(",");

                COLUMN[] newOrderBy = new COLUMN[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    newOrderBy[i] = COLUMN.valueOfFull(cols[i]);
                }
                // orderBy is replaced only after every name has parsed, so one bad name keeps the
                // old order.
                orderBy = newOrderBy;

            } else
                orderBy = new COLUMN[]{COLUMN.Name};

        } catch (SQLException | IllegalArgumentException e) {
        }
    }

    private void setEntityId(int entityId) {
        if (entityId != this.entityId) init(this.loggedUserId, entityId);
    }

    /**
     * A positive id is kept when that organisation has users or common users are not allowed, and
     * is otherwise mapped to 0. A zero or negative id becomes 0 only when common users are
     * allowed, and is otherwise ignored.
     */
    public void setEntity(int entityId) {
        if (entityId > 0) {
            if (G.getOrg(entityId).getNbUsers() > 0 || !GeneralOptions.isCommonUsersAllowed())
                setEntityId(entityId);
            else setEntityId(0);
        } else if (GeneralOptions.isCommonUsersAllowed())
            setEntityId(0);
    }

    public int getEntityId() {
        return entityId;
    }

    public EnumSet<COLUMN> getColumns() throws SQLException {
        // The field itself is changed, so EntityId stays in the set even after the order moves
        // away from UserNb.
        if (this.isViewSpares()) columns.add(COLUMN.EntityId);
        if (entityId == 0) {
            // These are the fields that are neither disclosable nor shared for entity 0.
            EnumSet<COLUMN> confidentials = EnumSet.complementOf(GeneralOptions.getDisclosableUserFields());
            confidentials.removeAll(GeneralOptions.getSharedUserFields(0));
            this.columns.removeAll(confidentials);
        }
        return columns;
    }

    public COLUMN[] getOrderBy() {
        return orderBy;
    }

    /**
     * Names must match enum constants exactly. The first unknown name returns at once, keeping
     * only the columns parsed before it, with no order check and no save.
     */
    public void setCols(String[] cols) {
        this.columns.clear();
        for (String col : cols) {
            try {
                this.columns.add(COLUMN.valueOf(col));
            } catch (IllegalArgumentException ex) {
                return;
            }
        }

        for (COLUMN c : orderBy) {
            // If any sort column is no longer shown, the whole order goes back to Name, unless
            // that column's string form starts with "Users.".
            if (!columns.contains(c) && !c.toString().startsWith("Users.")) {
                this.orderBy = new COLUMN[]{COLUMN.Name};
                break;
            }
        }

        if (loggedUserId > 0) {
            try {
                GeneralOptions.setOption(null, String.valueOf(this.loggedUserId),
                                         W_OPTION_COLUMN + this.entityId + ".cols", SqlFormat.list(columns)
                );
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * The new order is the chosen column, then the previous first column if it differs, then Name
     * if neither of those is Name or UserNb. From {Name}, choosing UserNb gives {UserNb, Name},
     * and choosing Name next gives {Name, UserNb}.
     */
    public void setOrder(String orderBy) {
        COLUMN newCol;
        try {
            newCol = COLUMN.valueOf(orderBy);
        } catch (IllegalArgumentException ex) {
            return;
        }
        // The old and new values always differ, so every valid call delivers the event to
        // listeners.
        this.propertySupport.firePropertyChange(PROP_ORDER_BY, false, true);
        Vector<COLUMN> newOrderBy = new Vector<COLUMN>();
        newOrderBy.add(newCol);

        if (this.orderBy[0] != newCol)
            newOrderBy.add(this.orderBy[0]);

        boolean bGoodIndex = false;
        for (COLUMN c : newOrderBy)
            if (c == COLUMN.Name || c == COLUMN.UserNb) {
                bGoodIndex = true;
                break;
            }
        if (!bGoodIndex) newOrderBy.add(COLUMN.Name);
        this.orderBy = new COLUMN[newOrderBy.size()];
        newOrderBy.toArray(this.orderBy);

        if (loggedUserId > 0) {
            try {
                GeneralOptions.setOption(null, String.valueOf(this.loggedUserId),
                                         W_OPTION_COLUMN + this.entityId + ".orderBy",
                                         SqlFormat.list(newOrderBy));
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * The list counts as showing spares when it is sorted by UserNb first.
     */
    public boolean isViewSpares() {
        return (this.getOrderBy().length > 0) && (this.getOrderBy()[0] == COLUMN.UserNb);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(listener);
    }

}
