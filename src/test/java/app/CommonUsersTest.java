/*
 * Tests the common-users option: each test runs with the W_CommonUsersAllowed general option
 * inserted and reloaded, and the option is deleted and reloaded afterwards. Users of an entity are
 * migrated to a category that has no entity, one at a time through edituser.jsp or as a selection
 * through editusers.jsp. Every moved user must then be covered by two DataToSend=9 rows in ToSend.
 * The events page of entity 0 must load.
 */
package app;

import static org.junit.Assert.*;

import harness.Browser;
import harness.TestServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * With common users allowed: users of an entity migrated to the system entity, one by one or as a
 * selection, and the events of the system entity.
 */
public class CommonUsersTest {

    @Before
    public void allowCommonUsers() throws Exception {
        TestServer.start();
        TestServer.execute("INSERT INTO GeneralOption (Name, OptData) VALUES ('W_CommonUsersAllowed', '1')");
        // The server is reloaded so that it reads the option just inserted.
        TestServer.reload();
    }

    @After
    public void restore() throws Exception {
        TestServer.execute("DELETE FROM GeneralOption WHERE Name='W_CommonUsersAllowed'");
        TestServer.reload();
    }

    static int createUser(Browser admin, int entity, String name) throws Exception {
        // UserNb 0 asks for a new user; its number is read back from the redirect to
        // listusers.jsp.
        Matcher m = Pattern.compile("listusers.jsp\\?UserNb=(\\d+)").matcher(
                admin.post("edituser.jsp", "UserNb", "0", "update", "1", "entity", String.valueOf(entity), "Name", name).location);
        assertTrue(m.matches());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void migrateToTheSystemEntity() throws Exception {
        TestServer.execute("INSERT INTO Categories (Name, EntityID, Pos) VALUES ('Visitors', NULL, 900)");
        // The highest category ID is taken as the category just inserted without an entity.
        int visitors = TestServer.count("SELECT MAX(ID) FROM Categories");
        // The entity's W_MigrationCatId option points at that category, where migrated users are
        // expected to land.
        int entity = TestServer.createEntity("Migrating", "W_MigrationCatId", String.valueOf(visitors));
        Browser admin = Browser.admin();
        admin.get("listusers.jsp?entityId=" + entity);
        int one = createUser(admin, entity, "Moving One"), a = createUser(admin, entity, "Moving A"), b = createUser(admin, entity, "Moving B");
        // ToSend is emptied so that only the rows queued by the migrations below are counted.
        TestServer.execute("DELETE FROM ToSend");

        // CategoryNb "migrate" should move the user to the visitors category with a NULL EntityID,
        // which COALESCE shows as "-".
        admin.post("edituser.jsp", "UserNb", String.valueOf(one), "update", "1", "entity", String.valueOf(entity), "Name", "Moving One", "CategoryNb", "migrate");
        assertEquals(visitors + " -", TestServer.scalar("SELECT CONCAT_WS(' ', CategoryNb, COALESCE(EntityID, '-')) FROM Users WHERE UserNb=" + one));

        // Each user is removed and then added, which leaves a and b selected.
        admin.post("listusers.jsp", "remove", String.valueOf(a), "add", String.valueOf(a), "remove", String.valueOf(b), "add", String.valueOf(b));
        admin.post("listusers.jsp", "editSelection", "1");
        // The version hidden field of editusers.jsp must be posted back with the update.
        Matcher m = Pattern.compile("name=\"version\" value=\"(\\d+)\"").matcher(admin.get("editusers.jsp").body);
        assertTrue(m.find());
        admin.post("editusers.jsp", "version", m.group(1), "update", "1", "CategoryNb", "migrate");
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM Users WHERE EntityID IS NULL AND CategoryNb=" + visitors + " AND UserNb IN (" + a + "," + b + ")"));
        for (int userNb : new int[]{one, a, b})
            assertEquals("user " + userNb + " is queued", 2, TestServer.count("SELECT COUNT(*) FROM ToSend WHERE DataToSend=9 AND " + userNb + " BETWEEN DataFrom AND DataTo"));
    }

    @Test
    public void eventsOfTheSystemEntity() throws Exception {
        Browser admin = Browser.admin();
        // entityId=0 with an empty dateTo asks for the events of the system entity from 2020 on.
        Browser.Page page = admin.get("listevents.jsp?entityId=0&dateFrom=01/01/2020&dateTo=");
        assertEquals(200, page.status);
        assertTrue(page.body.contains("id='curtime'"));
    }
}
