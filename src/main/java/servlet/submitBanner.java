package servlet;

import Utils.Parse;

import app.LoggedUser;

import beans.UsersColumns;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles banner form submissions, chosen by formBannerAction. "logout" ends the session, "entity"
 * switches the current entity and returns to the given page, and "config" toggles configuration
 * mode after reloading the user's entities. A missing or unknown action sends no redirect and
 * leaves an empty response.
 */
public class submitBanner extends HttpServlet {   

    @Override protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        
        // getSession() creates a session if none exists; without a logged user the browser is sent
        // home.
        LoggedUser loggedUser = LoggedUser.get(request.getSession());
        if (loggedUser == null) {
            response.sendRedirect("./home.jsp");
            return;
        }

        
        // perform action
        String action = request.getParameter("formBannerAction");
        if (action != null) {
            if (action.equals("logout")
            ) {
                if (request.getSession(false) != null) {
                    request.getSession().invalidate();
                }
                response.sendRedirect("./home.jsp");
                return;
            } else if (action.equals("entity")) { // select entity
                try {
                    // A missing or non-numeric entity, or any exception from setEntity, leaves the
                    // current entity unchanged.
                    setEntity(request, loggedUser, Integer.parseInt(request.getParameter("entity")));
                } catch (Exception e) {
                    // no change
                }
                String page = request.getParameter("page");
                // only a page of this application: no scheme, no host
                response.sendRedirect(page != null && page.matches("(?s)([a-zA-Z][a-zA-Z0-9+.-]*:|[/\\\\]).*") ? "./home.jsp" : page);
                return;
            } else if (action.equals("config")) { // set config mode
                try {
                    // The list is refreshed first, so the check below sees current rights. With no
                    // entities at all, the mode is left unchanged.
                    loggedUser.reloadEntities();
                    if (loggedUser.getEntities().length > 0) {
                        loggedUser.setConfigMode(Parse.getBoolean(request.getParameter("config"), false));
                        if (!loggedUser.isConfigMode()) {
                            // binarySearch needs the entity array in ascending order. When leaving
                            // config mode, a current entity no longer listed is replaced by the
                            // first one; otherwise it is set again so the column preferences
                            // follow.
                            if (Arrays.binarySearch(loggedUser.getEntities(), loggedUser.getCurEntityId()) < 0) { // cur entity not in list
                                setEntity(request, loggedUser, loggedUser.getEntities()[0]);                                
                            } else {
                                setEntity(request, loggedUser, loggedUser.getCurEntityId());
                            }
                        }
                    }
                    response.sendRedirect(loggedUser.isConfigMode() ? "listentities.jsp" : "listusers.jsp");
                    return;
                } catch (SQLException ex) {
                    // SQL failures are rethrown as IOException, which doPost is allowed to throw.
                    throw new IOException(ex);
                }
            }
        }
    }
    
    /**
     * Column preferences in "bnCols" follow the new entity only when they are tied to a specific
     * entity, i.e. their id is above 0.
     */
    void setEntity(HttpServletRequest request, LoggedUser loggedUser, int entityId) {
        loggedUser.setCurEntityId(entityId);

        // update column array
        UsersColumns userCols = (UsersColumns)request.getSession().getAttribute("bnCols");
        if (userCols != null && userCols.getEntityId() > 0) {
            // keep specific entity preferences
            userCols.setEntity(entityId);
        }
}

    @Override public String getServletInfo () {
        return "Take action when banner form submitted";
    }
}
