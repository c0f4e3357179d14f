/*
 * Loads and saves a category's weekly programming, where each record ties a category to a week
 * number, an optional calendar and a set of doors. getCategoryProgs reads the CategoryWeeks rows
 * and their CategWeekDoors entries in two queries, then pads the list to eight with unsaved
 * placeholder records. update reads form parameters named after the record's id, stores a
 * placeholder as a new row first, and then writes the week, door and calendar changes, logging
 * each one through ConLogger. It returns whether anything was written, but leaves the object's own
 * fields at their loaded values.
 */
package data;

import Utils.Arrays;
import Utils.Connection;
import Utils.DbID;
import Utils.Parse;
import Utils.SqlFormat;

import app.ConLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CategoryProg implements DbID {
    /**
     * id is the CategoryWeeks row ID, zero or negative for a placeholder not yet stored.
     */
    final int id, categoryId;
    private int weekId, calendarId;
    /**
     * Filled only by getCategoryProgs from CategWeekDoors; update compares the submitted doors
     * against it.
     */
    Vector<Integer> doors;

    public CategoryProg(int categoryId, int id, int weekId, int calendarId) {
        this.categoryId = categoryId;
        this.id = id;
        this.weekId = weekId;
        this.calendarId = calendarId;
        this.doors = new Vector<>();
    }

    @Override
    public int getId() {
        return id;
    }

    void addDoor(int doorId) {
        doors.add(doorId);
    }

    public int[] getDoorIds() {
        return Arrays.toIntArray(doors);
    }

    public int getCalendarId() {
        return calendarId;
    }

    /**
     * Retourne la description actuelle de la programmation d'une catégorie
     * Les enregistrements non définis sont introduits avec un ID négatif ou nul
     *
     * @param categoryId identifiant d'une catégorie
     * @return au moins 8 objets, un pour chaque semaine
     * @throws SQLException
     */
    public static List<CategoryProg> getCategoryProgs(Connection con, int categoryId) throws SQLException {
        final Vector<CategoryProg> progs = new Vector<>();


        Statement stmt = con.createStatementReadOnly();
        StringBuilder sb = new StringBuilder("SELECT ID, WeekNb, CalendarID");
        sb.append(" FROM CategoryWeeks WHERE CategoryNb=").append(categoryId).append(" ORDER BY ID");
        ResultSet rs = stmt.executeQuery(sb.toString());
        while (rs.next()) {
            CategoryProg prog = new CategoryProg(categoryId, rs.getInt(1), rs.getInt(2), rs.getInt(3));
            progs.add(prog);

        }
        rs.close();
        if (progs.size() > 0) {
            // Both queries are ordered by the week row ID, so each door row can be matched by
            // moving forward through progs without restarting.
            rs = stmt.executeQuery("SELECT CategWeekID, DoorID FROM CategWeekDoors WHERE CategWeekID IN (" + SqlFormat.listIds(progs) + ") ORDER BY CategWeekID");
            int i = 0;
            CategoryProg prog = progs.get(i);
            while (rs.next()) {
                int progId = rs.getInt(1);
                if (prog.id != progId)
                    while ((prog = progs.get(i++)).id != progId) ;
                prog.addDoor(rs.getInt(2));
            }
            rs.close();
        }
        stmt.close();
        // Placeholder IDs are the list size at the time of adding: with 3 stored rows the padding
        // gets -3 to -7, and with none it gets 0 to -7.
        while (progs.size() < 8)
            progs.add(new CategoryProg(categoryId, -progs.size(), 0, 0));
        return progs;
    }

    boolean update(Connection con, HttpServletRequest request) throws SQLException {
        // Form fields are named "prog" plus the loaded id, even for a placeholder, so a row
        // inserted below is still read under its old name.
        final String progIdHTML = "prog" + getId();

        int thisId;
        // A placeholder is first stored as a bare row, and thisId takes the generated ID for every
        // later statement.
        if (getId() <= 0) {
            Statement stmt = con.createStatement();
            stmt.executeUpdate("INSERT INTO CategoryWeeks (CategoryNb) VALUES(" + getCategoryId() + ")");
            stmt.close();
            thisId = con.getInsertedID("CategoryWeeks");
        } else
            thisId = getId();

        boolean bModified = false;

        final int weekId = Parse.getInt(request.getParameter(progIdHTML));
        if (weekId != getWeekId()) {
            bModified = true;
            Statement stmt = con.createStatement();
            if (weekId > 0)
                stmt.executeUpdate("UPDATE CategoryWeeks SET WeekNB= " + weekId + " WHERE ID =" + thisId);
            else {
                stmt.executeUpdate("UPDATE CategoryWeeks SET WeekNB=NULL, CalendarID=NULL WHERE ID =" + thisId);
            }
            ConLogger.write(con, "CategoryWeeks", thisId, ConLogger.SQL_UPDATE, "- WeekNb (" + getWeekId() + " -> " + weekId + ")");
            // A week of zero clears the week, the calendar and all door links, and the door and
            // calendar steps below are skipped.
            if (weekId == 0)
                stmt.executeUpdate("DELETE FROM CategWeekDoors WHERE CategWeekID =" + thisId);
            stmt.close();
        }

        if (weekId != 0) {

            final ArrayList<Integer> newDoors = new ArrayList<>();
            // Doors still left in this copy after the loop were not submitted and are deleted.
            final ArrayList<Integer> stockDoors = new ArrayList<>(doors);
            String news[] = request.getParameterValues(progIdHTML + "door");
            if (news != null)
                for (String s : news) {
                    final Integer doorId = Parse.getInt(s);
                    if (doorId > 0)
                        if (!stockDoors.remove(doorId))
                            newDoors.add(doorId);
                }
            if (stockDoors.size() > 0 || newDoors.size() > 0) {
                bModified = true;

                Statement stmt = con.createStatement();

                stmt.executeUpdate("DELETE FROM CategWeekDoors WHERE CategWeekID =" + thisId + " AND DoorID IN(" + SqlFormat.list(stockDoors) + ")");
                for (Integer doorId : stockDoors) {
                    ConLogger.write(con, "CategWeekDoors", thisId, ConLogger.SQL_DELETE, "- DoorID " + doorId.toString());
                }

                // Selecting from Doors inserts only IDs that exist in that table.
                stmt.executeUpdate("INSERT INTO CategWeekDoors (CategWeekID,DoorID)  SELECT " + thisId + ", ID FROM Doors WHERE ID IN (" + SqlFormat.list(newDoors) + ")");
                for (Integer doorId : newDoors) {
                    ConLogger.write(con, "CategWeekDoors", thisId, ConLogger.SQL_INSERT, "- DoorID =" + doorId.toString());
                }
                stmt.close();
            }
            final int calendarId = Parse.getInt(request.getParameter(progIdHTML + "CalendarId"));
            if (calendarId != getCalendarId()) {
                bModified = true;
                Statement stmt = con.createStatement();
                // A calendar ID of zero or less is stored as NULL.
                stmt.executeUpdate("UPDATE CategoryWeeks SET CalendarID= " + ((calendarId > 0) ? calendarId : "NULL") + " WHERE ID =" + thisId);
                ConLogger.write(con,"CategoryWeeks",thisId,ConLogger.SQL_UPDATE,"- CalendarID ("+getCalendarId()+" -> "+calendarId+")");
                stmt.close();
            }
        }
        return bModified;
    }

    public int getWeekId() {
        return weekId;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
