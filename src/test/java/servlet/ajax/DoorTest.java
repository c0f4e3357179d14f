/*
 * Exercises the door pages and the door servlet against one entity created once for the class,
 * checking both the HTTP answers and the messages that reach Dbm6000Stub. assignDoors makes door 1
 * private with lock control and door 2 common; the pages show them as 101 and 102. Status answers
 * are lines of the form S;serial;image;flag, each ended by a carriage return. All tests share the
 * entity and stub, so each command test clears the stub before posting and then waits for the
 * expected message.
 */
package servlet.ajax;

import static org.junit.Assert.*;

import harness.Browser;
import harness.Dbm6000Stub;
import harness.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The doors of an entity, their status, their commands, their assignment and the badge read at an
 * IP door, through the DBM-6000 stand-in.
 */
public class DoorTest {
    static int entity;
    static Dbm6000Stub stub;

    @BeforeClass
    public static void assignDoors() throws Exception {
        TestServer.start();
        stub = TestServer.stub;
        entity = TestServer.createEntity("Doors");
        Browser admin = admin();
        // A 302 redirect means the door assignment form was accepted.
        assertEquals(302, admin.post("adminlistdoors.jsp", "mode", "edit", "private", "1", "lock_control", "1", "common", "2").status);
    }

    /** The administrator, logged in again to hold the rights on the new entity */
    static Browser admin() throws Exception {
        Browser admin = Browser.admin();
        // The banner post with the new entity's id is what gives this session the rights on it.
        admin.post("submitBanner", "formBannerAction", "entity", "entity", String.valueOf(entity), "page", "listdoors.jsp");
        return admin;
    }

    @Test
    public void assignment() throws Exception {
        // Each row renders as "DoorID PrivateFlag LockControlFlag". The appended ";" lets the
        // expected string end like every row: "1 1 1;2 0 0;".
        assertEquals("1 1 1;2 0 0;", TestServer.scalar("SELECT GROUP_CONCAT(CONCAT_WS(' ', DoorID, PrivateFlag, LockControlFlag) ORDER BY DoorID SEPARATOR ';') FROM W_Entity_Doors WHERE EntityID=" + entity) + ";");
        // a category of the entity uses the common door; it loses it when the door leaves the entity
        int category = TestServer.count("SELECT MIN(ID) FROM Categories WHERE EntityID=" + entity);
        TestServer.execute("INSERT INTO CategoryWeeks (CategoryNb, WeekNb) VALUES (" + category + ", 1)");
        // Links the newest CategoryWeeks row, the one just inserted, to door 2.
        TestServer.execute("INSERT INTO CategWeekDoors (CategWeekID, DoorID) SELECT MAX(ID), 2 FROM CategoryWeeks");
        Browser admin = admin();
        // Posting without common takes door 2 out of the entity. The later post puts it back,
        // since the other tests expect both doors.
        admin.post("adminlistdoors.jsp", "mode", "edit", "private", "1", "lock_control", "1");
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM CategWeekDoors JOIN CategoryWeeks ON CategWeekID=CategoryWeeks.ID WHERE CategoryNb=" + category));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM W_Entity_Doors WHERE EntityID=" + entity));
        admin.post("adminlistdoors.jsp", "mode", "edit", "private", "1", "lock_control", "1", "common", "2");
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM W_Entity_Doors WHERE EntityID=" + entity));
    }

    @Test
    public void listAndStatus() throws Exception {
        Browser admin = admin();
        Browser.Page page = admin.get("listdoors.jsp?entityId=" + entity);
        assertTrue(page.body.contains("id='priv101'") && page.body.contains("id='comm102'"));
        assertTrue(page.body.contains("scripts/door.js"));
        // Both doors report the normal image while no command has been sent.
        assertEquals("S;101;images/D_NORMAL.gif;0\rS;102;images/D_NORMAL.gif;0\r", admin.get("door?entity=" + entity).body);
    }

    @Test
    public void unlockAndRelock() throws Exception {
        Browser admin = admin();
        stub.clear();
        // The unlock answer already shows the unlocked image; the stub must then receive DOOR_CTRL
        // with 5 and the operator's name.
        assertEquals("S;101;images/D_ULPC.gif;0\r", admin.post("door", "sn", "101", "unlock", "1").body);
        assertTrue(stub.waitFor("DOOR_CTRL 101 5 Administrator"));
        assertEquals("S;101;images/D_ULPC.gif;0\r", admin.get("door?sn=101").body);
        assertEquals("S;101;images/D_NORMAL.gif;0\r", admin.post("door", "sn", "101", "relock", "1").body);
        // Relock returns the door to the normal image and sends DOOR_CTRL with 6.
        assertTrue(stub.waitFor("DOOR_CTRL 101 6"));
        // a common door without lock control is not unlocked
        assertRefused(admin, "102", "unlock", 202, "java.lang.Exception: Invalid command");
    }

    /** The command gets this answer and does not reach the DBM-6000 */
    static void assertRefused(Browser b, String sn, String command, int status, String body) throws Exception {
        stub.clear();
        Browser.Page page = b.post("door", "sn", sn, command, "1");
        assertEquals(status, page.status);
        assertEquals(body, page.body);
        // A false result shows that no DOOR_CTRL message reached the stub after the clear.
        assertFalse(stub.waitFor("DOOR_CTRL"));
    }

    @Test
    public void open() throws Exception {
        stub.clear();
        assertEquals("S;102;images/D_OP.gif;0\r", admin().post("door", "sn", "102", "open", "1").body);
        assertTrue(stub.waitFor("DOOR_CTRL 102 2"));
    }

    @Test
    public void operatorWithoutUnlockRight() throws Exception {
        // With rights mask 256, the page hides the button span, and an open command gets an empty
        // 200 answer with nothing sent.
        Browser viewer = TestServer.operator("viewer", entity, 256);
        assertTrue(viewer.get("listdoors.jsp?entityId=" + entity).body.contains("span#buttons{display: none;}"));
        assertRefused(viewer, "101", "open", 200, "");
    }

    @Test
    public void badgeReadAtAnIpDoor() throws Exception {
        Browser admin = admin();
        assertTrue(admin.get("cardreader.jsp").body.contains("<option value=\"101\">Entrance"));
        // The stub is given a badge line before the card poll, so the answer carries door serial
        // 101 and badge 4567.
        stub.type("badge 4567 1");
        assertEquals("C;101;4567;2\r", admin.post("door", "sn", "101", "card", "1").body);
        // The card poll makes the application send BADGE_PROBE to the stub.
        assertTrue(stub.waitFor("BADGE_PROBE"));
        // the badge was read at door 1, not at door 2
        assertEquals("", admin.post("door", "sn", "102", "card", "1").body);
    }
}
