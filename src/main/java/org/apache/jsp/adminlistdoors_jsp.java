/*
 * Serves an administration page that lists the doors assigned to the current entity and, in edit
 * mode, shows a checkbox grid for reassigning them as private, common or lock-controlled. Each
 * request passes in order through an HTTP-method check, the binding of the request-scoped "mode"
 * bean, login and administrator checks, the fetching of a database connection and a POST branch
 * that saves the checkboxes and redirects. Requests that are not POSTs go on to render a banner
 * with an entity selector and menu, then either the edit form or a read-only two-column list. The
 * connection is released in a finally block on every path, including early returns after
 * redirects. Uncaught throwables are handed to the page context's error handling.
 */
package org.apache.jsp;

import Utils.Connection;
import Utils.DbIDs;
import Utils.HTML;
import Utils.Language;
import Utils.SqlFormat;
import Utils.TheContext;
import Utils.beans.Parameter;

import app.LoggedUser;
import app.RIGHT;

import data.Door;
import data.Entity;
import data.G;
import data.GeneralOptions;
import data.Week;

import dbm.Server6000;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * One instance serves concurrent requests, so all per-request state is held in locals of
 * _jspService. The instance fields hold only lazily created factories and a tag-handler pool,
 * which _jspInit creates and _jspDestroy releases.
 */
public final class adminlistdoors_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Hands out the PageContext that _jspService obtains at the start of each request and returns to
   * it in the outer finally block.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    // Maps each included fragment and the misc tag library to a timestamp, and is reported
    // unchanged through getDependants.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(5);
    _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/tlds/misc.tld", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/banner.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/adminUser.jspf", Long.valueOf(1598362281129L));
  }

  /**
   * Together with the class set below, these sets are filled once in the static block and reported
   * through getPackageImports and getClassImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("app");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("java.util.List");
    _jspx_imports_classes.add("java.util.Vector");
    _jspx_imports_classes.add("java.sql.ResultSet");
    _jspx_imports_classes.add("java.sql.Statement");
    _jspx_imports_classes.add("java.util.ArrayList");
  }

  /**
   * These are volatile so the double-checked locking in the two getters below publishes a fully
   * built object to other request threads.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Pool of popup tag handlers. _jspInit creates it, the edit form borrows from it, and
   * _jspDestroy releases it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_popup_top_right;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Builds a copy of the text in which the five HTML-special characters are replaced by entities,
   * and turns null into an empty string. For example, a"b<c becomes a&quot;b&lt;c. Within this
   * page it is applied only to the hidden "page" value in the banner form.
   */
  private static String escapeAttribute(String s) {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    // The first check avoids taking the lock on every call. The second check, made inside the
    // lock, keeps two threads that both saw null from each creating a factory.
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  public void _jspInit() {
    // Runs once before any request. The pool must exist before _jspService reaches the popup tag,
    // and _jspDestroy depends on it being non-null.
    _jspx_tagPool_popup_top_right = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_popup_top_right.release();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Any other method gets a 405 response, unless the request was dispatched as an error page.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && !javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET POST or HEAD");
      return;
    }

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html;charset=utf-8");
      // Opens a session and uses an 8192-character auto-flushing buffer. The redirects issued
      // after some markup has been written can only work while this buffer has not yet been
      // flushed to the client.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');

	Parameter mode = null;
	// Reuses a "mode" bean already stored in request scope, for example by a forwarding page, and
	// creates and stores a new one only when none exists.
	mode = (Parameter)_jspx_page_context.getAttribute("mode", PageContext.REQUEST_SCOPE);
	if (mode == null){
		mode = new Parameter();
		_jspx_page_context.setAttribute("mode", mode, PageContext.REQUEST_SCOPE);
	}


      out.write('\n');
      // Copies the "mode" request parameter into the bean's "value" property. The links and the
      // hidden field on this page send mode=edit, which is the state mode.isUsed() checks before
      // showing the edit form.
      org.apache.jasper.runtime.JspRuntimeLibrary.introspecthelper(_jspx_page_context.findAttribute("mode"), "value", request.getParameter("mode"), request, "mode", false);
      out.write('\n');
 
	String userAgent = request.getHeader("user-agent");
	if (userAgent==null)
		userAgent = "";
	// The doctype is written for every browser except user agents containing "MSIE 6". A missing
	// header is treated as an empty string, so it gets the doctype.
	if (userAgent.indexOf("MSIE 6") < 0) {
	
      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">"); }
      out.write('\r');
      out.write('\n');
      out.write('\n');

    LoggedUser loggedUser = LoggedUser.get(session);
    // Without a logged user, the language comes from the request locale. The redirect below then
    // ends the request before lng is used.
    Language lng = loggedUser == null ? new Language(request.getLocale()) : loggedUser.getLng();
    if (loggedUser == null){
        //la session a expiré
        String sTarget = request.getRequestURI();
        if (request.getQueryString()!=null)
            sTarget += "?" + request.getQueryString();

        // The checkaccess parameter carries the requested URI and query string, URL-encoded as
        // UTF-8. For example, /app/adminlistdoors.jsp?mode=edit is sent as
        // %2Fapp%2Fadminlistdoors.jsp%3Fmode%3Dedit.
        String sURL = "home.jsp?checkaccess=" + URLEncoder.encode(sTarget, "utf-8");
        response.sendRedirect(response.encodeRedirectURL( sURL ));
        return;
    }

	// Only users for whom isAdminDbm() is true may see this page. All others are sent back to
	// home.jsp without a target.
	if (!loggedUser.isAdminDbm()){
        response.sendRedirect(response.encodeRedirectURL( "home.jsp" ));
        return;
    }
    else
    // sans organisme courant valide, on retourne à la liste des organismes
    if (G.isModeEntity() && G.getOrg(loggedUser.getCurEntityId()) == null && request.getRequestURI().indexOf("listentities.jsp") < 0 
        && request.getRequestURI().indexOf("editentity.jsp") < 0  && request.getRequestURI().indexOf("optionchangelogin.jsp") < 0  ){
        // This page's URI never contains the three excluded page names, so here the redirect
        // depends only on entity mode being on and G.getOrg returning null for the current entity
        // id.
        response.sendRedirect(response.encodeRedirectURL( "listentities.jsp" ));
        return;
    }


// Only starts a connection test. The page still renders, and the banner shows a red disconnected
// notice while isConnected() stays false.
if (!Server6000.isConnected())
	Server6000.triggerConnectionTest(0);

      out.write('\r');
      out.write('\n');
      out.write('\n');

    Connection con=null;
	// The entity selector posts this value as the hidden "page" field, so switching entity returns
	// to this same view. For example, it is adminlistdoors.jsp?mode=edit while editing.
	String pageOnChangeEntity="adminlistdoors.jsp" + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
    // Anchor passed to the help tag in the banner.
    String help = "admin.htm#doors";

	try{
		// Fetched by user name. The finally block near the end releases it, including after the
		// redirects and returns inside this try.
		con = G.getDB6000().getConnection(loggedUser.getName()); 
        // Loaded before the POST check, but used only by the two rendering branches: for checkbox
        // states, the usedDoors and withPeriodDoors script arrays, and the read-only lists.
        Door[] myDoors = Door.getDoors(con, loggedUser.getCurEntityId());

		if (request.getMethod().equals("POST")){
            // Each array holds the values of the checked boxes only. getParameterValues returns
            // null when none of a name is checked, and disabled boxes are never submitted.
            Door.updateEntity(con, loggedUser, loggedUser.getCurEntityId(), request.getParameterValues("private"), request.getParameterValues("common"), request.getParameterValues("lock_control"));
            // Redirecting after the save means a browser reload repeats a GET of the list rather
            // than resubmitting the form.
            response.sendRedirect("adminlistdoors.jsp");
            return;
        }

      out.write('\n');
      out.write('\n');
      // Exposes the language object to expressions in the page under the name "lng".
      pageContext.setAttribute("lng", lng);
      out.write(" \n<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n        <meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE9\"/>\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\n        <style type=\"text/css\">\n            table.edit td{\n                border-bottom:1px solid khaki;\n            }\n            table.edit th{\n                padding: 0 5px 0 5px;\n            }\n        </style>\n        <title>Doors</title>\n    </head>\n    <body>");
      out.write("\n<div class='popupbanner'>\n");
      out.write("\r\n\r\n<link rel=\"shortcut icon\" type=\"image/ico\" href=\"images/daw.ico\" />\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n");
      pageContext.setAttribute("lng", lng);
      out.write(' ');
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n<style type=\"text/css\">\r\n");

	String sUserAgent = request.getHeader("user-agent");
	if (sUserAgent==null)
		sUserAgent = "";
	// MSIE 6 gets an absolutely positioned banner that follows scrolling through a CSS expression.
	// Other browsers get a fixed banner stretched between the left and right edges.
	if (sUserAgent.indexOf("MSIE 6") >= 0) {
      out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
      out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");
	} else {
      out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");
	}
      out.write("\r\n</style>\r\n");
      // submitBanner stores the action name in the hidden field and posts the banner form to the
      // top window. printFrame prints the frame named framemain when it exists, and the whole
      // window otherwise.
      out.write("\r\n <script type=\"text/javascript\" >\r\n     function submitBanner(action) {\r\n        document.getElementById(\"formBannerAction\").value = action;\r\n        document.getElementById(\"formBanner\").submit();\r\n     }\r\n     \r\n     function printFrame() {\r\n        if (parent.frames!=null && parent.frames['framemain']!=null) {\r\n            parent.frames['framemain'].focus();\r\n            parent.frames['framemain'].print();\r\n        }\r\n        else \r\n            window.print();\r\n     }\r\n     \r\n     \r\n");
 
        List<Entity> entities;
        // Outside configuration mode, the list is limited to the entities whose ids appear in the
        // user's entity id array. In configuration mode, every entity is offered.
        if (!loggedUser.isConfigMode()){
            int size = loggedUser.getEntities().length;
            // la catégorie commune n'est affichée que dans la page des accès
            if ( GeneralOptions.isCommonUsersAllowed() && request.getRequestURI().indexOf("adminlistdoors.jsp") >= 0 ){
                // The pre-increment also raises the limit used by the break below, so entity 0
                // doesn't crowd out one of the user's own entities. For example, with user ids [3,
                // 7] the limit becomes 3 and the list ends as entity 0, then 3, then 7.
                entities = new ArrayList<Entity>(++size);
                entities.add(G.getEntity(0));
            }
            else{
                entities = new ArrayList<Entity>(size);
            }
            // on ajoute les organismes auxquels l'utilisateur courant a droit,
            // sans dépasser size
            for (Entity e : G.getEntities()){
                // Arrays.binarySearch gives a correct answer only when the user's id array is
                // sorted in ascending order.
                if (Arrays.binarySearch(loggedUser.getEntities(),e.getId()) >= 0){
                    entities.add(e);
                    if (entities.size() >= size)
                        break;
                }
            }
        }
        else
            entities = G.getEntities();

      out.write("\r\n </script>\r\n<span class=\"noprint\" style=\"margin:0;\">\r\n    <form id=\"formBanner\" name=\"banner\" method=\"post\" action=\"submitBanner\" style='margin:0;' target=\"_top\">\r\n        <div style=\"position:absolute;left:16px;top:40px;color:silver;font-size:xx-small\">");
      out.print(TheContext.getAppName());
      out.write(' ');
      out.write('V');
      out.print(G.getVersion());
      out.write(' ');
      out.print(Server6000.getDbmName());
      out.write("</div>\r\n        <input type=\"hidden\" name=\"formBannerAction\" id=\"formBannerAction\" value=\"\">\r\n        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class='banner'>\r\n            <tr>\r\n                <td rowspan=\"2\" valign=\"top\">\r\n                    <div align=\"left\"><img src=\"images/daw.png\"></div>\r\n                </td>\r\n                <td width=\"100%\" >                    \r\n                ");
 // pageOnChangeEntity is always set earlier, so this test always passes. The selector appears with
 // two or more entities, and a plain name appears for exactly one entity outside configuration
 // mode.
 if (pageOnChangeEntity!=null) { 
                    if (entities.size() > 1){ 
                        
      out.write("\r\n                        <input type=\"hidden\" name=\"page\" value=\"");
      out.print(escapeAttribute(pageOnChangeEntity));
      out.write("\">\r\n                        <select name='entity' onchange=\"submitBanner('entity')\"  style='margin-left:140px;background-color:#F2F2F8;color:#000066;font-size: 12px;font-weight: bold;font-family: Verdana, Arial, Helvetica, sans-serif;' >\r\n                    ");
                        for (Entity e : entities){
                        
      out.write("\r\n                            <option value=\"");
      out.print(e.getId());
      out.write("\" ");
      // Preselects the option whose id equals the user's current entity, so the selector reflects
      // where the user is.
      out.print(loggedUser.getCurEntityId() == e.getId() ? "selected" : "" );
      out.write(' ');
      out.write('>');
      out.print(e.getName());
      out.write("\r\n                    ");
}
      out.write("\r\n                        </select>\r\n                    ");
} else if (entities.size() == 1 && ! loggedUser.isConfigMode()){ 
      out.write("        \r\n                    <span style='line-height:16px;margin-left:10px;color:#F2F2F8;font-size: 16px;font-family: Verdana, Arial, Helvetica, sans-serif;font-style: italic' >\r\n                        ");
      out.print(entities.get(0).getName());
      out.write("\r\n                    </span>\r\n                    ");
}
                }
                if (!Server6000.isConnected())
                    out.print( "<span style='margin-left:100px;background-color:white;color:red; font-weight:bold; border:1px solid red'>&nbsp;ACCESS CONTROL DISCONNECTED&nbsp;</span>" ); 
              
      out.write("\r\n                    <td colspan=\"2\" valign=bottom nowrap align=\"right\" style=\"color:#F2F2F8; padding-right:4px; \" >\r\n                    ");
      out.print(HTML.nowrap(loggedUser.getName()));
      out.write("\r\n                </td>\r\n            </tr>\r\n            <tr><td align='left' class='menu'>\r\n");
 // Menu links are shown only once the user's password is valid. Configuration mode offers
 // entities, plus doors when at least one entity exists. Otherwise, users, events, doors and
 // programmation links are shown according to rights. Options are shown in both cases.
 if (loggedUser.isPasswordValid()){ 
 if (loggedUser.isConfigMode()){ 
      out.write("\r\n                <a href=\"listentities.jsp\" target=\"_top\" class='");
      // Each link gets the buttonTitle class when its marker substring occurs in the URI. For
      // example, "entit" matches both listentities.jsp and editentity.jsp.
      out.print(request.getRequestURI().indexOf("entit") >= 0 ? "buttonTitle" : "" );
      out.write('\'');
      out.write('>');
      out.print(lng.get("entities"));
      out.write("</a>\r\n           ");
 if (entities.size()>0){ 
      out.write("                        \r\n                <a href=\"adminlistdoors.jsp\"target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("adminlistdoors.jsp") >= 0 ? "buttonTitle" : "" );
      out.write('\'');
      out.write('>');
      out.print(lng.get("doors"));
      out.write("</a>\r\n            ");
}
      out.write('\r');
      out.write('\n');
 } else { 
      out.write("\r\n                <a href=\"listusers.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("tuser") >= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("users"));
      out.write("</a>\r\n");
 if (loggedUser.checkRight(RIGHT.EVENT)){ 
      out.write("\r\n                <a href=\"listevents.jsp\" target=\"_top\" onclick=\"this.style.cursor='wait'\" class='");
      out.print(request.getRequestURI().indexOf("listevents.jsp") >= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("events"));
      out.write("</a>\r\n");
}
      if (loggedUser.checkRight(RIGHT.VIEW)){ 
      out.write("\r\n                <a href=\"listdoors.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("listdoors.jsp") >= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("doors"));
      out.write("</a>\r\n");
}
      if (loggedUser.checkRight(RIGHT.VIEW)){ 
      out.write("\r\n                <a href=\"frameprogrammation.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("blank") >= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("programmation"));
      out.write("</a>\r\n");
}
      out.write('\r');
      out.write('\n');
 } 
      out.write("\r\n                <a href=\"optionslist.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("option") >= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("options"));
      out.write("</a>        \r\n");
 } 
      out.write("\r\n                <td nowrap style=\"color:#F2F2F8;padding-right:10px\" >");
 if (loggedUser.isAdminDbm() &&  loggedUser.isPasswordValid()){ 
      // Clicking the box posts the banner form with the action "config", which switches the user
      // in or out of configuration mode.
      out.write("\r\n                    <input id='admin' name=config type=checkbox value=\"true\" ");
      out.print(loggedUser.isConfigMode() ? "checked" : "");
      out.write(" onclick=\"submitBanner('config')\"><label for=\"admin\">");
      out.print(lng.get("Administration"));
      out.write("</label>\r\n                ");
}
      out.write("</td>\r\n                <td align=\"right\" style=\"padding-right:4px\" align=\"bottom\">\r\n                        <table cellspacing=\"0\" cellpadding=\"0\"><tr>\r\n                            <td>");
      // misc:help
        tag.misc.TagHelp helpTag = new tag.misc.TagHelp();
        // Unlike the popup tag, the help tag is created for each request and is not pooled. The
        // instance manager prepares it before doTag and destroys it afterwards.
        _jsp_getInstanceManager().newInstance(helpTag);
        helpTag.setJspContext(_jspx_page_context);
        helpTag.setHref(help);
        helpTag.setLocale(lng.getLocale().toString());
        helpTag.setTarget("help");
        helpTag.doTag();
        _jsp_getInstanceManager().destroyInstance(helpTag);
      out.write("</td>\r\n                            <td style=\"padding-left:4px\"><a class='toolbar' title=\"");
      out.print(lng.get("Print"));
      out.write("\" onclick=\"printFrame()\"><img  src='images/print.gif'></a></td>\r\n                            <td style=\"padding-left:4px\"><a class='toolbar' title=\"");
      out.print("logout");
      out.write("\" onclick=\"submitBanner('logout')\"><img src='images/exit.gif'></a></td>\r\n                        </table>\r\n            </td></tr>\r\n        </table>\r\n</form>\r\n</span>\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\n    <h1>");
      // The heading names the current entity, looked up by the same id that drives the door
      // queries.
      out.print(G.getEntity(loggedUser.getCurEntityId()).getName());
      out.write(':');
      out.write(' ');
      out.print(lng.getTitle("doors"));
      out.write("</h1>\n</div>\n<div style=\"height:120px\" >&nbsp;</div>\n");
 // The edit form needs a set mode and a non-zero current entity. Entity 0 always falls through to
 // the read-only view with an inactive Edit button.
 if (mode.isUsed() && loggedUser.getCurEntityId()!=0){ 
                List<Door> acDoors = Door.getAvailableCommonDoors(con,loggedUser.getCurEntityId() ); 
                List<Door> apDoors = Door.getAvailablePrivateDoors(con, loggedUser.getCurEntityId(), false);
                // With no common door available for this entity, the form is not shown and the
                // browser is redirected back to the read-only list.
                if (acDoors.size()==0){
                    response.sendRedirect("adminlistdoors.jsp");
                    return;
                }
                
      out.write("\n        \n        <script type=\"text/javascript\" src=\"scripts/formExitControl.js\"></script> \n        <script type=\"text/javascript\">\n            var usedDoors = [");
      // usedDoors lists the doors currently assigned to the entity. displayWarning checks it when
      // a door loses its private status.
      out.print(SqlFormat.list(myDoors));
      out.write("];\n            ");

              List<Door> withPeriodDoors = new ArrayList<Door>();
              // A door is included when it is private and has an opened week, a closed week, or a
              // week from getPbWeekId other than the WEEK2424 id. For example, a private door
              // whose only non-zero id is closedWeekId 5 is included. A private door whose only
              // non-zero id is a getPbWeekId week equal to the WEEK2424 id is left out.
              for (Door d: myDoors)
                   if (d.isPrivateAccess() && (d.getOpenedWeekId() > 0 || d.getClosedWeekId() > 0 || (d.getPbWeekId() > 0 && d.getPbWeekId() != Week.getWEEK2424Id()) ) )
                       withPeriodDoors.add( d);
            
      out.write("\n            var withPeriodDoors = [");
      out.print(SqlFormat.listIds(withPeriodDoors));
      // These client-side handlers keep three rules: checking private also checks lock_control and
      // unchecks common; unchecking private also unchecks lock_control; and lock_control cannot be
      // cleared while private is checked, because the click re-checks it.
      out.write("];\n            function getCtrl (name, value)\n            {\n                var ctrls = document.getElementsByName(name);\n                for ( i=0; i< ctrls.length; i++) {\n                    if (ctrls[i].value == value) {\n                        return ctrls[i];\n                    }\n                }\n                return null;\n            }\n            function check (name, value, checked)\n            {\n                var ctrl = getCtrl(name,value);\n                if (ctrl)\n                   ctrl.checked = checked;\n            }\n            function onCheckPrivate(target)\n            {\n                if (target.checked)\n                {\n                    check(\"lock_control\", target.value, true);\n                    check(\"common\", target.value, false);\n                    document.getElementById (\"msg\"+target.value).style.visibility = \"hidden\";\n                }\n                else\n                {\n                    check(\"lock_control\", target.value, false)\n                    displayWarning(target.value, false);\n");
      out.write("                }\n            }\n            function onCheckCommon(target)\n            {\n                if (target.checked)\n                {\n                    check(\"private\", target.value, false);\n                    displayWarning(target.value, true);\n                }\n                else\n                {\n                    check(\"lock_control\", target.value, false);\n                    displayWarning(target.value, false);\n                }\n            }\n            function onCheckLockControl(target)\n            {\n                if (target.checked)\n                {\n                    var ctrl = getCtrl(\"private\", target.value);\n                    if (!ctrl || !ctrl.checked)\n                        check(\"common\", target.value, true);\n                }\n                else\n                {\n                    var ctrl = getCtrl(\"private\", target.value);\n                    if (ctrl && ctrl.checked){\n                        target.checked =true;\n                        return;\n                    }\n");
      // When bCommon is false, the warning says the door leaves the entity's categories, but only
      // if the door is in usedDoors. When bCommon is true, it warns that the door loses its free
      // and locked periods, but only if the door is in withPeriodDoors.
      out.write("                }\n                displayWarning(target.value, true);\n            }\n            function displayWarning(doorId, bCommon)\n            {\n                document.getElementById (\"msg\"+doorId).style.visibility = \"hidden\";\n                if (!bCommon)\n                {\n                    for (i = 0; i<usedDoors.length; i++) {\n                        if (doorId == usedDoors[i]){\n                            document.getElementById (\"msg\"+doorId).innerHTML = \"");
      out.print(lng.get("This access will be removed from entity categories"));
      out.write(".\";\n                            document.getElementById (\"msg\"+doorId).style.visibility = \"visible\";\n                            return;\n                        }\n                    }\n                }\n                else\n                {\n                    for (i = 0; i< withPeriodDoors.length; i++) {\n                        if (doorId == withPeriodDoors[i]){\n                            document.getElementById (\"msg\"+doorId).innerHTML = \"");
      out.print(lng.get("This door will loose its free and locked periods"));
      out.write(".\";\n                            document.getElementById (\"msg\"+doorId).style.visibility = \"visible\";\n                            break;\n                        }\n                    }\n                }\n            }\n        </script>\n        <form action=\"adminlistdoors.jsp\" method=\"post\">\n            <span class=\"noprint\">");
      // misc:popup
      tag.misc.TagPopup popupTag = (tag.misc.TagPopup) _jspx_tagPool_popup_top_right.get(tag.misc.TagPopup.class);
      boolean popupTag_reused = false;
      try {
        popupTag.setPageContext(_jspx_page_context);
        popupTag.setParent(null);
        popupTag.setTop(60);
        popupTag.setRight(new Integer(0));
        int popupEval = popupTag.doStartTag();
        if (popupEval != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          if (popupEval != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.pushBody();
            popupTag.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
            popupTag.doInitBody();
          }
          int evalDoAfterBody;
          do {
            out.write("\n            <table align=\"right\" style=\"\" >\n                <tr><td><input type=\"submit\" class=\"button\" id=\"submitBut\" value=\"");
            out.print(lng.get("Save"));
            out.write("\">\n                <td><input type=\"button\" class=\"button\" value='");
            out.print(lng.get("Back"));
            out.write("' onclick=\"window.location='adminlistdoors.jsp'\">\n            </table>\n        ");
            evalDoAfterBody = popupTag.doAfterBody();
          } while (evalDoAfterBody == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
          if (popupEval != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        // When the tag ends with SKIP_PAGE, rendering stops here. The handler is then released in
        // the finally block below instead of going back to the pool, and the connection is still
        // released.
        if (popupTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return;
        }
        _jspx_tagPool_popup_top_right.reuse(popupTag);
        popupTag_reused = true;
      } finally {
        if (!popupTag_reused) {
          popupTag.release();
          _jsp_getInstanceManager().destroyInstance(popupTag);
        }
      }
      out.write("</span>\n        <table align=\"center\" class=\"edit\" cellspacing=\"0\">\n                <col>\n                <col span=\"2\" align=\"center\">\n                <tr class='rowhead'><th>\n                    <th>");
      out.print(lng.getTitle("private_doors"));
      out.write("\n                    <th>");
      out.print(lng.getTitle("common_doors"));
      out.write("\n                    <th><img src=\"images/edit.gif\"> ");
      out.print(lng.getTitle("lock_control"));
      out.write("\n                    <th>\n                ");

                    // Every door in the database gets one row, ordered by name. The row's checked
                    // states come from matching its id against the entity's own doors.
                    String sql = "SELECT Doors.ID, RTRIM(Doors.Name) FROM Doors ORDER BY Name";
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery(sql);
                    while (rs.next()){
                        int id = rs.getInt(1);
                        Door door = DbIDs.findElement(id, myDoors);
                        
      out.write("\n                <tr><td>");
      out.print(rs.getString(2));
      out.write("\n                        <td><input type=\"checkbox\" name=\"private\" value=\"");
      out.print(id);
      out.write("\" ");
      out.print(door!=null&&door.isPrivateAccess()?"checked":"");
      out.write(' ');
      // Private can be chosen only for doors in the available private list. Common and
      // lock_control are enabled only for doors in the available common list, and the browser
      // leaves disabled boxes out of the POST.
      out.print(DbIDs.findElement(id, apDoors) ==null?"disabled":"");
      out.write(" onclick=\"onCheckPrivate(this)\">\n                        <span style='visibility:hidden;color:red; background-color:papayawhip;border:1px solid silver;position:absolute;white-space:nowrap' id=\"sysmsg");
      out.print(id);
      out.write("\"></span>\n                        <td><input type=\"checkbox\" name=\"common\" value=\"");
      out.print(id);
      out.write("\" ");
      // A door assigned to the entity counts as common exactly when it is not private, so the
      // private and common boxes are never both checked when the page loads.
      out.print(door!=null&&!door.isPrivateAccess()?"checked":"");
      out.write(' ');
      out.print(DbIDs.findElement(id, acDoors) ==null?"disabled":"");
      out.write(" onclick=\"onCheckCommon(this)\">\n                        <td><input type=\"checkbox\" name=\"lock_control\" value=\"");
      out.print(id);
      out.write("\" ");
      out.print(door!=null&&door.isLockControl()?"checked":"");
      out.write(' ');
      out.print(DbIDs.findElement(id, acDoors) ==null?"disabled":"");
      // displayWarning writes its message into this msg span by door id. The sysmsg span above is
      // created hidden and is not touched by the shown scripts.
      out.write(" onclick=\"onCheckLockControl(this)\">\n                        <span style='visibility:hidden;color:red; background-color:papayawhip;border:1px solid silver;position:absolute;white-space:nowrap' id=\"msg");
      out.print(id);
      out.write("\"></span>\n                ");
 
                    }
                    rs.close();
                    stmt.close();
                
      // On submit, the POST branch redirects before mode is consulted, so this field does not
      // choose the view that follows the save.
      out.write("\n                </table>\n            <input type=\"hidden\" name=\"mode\" value=\"edit\">\n        </form>\n");
 } else { 
      out.write("\n            <table align=\"center\">\n                ");
 // For entity 0, the Edit button has no href, so it cannot switch to edit mode.
 if (loggedUser.getCurEntityId()!= 0){
                        
      out.write("<tr><td><a href=\"adminlistdoors.jsp?mode=edit\" class='vbutton'>");
      out.print(lng.get("Edit"));
      out.write("</a>");
 }else{ 
      out.write("<tr><td><a class='vbutton' style=\"color:white\">");
      out.print(lng.get("Edit"));
      out.write("</a>");
 } 
                 // The two columns are shown only when the entity has doors. A column with no
                 // matching door shows "-" instead.
                 if (myDoors.length > 0) { 
      out.write("\n                <tr><td>\n                    <table class='list'>\n                        <tr class=\"rowhead\"><th>");
      out.print(lng.getTitle("private_doors"));
      out.write("\n                            <td width=\"100\">\n                            <th>");
      out.print(lng.getTitle("common_doors"));
      out.write("\n                            <tr><td valign=\"top\">\n                                ");

                                boolean bEmpty = true;
                                for (Door door: myDoors){
                                    if (door.isPrivateAccess()){
                                        out.print( door.getName() );
                                        out.print("<br>");
                                        bEmpty = false;
                                    }
                                }
                                if (bEmpty)
                                    out.print("-");
                            
      out.write("<td>\n                            <td valign=\"top\">\n                                ");

                                bEmpty = true;
                                for (Door door: myDoors){
                                    if (!door.isPrivateAccess()){
                                        out.print( door.getName() );
                                        // Lock-controlled common doors get an edit icon, the same
                                        // icon that heads the lock_control column in the edit
                                        // form.
                                        if (door.isLockControl())
                                            out.write("<img style='float:right;margin-left: 5px;' src=\"images/edit.gif\">");
                                        out.write("<br>");
                                        bEmpty = false;
                                    }
                                }
                                if (bEmpty)
                                    out.print("-");
                            
      out.write("</table>\n            </table>\n");
}
       }
      out.write("        \n    </body>\n</html>\n");
	} finally {
        // Runs after the redirect returns as well, so every connection fetched for this request is
        // given back.
        if (con!=null)
            con.release();
	}
       
      out.write("    \n");
    } catch (java.lang.Throwable t) {
      // A SkipPageException only ends the page quietly. Any other throwable first has the unsent
      // output discarded, or flushed if the response is already committed, and then goes to the
      // page's error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Returns the page context to the factory on every path, including the early redirects and
      // returns.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
