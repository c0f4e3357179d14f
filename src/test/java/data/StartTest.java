/*
 * Checks what the application does at start-up and at the edges of a session. It covers the
 * database upgrade, which a reload does not repeat; the login through home.jsp and its checkaccess
 * target; and the redirect to the login for pages opened without a session. It also covers the
 * banner's entity, configuration and log-out actions, and the message and error pages. Each test
 * takes its own Browser, so sessions do not leak between tests.
 */
package data;

import static org.junit.Assert.*;

import harness.Browser;
import harness.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the login and the banner's log out.
 */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void startRunsTheUpgradeOnce() throws Exception {
        // The version option with no owner holds the value the upgrade set.
        assertEquals("2.21", TestServer.scalar("SELECT OptData FROM GeneralOption WHERE Name='W_VersionDB' AND Owner IS NULL"));
        // A reload runs the start again; the upgrade must neither add a second option row nor log
        // a second version change.
        TestServer.reload();
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM GeneralOption WHERE Name='W_VersionDB'"));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM Log WHERE TableName='GeneralOption' AND Changed='W_VersionDB ->2.21'"));
    }

    @Test
    public void loginReachesTheCheckaccessTarget() throws Exception {
        Browser b = new Browser();
        // The third argument is the checkaccess target, the page the user tried to reach before
        // logging in.
        Browser.Page page = b.login("admin", "admin", TestServer.CONTEXT + "/message.jsp?message=hello");
        assertEquals(302, page.status);
        assertEquals(TestServer.CONTEXT + "/message.jsp?message=hello", page.location);
        // A target outside the application sends the user to one of the two list pages instead.
        assertTrue("a target outside the application is not followed",
                new Browser().login("admin", "admin", "http://example.com/").location.matches("list(entities|users)\\.jsp"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Browser b = new Browser();
        Browser.Page page = b.login("admin", "wrong");
        assertEquals(200, page.status);
        // A refused login renders home.jsp again with the message element instead of redirecting.
        assertTrue(page.body.contains("id=\"message\""));
        // The session is not logged in, so a protected page sends it to the login with its own
        // address as checkaccess.
        assertEquals(302, b.get("message.jsp?message=x").status);
        assertTrue(b.get("message.jsp?message=x").location.startsWith("home.jsp?checkaccess="));
    }

    @Test
    public void pageWithoutSessionGoesToLogin() throws Exception {
        Browser.Page page = new Browser().get("listdoors.jsp?entityId=1");
        assertEquals(302, page.status);
        // checkaccess carries the full path with the context, URL-encoded, so the login can return
        // there.
        assertEquals("home.jsp?checkaccess=" + java.net.URLEncoder.encode(TestServer.CONTEXT + "/listdoors.jsp?entityId=1", "utf-8"), page.location);
        // The same rule holds for the user pages and the message page.
        for (String target : new String[]{"edituser.jsp?entityId=1", "editusers.jsp?entityId=1", "message.jsp?entityId=1&message=x"}) {
            page = new Browser().get(target);
            assertTrue(target, page.status == 302 && page.location.startsWith("home.jsp?checkaccess="));
        }
    }

    @Test
    public void bannerEntityAndConfigMode() throws Exception {
        int first = TestServer.createEntity("Banner one"), second = TestServer.createEntity("Banner two");
        Browser admin = Browser.admin();
        // config=true switches to configuration mode and lands on the entity list; without the
        // config value the user list is shown.
        assertEquals("listentities.jsp", admin.post("submitBanner", "formBannerAction", "config", "config", "true").location);
        assertEquals("listusers.jsp", admin.post("submitBanner", "formBannerAction", "config").location);
        assertEquals("listdoors.jsp", admin.post("submitBanner", "formBannerAction", "entity", "entity", String.valueOf(second), "page", "listdoors.jsp").location);
        // The chosen entity is saved as the default entity under Owner '1'.
        assertEquals(String.valueOf(second), TestServer.scalar("SELECT OptData FROM GeneralOption WHERE Owner='1' AND Name='W_DefaultEntityId'"));
        // An outside page is replaced by ./home.jsp, but the entity choice is still saved.
        assertEquals("only a page of the application", "./home.jsp",
                admin.post("submitBanner", "formBannerAction", "entity", "entity", String.valueOf(first), "page", "http://elsewhere.example/").location);
        assertEquals(String.valueOf(first), TestServer.scalar("SELECT OptData FROM GeneralOption WHERE Owner='1' AND Name='W_DefaultEntityId'"));
    }

    @Test
    public void logout() throws Exception {
        Browser b = Browser.admin();
        Browser.Page page = b.post("submitBanner", "formBannerAction", "logout");
        assertEquals("./home.jsp", page.location);
        // After logging out, the same cookie no longer opens a protected page.
        assertTrue(b.get("adminlistdoors.jsp").location.startsWith("home.jsp?checkaccess="));
    }

    @Test
    public void messageAndErrorPages() throws Exception {
        int entity = TestServer.createEntity("Messages");
        Browser admin = Browser.admin();
        // The message text is shown with its first letter capitalised.
        assertTrue(admin.get("message.jsp?entityId=" + entity + "&message=operation+not+allowed").body.contains("Operation not allowed"));
        // editentity.jsp is reached in configuration mode.
        admin.post("submitBanner", "formBannerAction", "config", "config", "true");
        Browser.Page page = admin.get("editentity.jsp?id=99999");
        // An unknown entity id ends in status 500, with a page that names the entity and carries
        // the exception details.
        assertEquals(500, page.status);
        assertTrue(page.body.contains("Entity 99999 not found") && page.body.contains("detailsException"));
    }
}
