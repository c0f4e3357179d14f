/*
 * Checks two rules behind the users list without going through pages. RsUser's search is run on a
 * connection from the application pool against three users renamed into a fresh entity.
 * UsersSelection's WHERE clause is built from its add, remove and all settings.
 */
package app;

import static org.junit.Assert.*;

import Utils.Connection;
import beans.UsersSelection;
import data.G;
import harness.TestServer;

import java.util.EnumSet;

import org.junit.Test;

/**
 * The rules under the users list: the search of RsUser and the WHERE of a selection.
 */
public class UsersRulesTest {

    @Test
    public void search() throws Exception {
        TestServer.start();
        int entity = TestServer.createEntity("Search");
        TestServer.execute("UPDATE Users SET EntityID=" + entity + ", Name='Alice Martin' WHERE UserNb=701");
        TestServer.execute("UPDATE Users SET EntityID=" + entity + ", Name='Bob Alison' WHERE UserNb=702");
        TestServer.execute("UPDATE Users SET EntityID=" + entity + ", Name='Carla Smith' WHERE UserNb=713");
        // Borrowed from the application pool and released in finally, so a failed assertion does
        // not leave it claimed.
        Connection con = G.getDB6000().getConnection("test");
        try {
            // "70" matches 701 and 702 by number prefix but not 713.
            assertEquals("number prefix", "701 702", found(con, entity, "70"));
            assertEquals("name start or a word of the name, in any case", "701 702", found(con, entity, "ali"));
            assertEquals("713", found(con, entity, "smi"));
            // "lice" lies inside "Alice" but starts neither the name nor a word of it, so nothing
            // is found.
            assertEquals("", found(con, entity, "lice"));
        } finally {
            con.release();
        }
    }

    static String found(Connection con, int entity, String search) throws Exception {
        RsUser users = new RsUser(EnumSet.of(RsUser.COLUMN.Name), entity, entity);
        // Results are ordered by UserNb, so the joined string is the same on every run.
        users.setOrderBy(new RsUser.COLUMN[]{RsUser.COLUMN.UserNb});
        users.setSearch(search);
        users.executeQuery(con);
        StringBuilder sb = new StringBuilder();
        while (users.next()) sb.append(sb.length() > 0 ? " " : "").append(users.getUserNb());
        users.close();
        return sb.toString();
    }

    @Test
    public void selectionWhereClause() {
        UsersSelection selection = new UsersSelection();
        selection.setAdd(new Integer[]{5, 3});
        // Added numbers come out sorted: {5, 3} gives IN(3,5).
        assertEquals(" WHERE Users.Name IS NOT NULL AND EntityID=7 AND Users.UserNb IN(3,5)", selection.getWhereClause(7));
        selection.setRemove(new Integer[]{3});
        // Entity 0 turns into EntityID IS NULL, and the removed 3 drops out of the IN list.
        assertEquals(" WHERE Users.Name IS NOT NULL AND EntityID IS NULL AND Users.UserNb IN(5)", selection.getWhereClause(0));
        selection.setAll(true);
        // With all set and nothing removed, no UserNb condition is added.
        assertEquals(" WHERE Users.Name IS NOT NULL AND EntityID=7", selection.getWhereClause(7));
        selection.setRemove(new Integer[]{9, 4});
        selection.setAdd(new Integer[]{9});
        // 9 was removed and then added again, so only 4 is left in the NOT IN list.
        assertEquals("all but those removed", " WHERE Users.Name IS NOT NULL AND EntityID=7 AND Users.UserNb NOT IN(4)", selection.getWhereClause(7));
        assertTrue(selection.contains(9) && !selection.contains(4));
    }
}
