/*
 * Plays a browser against the running application over HttpURLConnection. Every request goes
 * through send, which adds the kept JSESSIONID cookie, never follows redirects, and returns
 * status, Location and body in a Page. get, post and postFile only build the request. login first
 * loads home.jsp to get a session, then posts the encoded identity the way the login page does;
 * admin returns a session logged in as admin.
 */
package harness;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A browser's session with the application: it keeps the session cookie and does not follow
 * redirects by itself.
 */
public class Browser {
    /**
     * Holds "JSESSIONID=value" from the last Set-Cookie; null until the server sets one.
     */
    String cookie;

    public static class Page {
        public int status;
        public String body;
        /** The Location header, without the session id */
        public String location;
        /**
         * The raw body; body holds the same bytes read as UTF-8.
         */
        public byte[] bytes;
    }

    public Page get(String path) throws IOException {
        return send("GET", path, null, null);
    }

    /** Posts a form; params are name, value, name, value... */
    public Page post(String path, String... params) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Names and values alternate, so an odd number of params throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return send("POST", path, "application/x-www-form-urlencoded", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Posts a multipart form with one file; params are name, value... */
    public Page postFile(String path, String fileField, byte[] file, String... params) throws IOException {
        // nanoTime makes a boundary unlikely to occur inside the parts.
        String boundary = "----boundary" + System.nanoTime();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < params.length; i += 2) {
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // With no file field, only the text parts and the closing boundary are sent.
        if (fileField != null) {
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"photo.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(file);
            os.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("POST", path, "multipart/form-data; boundary=" + boundary, os.toByteArray());
    }

    Page send(String method, String path, String contentType, byte[] content) throws IOException {
        // Absolute URLs are used as given; other paths are resolved by TestServer.url.
        HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : TestServer.url(path)).openConnection();
        // Redirects must stay visible so tests can check the 302 and its Location.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod(method);
        if (cookie != null) con.setRequestProperty("Cookie", cookie);
        if (content != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = con.getOutputStream()) {
                os.write(content);
            }
        }
        Page page = new Page();
        page.status = con.getResponseCode();
        String setCookie = con.getHeaderField("Set-Cookie");
        // Only the session cookie is kept, cut at its first attribute; other cookies are ignored.
        if (setCookie != null && setCookie.startsWith("JSESSIONID=")) cookie = setCookie.substring(0, setCookie.indexOf(';'));
        page.location = con.getHeaderField("Location");
        // The session id is removed so assertions compare plain paths:
        // "home.jsp;jsessionid=AB?x=1" becomes "home.jsp?x=1".
        if (page.location != null) page.location = page.location.replaceFirst(";jsessionid=[^?]*", "");
        // Responses with status 400 and above carry their body in the error stream, which may be
        // null.
        InputStream is = page.status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = is.read(buf)) > 0; ) bytes.write(buf, 0, n);
            is.close();
        }
        page.bytes = bytes.toByteArray();
        page.body = new String(page.bytes, StandardCharsets.UTF_8);
        return page;
    }

    /** What home.jsp posts: login+++password, percent-encoded, then in base64 with '%' for '/' and ';' for '=' */
    public static String identity(String login, String password) throws IOException {
        String s = URLEncoder.encode(login + "+++" + password, "UTF-8");
        // For example, login "a" and password "b" give "a+++b", which URLEncoder turns into
        // "a%2B%2B%2Bb" before base64.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.US_ASCII)).replace('/', '%').replace('=', ';');
    }

    /** Logs in through home.jsp and returns its answer */
    public Page login(String login, String password, String... checkaccess) throws IOException {
        get("home.jsp");
        // The GET just before this gives the session its cookie before the identity is posted;
        // only the first checkaccess argument is used.
        if (checkaccess.length > 0)
            return post("home.jsp", "identity", identity(login, password), "checkaccess", checkaccess[0]);
        return post("home.jsp", "identity", identity(login, password));
    }

    public static Browser admin() throws IOException {
        Browser b = new Browser();
        b.login("admin", "admin");
        return b;
    }
}
