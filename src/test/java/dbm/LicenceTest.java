/*
 * Checks that licence figures reported by a scripted controller process limit how many entities G
 * loads. The figures are read over UDP at start by default, or over the web service when VersionDB
 * is 51 and WebService is set. The class ensures at least two entities so that a licence of one
 * has a visible effect. After each test it restores the options and the default process, then
 * reloads the application.
 */
package dbm;

import static org.junit.Assert.*;

import data.G;
import harness.TestServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence figures of the DBM-6000 (its stand-in here) cap the entities at the start, over
 * UDP, or over the web service from VersionDB 51.
 */
public class LicenceTest {

    @BeforeClass
    public static void twoEntities() throws Exception {
        TestServer.start();
        // The name gets a varying suffix, so repeated entities differ.
        while (TestServer.count("SELECT COUNT(*) FROM W_Entity") < 2)
            TestServer.createEntity("Licence" + System.nanoTime() % 1000);
    }

    @After
    public void restore() throws Exception {
        TestServer.execute("UPDATE GeneralOption SET OptData='45' WHERE Name='VersionDB'");
        TestServer.execute("DELETE FROM GeneralOption WHERE Name IN ('WebService', 'WebServicePwd')");
        TestServer.execute("UPDATE GeneralOption SET OptData='127.0.0.1' WHERE Name='ServerIP'");
        TestServer.stub.start();
        // Restarting with default figures and reloading means the next test starts from the UDP
        // path.
        TestServer.reload();
    }

    @Test
    public void entitiesBeyondTheLicenceAreBlocked() throws Exception {
        TestServer.stub.start("--entities", "1");
        TestServer.reload();
        // A GET_VERSION line in the process output shows the application asked for the figures.
        assertTrue(TestServer.stub.waitFor("GET_VERSION"));
        // Two or more entities exist, but only one is loaded.
        assertEquals(1, G.getEntities().size());
        assertEquals("DBM6000 V2.30", Server6000.getDbmName());
    }

    @Test
    public void figuresFromTheWebService() throws Exception {
        Utils.TEA tea = new Utils.TEA();
        tea.setLittleEndian(true);
        tea.init(new int[]{0, 0, 0, 0}, 3);
        TestServer.execute("UPDATE GeneralOption SET OptData='51' WHERE Name='VersionDB'");
        // a host name, as the default is
        TestServer.execute("UPDATE GeneralOption SET OptData='localhost' WHERE Name='ServerIP'");
        // The password is stored as the hex of its TEA encryption under tea's settings.
        TestServer.execute("INSERT INTO GeneralOption (Name, OptData) VALUES ('WebService', '1'), ('WebServicePwd', '" + Utils.TEA.bbToHex(tea.encrypt("secret")) + "')");
        TestServer.stub.start("--entities", "1", "--users", "500", "--version", "3.1");
        TestServer.reload();
        assertTrue(TestServer.stub.waitFor("WS GET /ws/system"));
        // The web service name has no space, unlike the UDP name checked in the other test.
        assertEquals("DBM6000V3.1", Server6000.getDbmName());
        assertEquals(500, Server6000.getNbUsers());
        assertEquals(1, G.getEntities().size());
    }
}
