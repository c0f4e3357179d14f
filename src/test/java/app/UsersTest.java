/*
 * Drives the user pages (listusers, edituser, editusers, editphoto, editlabels) and the getphoto
 * and getuserinfo addresses through an admin Browser. The effects are checked in Users, Labels and
 * the ToSend queue. One entity with user range 201 to 230 is made once for the class. Before each
 * test the admin logs in again, opens that entity's list and empties ToSend, so queue counts start
 * at zero. createUser reads the new number from the redirect, user() reads columns joined by
 * spaces, and select() builds a selection and returns the version that editusers.jsp needs.
 */
package app;

import static org.junit.Assert.*;

import harness.Browser;
import harness.TestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The users of an entity with a fixed range 201 to 230, from listusers.jsp.
 */
public class UsersTest {
    static int entity, category;
    Browser admin;

    @BeforeClass
    public static void entityWithRange() throws Exception {
        TestServer.start();
        // 30 users, numbered from 201 to 230 by RangeFrom0 and RangeTo0.
        entity = TestServer.createEntity("Users", "nbUsers", "30", "firstUserID", "1", "RangeFrom0", "201", "RangeTo0", "230");
        // The lowest category ID of the entity serves as a category to assign.
        category = TestServer.count("SELECT MIN(ID) FROM Categories WHERE EntityID=" + entity);
    }

    @Before
    public void login() throws Exception {
        admin = Browser.admin();
        // Each test opens the list of this entity with reset=true, so later posts act on it.
        admin.get("listusers.jsp?entityId=" + entity + "&reset=true");
        TestServer.execute("DELETE FROM ToSend");
    }

    /** Creates a user through edituser.jsp and returns its number */
    int createUser(String name) throws Exception {
        Browser.Page page = admin.post("edituser.jsp", "UserNb", "0", "update", "1", "entity", String.valueOf(entity), "Name", name);
        Matcher m = Pattern.compile("listusers.jsp\\?UserNb=(\\d+)").matcher(page.location);
        assertTrue(page.body, m.matches());
        return Integer.parseInt(m.group(1));
    }

    static String user(int userNb, String columns) throws Exception {
        // CONCAT_WS skips NULL columns, so an empty column is absent from the result instead of
        // shown; Bulk B's NULL Free5 below gives "Bulk B <category>".
        return TestServer.scalar("SELECT CONCAT_WS(' ', " + columns + ") FROM Users WHERE UserNb=" + userNb);
    }

    @Test
    public void createSaveAndDelete() throws Exception {
        assertTrue(admin.get("edituser.jsp?new").body.contains("name=\"Name\""));
        int userNb = createUser("Alice Martin");
        // A new user takes a number inside the entity's range.
        assertTrue("the first spare user of the range", userNb >= 201 && userNb <= 230);
        assertEquals("Alice Martin " + entity, user(userNb, "Name, EntityID"));
        // The stub is cleared so that waitFor only sees what the save sends.
        TestServer.stub.clear();
        Browser.Page page = admin.post("edituser.jsp", "UserNb", String.valueOf(userNb), "update", "1", "entity", String.valueOf(entity),
                "Name", "Alice Dupont", "Badge1", "778899", "CategoryNb", String.valueOf(category),
                "ValidFrom", "01/02/2027", "ValidFromHH", "08", "ValidFrommm", "30", "ValidTo", "31/12/2027", "ValidToHH", "18", "ValidTomm", "00");
        assertEquals("listusers.jsp?UserNb=" + userNb, page.location);
        // Dates posted as dd/MM/yyyy with separate hour and minute fields come back as DATETIME
        // values, with ValidAlways 0.
        assertEquals("Alice Dupont 778899 " + category + " 0 2027-02-01 08:30:00 2027-12-31 18:00:00",
                user(userNb, "Name, Badge1, CategoryNb, ValidAlways, ValidFrom, ValidTo"));
        assertTrue("the new name reaches the DBM-6000", TestServer.stub.waitFor("LOAD_USER " + userNb));
        // the user, and its name for the biometric doors
        assertEquals("9,26", TestServer.scalar("SELECT GROUP_CONCAT(DISTINCT DataToSend ORDER BY DataToSend) FROM ToSend WHERE DataFrom=" + userNb));
        assertTrue(admin.get("listusers.jsp?UserNb=" + userNb).body.contains("Alice Dupont"));
        // the badge of another user is refused
        int other = createUser("Bob Other");
        page = admin.post("edituser.jsp", "UserNb", String.valueOf(other), "update", "1", "entity", String.valueOf(entity), "Name", "Bob Other", "Badge1", "778899");
        // A duplicate badge gives status 500 with a message naming its owner, and the other user's
        // Badge1 stays NULL.
        assertEquals(500, page.status);
        assertTrue(page.body.contains("The code 778899 is already used by Alice Dupont (user " + userNb + ")"));
        assertEquals(0, TestServer.count("SELECT COUNT(Badge1) FROM Users WHERE UserNb=" + other));
        // nothing is written without the enrolment right
        Browser viewer = TestServer.operator("viewer", entity, 256);
        int users = TestServer.count("SELECT COUNT(Name) FROM Users");
        // The write is tried by GET from the viewer; the count of named users must not change.
        viewer.get("edituser.jsp?entityId=" + entity + "&UserNb=0&update=1&entity=" + entity);
        assertEquals(users, TestServer.count("SELECT COUNT(Name) FROM Users"));
        // delete
        admin.post("edituser.jsp", "UserNb", String.valueOf(userNb), "delete", "1");
        // Name and Badge1 are both checked as NULL, which holds whether the row is emptied or
        // removed.
        assertEquals(0, TestServer.count("SELECT COUNT(Name) + COUNT(Badge1) FROM Users WHERE UserNb=" + userNb));
    }

    @Test
    public void lastUserOfTheRange() throws Exception {
        // 230, the last number of the range, still opens.
        assertEquals(200, admin.get("edituser.jsp?UserNb=230").status);
    }

    @Test
    public void listWithSearchAndPaging() throws Exception {
        // The 25 users 203 to 227 sort by name before "Zoe Searched", and the test expects them to
        // push 228 off the first page.
        TestServer.execute("UPDATE Users SET Name=CONCAT('Paged ', UserNb), EntityID=" + entity + " WHERE UserNb BETWEEN 203 AND 227");
        TestServer.execute("UPDATE Users SET Name='Zoe Searched' WHERE UserNb=228");
        TestServer.execute("UPDATE Users SET EntityID=" + entity + " WHERE UserNb=228");
        Browser.Page page = admin.get("listusers.jsp?order=Name");
        assertTrue(page.body.contains("Paged 203") && !page.body.contains("Zoe Searched"));
        page = admin.get("listusers.jsp?nav=next");
        assertTrue(page.body.contains("Zoe Searched") && page.body.contains("value=\"prev\""));
        assertTrue(admin.get("listusers.jsp?search=zoe").body.contains("Zoe Searched"));
        assertFalse(admin.get("listusers.jsp?search=zoe").body.contains("Paged 203"));
        // An empty search with a UserNb opens the page on which that user falls.
        assertTrue("the page of the user asked for", admin.get("listusers.jsp?search=&UserNb=228").body.contains("Zoe Searched"));
        // The names and entities of 203 to 228 are set back to NULL for the other tests of the
        // class.
        TestServer.execute("UPDATE Users SET Name=NULL, EntityID=NULL WHERE UserNb BETWEEN 203 AND 228");
    }

    /** Selects these users on listusers.jsp and opens editusers.jsp; returns the selection version */
    String select(int... userNbs) throws Exception {
        // Each user takes four strings; users 5 and 7 give remove,5,add,5,remove,7,add,7.
        String[] params = new String[userNbs.length * 4];
        for (int i = 0; i < userNbs.length; i++) {
            params[4 * i] = "remove";
            params[4 * i + 1] = String.valueOf(userNbs[i]);
            params[4 * i + 2] = "add";
            params[4 * i + 3] = String.valueOf(userNbs[i]);
        }
        admin.post("listusers.jsp", params);
        // editSelection must redirect to editusers.jsp before the version can be read.
        assertEquals("editusers.jsp", admin.post("listusers.jsp", "editSelection", "1").location);
        Matcher m = Pattern.compile("name=\"version\" value=\"(\\d+)\"").matcher(admin.get("editusers.jsp").body);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void bulkEditAndDelete() throws Exception {
        int a = createUser("Bulk A"), b = createUser("Bulk B");
        // Free5 is set on a only, to show that the bulk edit leaves columns it was not sent
        // unchanged.
        TestServer.execute("UPDATE Users SET Free5='keep' WHERE UserNb=" + a);
        String version = select(a, b);
        Browser.Page page = admin.post("editusers.jsp", "version", version, "update", "1", "CategoryNb", String.valueOf(category));
        assertEquals(200, page.status);
        assertEquals("Bulk A " + category + " keep", user(a, "Name, CategoryNb, Free5"));
        assertEquals("Bulk B " + category, user(b, "Name, CategoryNb"));
        // Emptied again so that only the rows queued by the delete are counted.
        TestServer.execute("DELETE FROM ToSend");
        admin.post("editusers.jsp", "version", version, "delete", "1");
        assertEquals(0, TestServer.count("SELECT COUNT(Name) FROM Users WHERE UserNb IN (" + a + "," + b + ")"));
        for (int userNb : new int[]{a, b})
            assertEquals("each deleted user is queued", 2, TestServer.count("SELECT COUNT(*) FROM ToSend WHERE DataToSend=9 AND " + userNb + " BETWEEN DataFrom AND DataTo"));
    }

    @Test
    public void photo() throws Exception {
        int userNb = createUser("Photo User");
        assertTrue(admin.get("editphoto.jsp?UserNb=" + userNb).body.contains("name=\"file" + userNb + "\""));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 60 by 80 PNG is uploaded.
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        Browser.Page page = admin.postFile("getphoto", "file" + userNb, png.toByteArray());
        assertTrue(page.body.contains("opener.location.reload()"));
        byte[] photo = admin.get("getphoto?UserNb=" + userNb).bytes;
        // The stored photo is returned as JPEG, whose data starts with 0xFF 0xD8, so the PNG was
        // converted.
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals("a JPEG", (byte) 0xD8, photo[1]);
        // The delete is sent as a form field named delete followed by the user number.
        admin.postFile("getphoto", null, null, "delete" + userNb, "Delete");
        assertEquals(0, TestServer.count("SELECT COUNT(PhotoFile) FROM Users WHERE UserNb=" + userNb));
        // without the enrolment right
        Browser looker = TestServer.operator("looker", entity, 256);
        looker.get("listusers.jsp?entityId=" + entity);
        // Without the enrolment right, the upload redirects to the "operation not allowed"
        // message.
        assertEquals("message.jsp?message=operation+not+allowed", looker.postFile("getphoto", "file" + userNb, png.toByteArray()).location);
    }

    @Test
    public void userInfo() throws Exception {
        int a = createUser("Info A"), b = createUser("Info B");
        TestServer.execute("UPDATE Users SET Badge1='5566', Keypad=4321 WHERE UserNb=" + a);
        assertEquals("5566", admin.get("getuserinfo?usernb=" + a + "&col=Badge1").body);
        assertEquals("4321", admin.get("getuserinfo?usernb=" + a + "&col=Keypad").body);
        Browser.Page page = admin.get("getuserinfo?usernb=" + b + "&badge=5566");
        assertEquals("The code 5566 is already used by Info A (user " + a + ").", page.body);
        // A badge that nobody uses gives status 204 with no body.
        assertEquals(204, admin.get("getuserinfo?usernb=" + b + "&badge=9999").status);
    }

    @Test
    public void labels() throws Exception {
        // The entity's labels start at firstUserLabelID, so label number 2 is stored at ID first +
        // 1.
        int first = TestServer.count("SELECT firstUserLabelID FROM W_Entity WHERE ID=" + entity);
        admin.post("editlabels.jsp", "number", "2", "name", "Department", "mandatory", "true", "auxdata", "Sales", "auxdata", "R&D");
        // mandatory=true is stored as 1, and the two auxdata values are joined with '|'.
        assertEquals("Department 1 Sales|R&D", TestServer.scalar("SELECT CONCAT_WS(' ', Label, Mandatory, AuxData) FROM Labels WHERE ID=" + (first + 1)));
        admin.post("editlabels.jsp", "number", "2", "name", "Service");
        // Without mandatory or auxdata the label goes back to 0 and NULL; CONCAT_WS drops the
        // NULL.
        assertEquals("Service 0", TestServer.scalar("SELECT CONCAT_WS(' ', Label, Mandatory, AuxData) FROM Labels WHERE ID=" + (first + 1)));
        assertTrue(admin.get("editlabels.jsp").body.contains("Service"));
        admin.post("editlabels.jsp", "number", "2", "delete", "1");
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM Labels WHERE ID=" + (first + 1)));
    }
}
