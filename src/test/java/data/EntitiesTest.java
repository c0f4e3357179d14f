/*
 * Exercises entity administration, the operator's options and login, the events list and custom
 * images through Browser sessions, checking the pages and the tables behind them. One entity with
 * keypad prefix 47 and range 301 to 330 is made for the class. createEditPurgeAndDelete deletes it
 * and makes a new one, so tests that run after it still find an entity. configMode switches an
 * admin session into configuration mode, which the entity edit links need.
 */
package data;

import static org.junit.Assert.*;

import harness.Browser;
import harness.TestServer;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The entities, the options of the operator, the events and the custom images.
 */
public class EntitiesTest {
    static int entity;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        entity = TestServer.createEntity("Entities", "keypadPrefix", "47", "firstUserID", "1", "RangeFrom0", "301", "RangeTo0", "330");
    }

    static Browser configMode() throws Exception {
        Browser admin = Browser.admin();
        // Without this banner post, listentities.jsp shows listusers links and no editentity
        // links.
        admin.post("submitBanner", "formBannerAction", "config", "config", "true");
        return admin;
    }

    @Test
    public void listEntities() throws Exception {
        String page = configMode().get("listentities.jsp").body;
        assertTrue(page.contains("editentity.jsp?id=" + entity) && page.contains("editentity.jsp?id=0"));
        // The entity's range is shown as 301-330.
        assertTrue(page.contains("301-330"));
        page = Browser.admin().get("listentities.jsp").body;
        assertTrue(page.contains("listusers.jsp?entityId=" + entity) && !page.contains("editentity.jsp"));
    }

    @Test
    public void createEditPurgeAndDelete() throws Exception {
        // The entity's GeneralOption rows are owned by 'Entity<id>', quoted here for SQL.
        String owner = "'Entity" + entity + "'";
        // Expected values for the new entity: administrator 1, 100 users, 2 categories.
        assertEquals("Entities 1 100 2", TestServer.scalar("SELECT CONCAT_WS(' ', Name, AdministratorID, nbUsers, nbCategories) FROM W_Entity WHERE ID=" + entity));
        // Form fields are stored as W_ options; ordering by Name makes the joined string fixed.
        assertEquals("W_KeypadPrefix=47 W_RangeFrom0=301 W_RangeTo0=330", TestServer.scalar("SELECT GROUP_CONCAT(CONCAT(Name, '=', OptData) ORDER BY Name SEPARATOR ' ') FROM GeneralOption WHERE Owner=" + owner + " AND Name IN ('W_KeypadPrefix', 'W_RangeFrom0', 'W_RangeTo0')"));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM Categories WHERE EntityID=" + entity));
        Browser admin = configMode();
        assertTrue(admin.get("editentity.jsp?id=" + entity).body.contains("<SELECT name='operator' >"));

        // The update raises nbUsers to 40 and nbCategories to 3, changes the prefix to 48 and
        // extends the range to 340.
        admin.post("editentity.jsp", "id", String.valueOf(entity), "update", "1", "name", "Renamed", "operator", "0", "nbUsers", "40",
                "nbCategories", "3", "nbWeeks", "2", "nbTimezones", "2", "keypadPrefix", "48", "firstUserID", "1", "RangeFrom0", "301", "RangeTo0", "340");
        assertEquals("Renamed 40 3", TestServer.scalar("SELECT CONCAT_WS(' ', Name, nbUsers, nbCategories) FROM W_Entity WHERE ID=" + entity));
        assertEquals("48", TestServer.scalar("SELECT OptData FROM GeneralOption WHERE Owner=" + owner + " AND Name='W_KeypadPrefix'"));
        assertTrue(admin.get("listentities.jsp").body.contains("Renamed"));

        TestServer.execute("UPDATE Users SET Name='Purged', EntityID=" + entity + " WHERE UserNb=301");
        // Purge removes the entity's categories and clears the name of user 301 in its range.
        admin.post("editentity.jsp", "id", String.valueOf(entity), "purge", "1");
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM Categories WHERE EntityID=" + entity));
        assertEquals(0, TestServer.count("SELECT COUNT(Name) FROM Users WHERE UserNb=301"));

        // Delete redirects to the list and removes the W_Entity row and every option of its owner.
        assertEquals("listentities.jsp", admin.post("editentity.jsp", "id", String.valueOf(entity), "delete", "1").location);
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM W_Entity WHERE ID=" + entity));
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM GeneralOption WHERE Owner=" + owner));
        assertFalse(admin.get("listentities.jsp").body.contains("Renamed"));
        // A fresh entity replaces the deleted one, so other tests find a valid entity whatever
        // their order.
        entity = TestServer.createEntity("Entities");
    }

    @Test
    public void language() throws Exception {
        Browser admin = Browser.admin();
        assertTrue(admin.get("optionslist.jsp").body.contains("optionchangelogin.jsp"));
        admin.post("optionslist.jsp", "language", "fr");
        // OperLng reads 1 after choosing fr and 0 after en.
        assertEquals(1, TestServer.count("SELECT OperLng FROM Operators WHERE ID=1"));
        assertTrue(admin.get("optionslist.jsp").body.contains("<option value=\"fr\" selected>"));
        admin.post("optionslist.jsp", "language", "en");
        assertEquals(0, TestServer.count("SELECT OperLng FROM Operators WHERE ID=1"));
    }

    @Test
    public void loginAndPasswordChange() throws Exception {
        // an operator without a password logs in with its user number, then must choose one
        TestServer.execute("INSERT INTO Operators (Name, OperLogin, OperPassword, Rights, UserNb) VALUES ('Newcomer', 'newcomer', NULL, 0, 512)");
        TestServer.execute("INSERT INTO W_Operator (EntityID, OperatorID, Rights) SELECT " + entity + ", ID, 256 FROM Operators WHERE OperLogin='newcomer'");
        Browser b = new Browser();
        // The user number 512 works as the password and leads to the password change page.
        assertEquals("optionchangelogin.jsp", b.login("newcomer", "512").location);
        // An identity that does not match is refused with "not changed".
        assertTrue(b.post("optionchangelogin.jsp", "identity", Browser.identity("newcomer", "secret+++wrong")).body.contains("not changed"));
        b.post("optionchangelogin.jsp", "identity", Browser.identity("rookie", "secret+++"), "login", "rookie");
        // The stored password equals TestServer.password("secret"), and the new login then works
        // with "secret".
        assertEquals(TestServer.password("secret"), TestServer.scalar("SELECT OperPassword FROM Operators WHERE OperLogin='rookie'"));
        assertEquals("listusers.jsp", new Browser().login("rookie", "secret").location);
    }

    @Test
    public void events() throws Exception {
        Browser admin = Browser.admin();
        admin.post("submitBanner", "formBannerAction", "entity", "entity", String.valueOf(entity), "page", "listdoors.jsp");
        // Door 2 is unlinked from the entity and then posted to adminlistdoors.jsp in edit mode;
        // the assertions below expect its events on this entity's list.
        TestServer.execute("DELETE FROM W_Entity_Doors WHERE DoorID=2");
        admin.post("adminlistdoors.jsp", "mode", "edit", "private", "2", "lock_control", "2");
        String door = "16777218";  // GVarID of door 2
        // Three events are dated now and one is dated 2001, before the entity existed.
        TestServer.execute("INSERT INTO Events (EvDateTime, task, EvType, AlType, Field1, Field3, GVarID, Text1, Text2) VALUES "
                + "(NOW(), 1, 160, 0, 0, 516, " + door + ", 'Alice', 'Office'),"
                + "(NOW(), 1, 188, 0, 0, 0, " + door + ", NULL, NULL),"
                + "(NOW(), 1, 129, 0, 0, 1, " + door + ", 'Staff', NULL),"
                + "('2001-01-01', 1, 160, 0, 0, 0, " + door + ", 'Old', 'Office')");
        String page = admin.get("listevents.jsp?entityId=" + entity + "&dateFrom=&dateTo=").body;
        assertTrue(page.contains("Side 0 (Keypad + Badge1)"));
        assertTrue(page.contains("Category Staff neutralised"));
        // The event with NULL texts must not print "null" in a cell.
        assertFalse(page.contains("<td>null"));
        String yesterday = new Utils.DinecDate(Utils.DinecDate.DEFAULT.YESTERDAY).toString();
        // A range ending yesterday leaves out today's events.
        assertFalse(admin.get("listevents.jsp?dateFrom=01/01/2000&dateTo=" + yesterday).body.contains("Staff"));
        Utils.DinecDate first = new Utils.DinecDate(Utils.DinecDate.DEFAULT.LASTWEEKFIRST);
        // LASTWEEKFIRST falls on the first day of the week, LASTWEEKLAST is 6 days later, and
        // NEXTWEEK is 7 days from today.
        assertEquals(first.getFirstDayOfWeek(), first.get(java.util.Calendar.DAY_OF_WEEK));
        assertEquals("last week", 6, first.getDelta(new Utils.DinecDate(Utils.DinecDate.DEFAULT.LASTWEEKLAST)));
        assertEquals(7, new Utils.DinecDate().getDelta(new Utils.DinecDate(Utils.DinecDate.DEFAULT.NEXTWEEK)));
        // Even with a range from 2000, the 2001 event is older than the entity and is not shown.
        assertFalse("nothing before the entity was made", admin.get("listevents.jsp?dateFrom=01/01/2000&dateTo=").body.contains("<td>Old"));
        assertTrue(page.contains("scripts/servertime.js"));
    }

    @Test
    public void customImages() throws Exception {
        // A small GIF is written into APP_DIRECTORY under two image names.
        byte[] custom = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};
        Files.write(TestServer.APP_DIRECTORY.toPath().resolve("print.gif"), custom);
        Files.write(TestServer.APP_DIRECTORY.toPath().resolve("D_NORMAL.gif"), custom);
        Browser b = new Browser();
        assertTrue(Arrays.equals(custom, b.get("images/print.gif").bytes));
        // print.gif is served from the custom file, while the door image keeps the built-in one.
        assertFalse("the door images are the built-in ones", Arrays.equals(custom, b.get("images/D_NORMAL.gif").bytes));
        // Images that were not replaced are still served.
        assertEquals(200, b.get("images/edit.gif").status);
    }
}
