/*
 * Answers a logged-in user's AJAX request in plain text. When a badge or keypad code is given, it
 * looks for another user holding that code. For a caller with the ENROL right it then either
 * prints a warning or redirects to a same-host page with the holder's UserNb appended, and it
 * answers 204 when nobody holds the code. Otherwise, when col is given, it prints that one column
 * of the user numbered usernb in the caller's current entity. GET and POST both run
 * processRequest, which takes a pooled connection only on the paths that query and always releases
 * it in finally.
 */
package servlet.ajax;

import Utils.Connection;
import Utils.DinecException;
import Utils.Language;
import Utils.Parse;
import Utils.SqlFormat;
import Utils.log.Debug;

import app.LoggedUser;
import app.RIGHT;
import app.RsUser;

import data.G;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * @param badge/keypad => UserNb
 * @param col => RsUser info
 *
 */
public class GetUserInfo extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // getSession(false) never creates a session, so a request without one has no logged user
        // and gets 401 before anything is written.
        LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
        if (loggedUser == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Encoding and content type are set before getWriter is called, so the writer encodes in
        // UTF-8.
        response.setCharacterEncoding("utf-8");
        response.setContentType("text/plain");
        Language lng = loggedUser.getLng();
        PrintWriter out = response.getWriter();
        final String col = request.getParameter("col");
        // Rows with this UserNb are left out of the lookup below, so only codes held by some other
        // user are reported.
        int usernb = Parse.getInt(request.getParameter("usernb"));
        // read or search by badge
        String badge = request.getParameter("badge");
        String keypad = request.getParameter("keypad");
        String redir = request.getParameter("redir");
        Connection con = null;
        try {
            // Badge takes precedence over keypad, and col is only looked at when neither code is
            // present.
            if (badge != null || keypad != null) {
                con = G.getDB6000().getConnection(loggedUser.getName());
                final Statement stmt = con.createStatementReadOnly();
                StringBuilder sql = new StringBuilder(80);
                // Example: usernb 12 and badge A1, with G.getDBVersion() at 29 or more, builds
                // "... WHERE UserNb <> 12 AND (Badge1='A1' OR Badge2='A1' OR TmpBadge1='A1' OR
                // TmpBadge2='A1')".
                sql.append("SELECT EntityID, Name, UserNb FROM Users WHERE UserNb <> ").append(usernb).append(" AND ");
                if (badge != null) {
                    sql.append("(Badge1=").append(SqlFormat.quote(badge)).append(" OR Badge2=").append(SqlFormat.quote(badge));
                    // The temporary badge columns are only searched when G.getDBVersion() is 29 or
                    // more.
                    if (G.getDBVersion() >= 29) {
                        sql.append(" OR TmpBadge1=").append(SqlFormat.quote(badge)).append(" OR TmpBadge2=").append(SqlFormat.quote(badge));
                    }
                    sql.append(')');
                } else {
                    sql.append("Keypad=").append(SqlFormat.quote(keypad));
                }
                final ResultSet rs = stmt.executeQuery(sql.toString());
                // Only the first matching row is used, and any further holders are ignored.
                if (rs.next()) {// found
                    int userEntity = rs.getInt(1);
                    String name = rs.getString(2);
                    // usernb now holds the holder's number, and that is what the warning and the
                    // redirect report.
                    usernb = rs.getInt(3);
                    // Without ENROL the method returns an empty 200 response, and the finally
                    // block still releases the connection.
                    if (!loggedUser.checkRight(RIGHT.ENROL)) {
                        return;
                    } else {
                        if (redir == null) {
                            // If the caller holds any right on the holder's entity, the warning
                            // names the code, holder and number. Otherwise only a generic message
                            // is printed and the submission is logged with the entity's name.
                            if (loggedUser.getRights(userEntity).size() > 0) {
                                out.print(String.format(
                                        lng.get("Warning_code_used"),
                                        badge != null ? badge : keypad, name, usernb));
                            } else {
                                // An entity for which G.getOrg returns null is logged as
                                // "Organisation 0".
                                final String entityName = G.getOrg(userEntity) != null
                                        ? G.getOrg(userEntity).getName() : "Organisation 0";
                                Debug.log(loggedUser.getName() + " managing "
                                        + loggedUser.getCurEntity().getName() + " submitted the badge of "
                                        + name + ", User nr " + usernb
                                        + " in " + entityName);
                                out.print(lng.get("warning_badge_extern"));
                            }
                        } else if (isLocalRedirect(redir, request)) {
                            // A query separator is chosen so the parameter is appended correctly:
                            // "edit.jsp?x=1" becomes "edit.jsp?x=1&UserNb=7" and "edit.jsp"
                            // becomes "edit.jsp?UserNb=7".
                            char c = redir.indexOf('?') > 0 ? '&' : '?';
                            response.sendRedirect(redir + c + "UserNb=" + usernb);
                        } else {
                            // A redirect target that fails isLocalRedirect gets 400 and no
                            // redirect.
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        }
                    }
                } else { // not found
                    // An empty 204 response means no other user holds the code.
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                }
                rs.close();
            } else if (col != null) {
                if (loggedUser.checkRight(RIGHT.ENROL)) {
                    con = G.getDB6000().getConnection(loggedUser.getName());
                    // col must be the exact name of an RsUser.COLUMN constant. Any other value
                    // makes valueOf throw IllegalArgumentException, which neither catch below
                    // handles.
                    RsUser.COLUMN colTarget = RsUser.COLUMN.valueOf(col);
                    // Only the requested column is loaded, scoped to the caller's current entity.
                    final RsUser user = new RsUser(con, loggedUser.getCurEntityId(), usernb, EnumSet.of(colTarget));
                    // Keypad is read through its own getter. For other columns a null value prints
                    // nothing, leaving an empty body.
                    if (colTarget == RsUser.COLUMN.Keypad) {
                        out.print(user.getKeypad());
                    } else if (user.getString(colTarget) != null) {
                        out.print(user.getString(colTarget));
                    }
                } else {
                    return;
                }
            }
        } catch (SQLException e) {
            // Database and application errors both give 500, with the exception's text as the
            // body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            out.print(e);
        } catch (DinecException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            out.print(e);
        } finally {
            if (con != null) {
                con.release();
            }
        }
        out.close();
    }

    private static boolean isLocalRedirect(String target, HttpServletRequest request) {
        try {
            URI uri = new URI(target);
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return true;
            }
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && request.getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * GET and POST are handled identically.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
