/*
 * Builds the shared test environment once per JVM. It recreates the test database from the SQL
 * script, starts Dbm6000Stub and writes its UDP and HTTP ports into GeneralOption, then rewrites
 * the application's context.xml to use the test database and an application directory. Last, it
 * deploys src/main/webapp in an embedded Tomcat on a free loopback port. The static tomcat,
 * context and stub fields are shared by every test class, so start must run before url, reload or
 * stub are used. The other helpers open a new root connection for each call, and drive the
 * application through Browser to create entities and logged-in operators.
 */
package harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;

/**
 * Test harness: a fresh DBM6000 test database made from src/main/sql/dbm6000.sql, and the web
 * application in an embedded Tomcat 9 on a loopback port, with the DBM-6000 stand-in, once per test
 * run.
 * Setting: -Ddbm6000.test.server (default jdbc:mariadb://127.0.0.1:3306/).
 */
public class TestServer {
    /**
     * Server URL with no database name, so createDatabase can connect before dbm6000_test exists;
     * URL appends the database to it.
     */
    public static final String SERVER = System.getProperty("dbm6000.test.server", "jdbc:mariadb://127.0.0.1:3306/");
    public static final String DATABASE = "dbm6000_test";
    public static final String URL = SERVER + DATABASE + "?useMysqlMetadata=true";
    public static final String CONTEXT = "/DinAccessWeb";
    /** The images of the application directory */
    public static final File APP_DIRECTORY = new File("target/appdir/images");

    static Tomcat tomcat;
    static Context context;
    public static Dbm6000Stub stub;

    public static synchronized void start() throws Exception {
        // Later calls from other test classes return at once, and synchronized keeps two
        // concurrent callers from building everything twice.
        if (tomcat != null) return;
        createDatabase();
        stub = new Dbm6000Stub();
        stub.start();
        // The ports are only known once the stub has started, and they are written before the web
        // application is deployed.
        execute("UPDATE GeneralOption SET OptData='" + stub.udpPort + "' WHERE Name='CmdUDP_Port'");
        execute("INSERT INTO GeneralOption (Name, OptData) VALUES ('WebServicePort', '" + stub.httpPort + "')");

        // the application's own context.xml, pointed at the test database
        String contextXml = new String(Files.readAllBytes(new File("src/main/webapp/META-INF/context.xml").toPath()), StandardCharsets.UTF_8);
        File testContextXml = new File("target/test-context.xml");
        // and the application directory whose images replace the built-in ones
        APP_DIRECTORY.mkdirs();
        // Only the first url="..." attribute is replaced. The Environment entry gets the parent of
        // APP_DIRECTORY, that is target/appdir, not the images folder itself.
        contextXml = contextXml.replaceFirst("url=\"[^\"]*\"", "url=\"" + URL + "\"").replace("</Context>",
                "<Environment name=\"appDirectory\" value=\"" + APP_DIRECTORY.getParentFile().getAbsolutePath() + "\" type=\"java.lang.String\"/></Context>");
        Files.write(testContextXml.toPath(), contextXml.getBytes(StandardCharsets.UTF_8));

        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        Connector connector = new Connector();
        // Port 0 lets the operating system pick a free port; url() reads the real one through
        // getLocalPort after start.
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        // Without naming enabled, the Environment entry and the context's resources would not be
        // bound in JNDI.
        tomcat.enableNaming();
        context = tomcat.addWebapp(CONTEXT, new File("src/main/webapp").getAbsolutePath());
        // Tomcat reads the rewritten copy instead of the application's own context.xml.
        context.setConfigFile(testContextXml.toURI().toURL());
        // the application's classes come from the test class path
        WebappLoader loader = new WebappLoader();
        // Parent-first delegation means the application's classes come from the test class path,
        // as the same loaded classes the tests use.
        loader.setDelegate(true);
        context.setLoader(loader);
        context.setParentClassLoader(TestServer.class.getClassLoader());
        tomcat.start();
    }

    static void createDatabase() throws Exception {
        // Connects without a database as root with an empty password, because the test database is
        // dropped here.
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + DATABASE);
            stmt.execute("CREATE DATABASE " + DATABASE);
        }
        String sql = new String(Files.readAllBytes(new File("src/main/sql/dbm6000.sql").toPath()), StandardCharsets.UTF_8);
        try (Connection con = db(); Statement stmt = con.createStatement()) {
            // Comment lines are blanked first. The script is then split wherever a semicolon is
            // followed by whitespace ending in a newline, and blank pieces are skipped.
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
                if (!statement.trim().isEmpty()) stmt.execute(statement);
            }
        }
    }

    /** Restarts the web application, as Tomcat does on a redeployment. */
    public static void reload() {
        context.reload();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + CONTEXT + "/" + path;
    }

    public static Connection db() throws SQLException {
        return DriverManager.getConnection(URL, "root", "");
    }

    /** Creates an entity through editentity.jsp, administered by the seeded administrator, and returns its id */
    public static int createEntity(String name, String... params) throws Exception {
        Browser admin = Browser.admin();
        // The banner post comes first; editentity.jsp?id=0 is then fetched only to read the
        // firstUserLabelID value it offers.
        admin.post("submitBanner", "formBannerAction", "config", "config", "true");
        Matcher m = Pattern.compile("name=\"firstUserLabelID\" value='(\\d+)'").matcher(admin.get("editentity.jsp?id=0").body);
        // The result of find is not checked, so if the field is absent, group(1) throws
        // IllegalStateException.
        m.find();
        String[] form = {"id", "0", "name", name, "operator", "1", "nbUsers", "100", "nbCategories", "2", "nbWeeks", "2", "nbTimezones", "2", "firstUserLabelID", m.group(1)};
        // Extra params are appended after the defaults as name-value pairs; for example,
        // createEntity("X", "nbUsers", "5") adds a second nbUsers field.
        String[] all = Arrays.copyOf(form, form.length + params.length);
        System.arraycopy(params, 0, all, form.length, params.length);
        Browser.Page page = admin.post("editentity.jsp", all);
        // Only a 302 redirect counts as a saved entity; any other status fails with the page body
        // as the message.
        if (page.status != 302) throw new IllegalStateException(page.body);
        // MAX(ID) picks the newest entity when several share the name.
        return count("SELECT MAX(ID) FROM W_Entity WHERE Name='" + name + "'");
    }

    /** An operator password as app.Password stores it */
    public static String password(String password) {
        // TEA runs in little-endian mode with this fixed key, and the ciphertext is hex-encoded,
        // so the stored value can be compared with what the application writes.
        Utils.TEA tea = new Utils.TEA();
        tea.setLittleEndian(true);
        tea.init(new int[]{0x01234567, 0x89ABCDEF, 0xFEDCBA98, 0x76543210}, 3);
        // getBytes without an argument uses the platform default charset.
        return Utils.TEA.bbToHex(tea.encrypt(password.getBytes()));
    }

    /** An operator with these rights (RIGHT masks) on an entity, logged in */
    public static Browser operator(String login, int entity, int rights) throws Exception {
        // The login is also the display name and the password. Global Rights stay 0; the
        // per-entity mask goes into W_Operator for the one entity.
        execute("INSERT INTO Operators (Name, OperLogin, OperPassword, Rights) VALUES ('" + login + "', '" + login + "', '" + password(login) + "', 0)");
        execute("INSERT INTO W_Operator (EntityID, OperatorID, Rights) SELECT " + entity + ", ID, " + rights + " FROM Operators WHERE OperLogin='" + login + "'");
        Browser b = new Browser();
        b.login(login, login);
        return b;
    }

    /** The first column of the first row, null when there is no row. */
    public static String scalar(String sql) throws SQLException {
        try (Connection con = db(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            // Only the first row is read; further rows and columns are ignored.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static int count(String sql) throws SQLException {
        // Throws NumberFormatException when there is no row or the value is SQL NULL, for example
        // MAX over no rows.
        return Integer.parseInt(scalar(sql));
    }

    public static void execute(String sql) throws SQLException {
        try (Connection con = db(); Statement stmt = con.createStatement()) {
            stmt.execute(sql);
        }
    }
}
