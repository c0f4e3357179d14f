/*
 * Serves the doors page. It checks the HTTP method, then picks the user's language, applies any
 * entityId parameter and checks the VIEW right. If a check fails it redirects to the home page,
 * the login or the entity list. Otherwise it reads the current entity's private and common doors
 * over a per-user database connection. It writes the page head, the banner with the entity chooser
 * and menu, the open, unlock and relock buttons inside a popup tag, and two lists of doors built
 * by list. The connection is released and the page context is freed whatever happens.
 */
package org.apache.jsp;

import Utils.Connection;
import Utils.DinecException;
import Utils.HTML;
import Utils.Language;
import Utils.TheContext;

import app.LoggedUser;
import app.RIGHT;

import data.Door;
import data.Entity;
import data.G;
import data.GeneralOptions;

import dbm.Server6000;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import tag.misc.TagHelp;
import tag.misc.TagPopup;

public final class listdoors_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  
    /**
     * The right every visitor must hold for the current entity. Because it is a non-null constant,
     * the rights check in _jspService always runs.
     */
    static final RIGHT rightWanted = RIGHT.VIEW;
    
  /**
  * Writes the doors as a table of radio buttons.
  */

   void list(Vector<Door> doors, JspWriter out) throws IOException, DinecException, SQLException
    {
        if (doors.size() == 0) 
            {
            out.print("-");
            }
        else
        {
            out.print("<table cellpadding='0' cellspacing='0'>");
            for (Door door : doors)
            {
                // The prefix keeps ids unique across both lists, so a private door with serial 12
                // gets "priv12" and a common door with serial 12 gets "comm12". The label's for
                // attribute depends on this id.
                String id = (door.isPrivateAccess()?"priv":"comm")+door.getSN();
                out.print("<tr><td style='height:60px;width:55px' onclick='this.nextSibling.firstChild.click();'><img src='images/D.gif'>");
                out.print("<td style='vertical-align:bottom;padding-bottom:5px'><input type='radio' name='door' id='"+id+"' ");
                // Aperio doors are listed but cannot be selected.
                if (door.IsAperio())
                    out.print("disabled");
                out.print("><label for='"+id+"'>");
                out.print(escapeHtml(door.getName()));
                out.print("</label>");
                // An edit icon appears only for common doors under lock control; private doors and
                // doors without lock control get an empty cell.
                if (door.isPrivateAccess() || !door.isLockControl()) out.print("<td>");
                else
                    {
                    out.print("<td style='vertical-align:bottom;padding:5px;'><img src='images/edit.gif'>");
                    }
            }
            out.print("</table>");
        }
    }

  /**
   * Returns null for null input. Ampersands are replaced first so the entities added by later
   * replacements are not escaped again; "A<B & 'C'" becomes "A&lt;B &amp; &#39;C&#39;".
   */
  private static String escapeHtml(String s)
    {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Maps each included fragment path to the long value stored with it, and the container reads it
   * through getDependants. The values are kept exactly as written.
   */
  private static Map<String,Long> _jspx_dependants;

  private static final Set<String> _jspx_imports_packages;

  private static final Set<String> _jspx_imports_classes;

  static {
    _jspx_dependants = new HashMap<String,Long>(4);
    _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/banner.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/loggedUser.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
    _jspx_imports_packages = new HashSet<String>();
    _jspx_imports_packages.add("app");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("java.nio");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new HashSet<String>();
    _jspx_imports_classes.add("java.util.List");
    _jspx_imports_classes.add("java.util.Vector");
    _jspx_imports_classes.add("java.sql.ResultSet");
    _jspx_imports_classes.add("java.sql.Statement");
    _jspx_imports_classes.add("java.util.ArrayList");
  }

  public Map<String,Long> getDependants() {
    return _jspx_dependants;
  }

  public Set<String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public Set<String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Both fields start null and are set lazily by the getters below, using double-checked locking
   * on this servlet. They are volatile so another thread never sees a half-built object.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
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

  /**
   * Pool of popup tag handlers that carry the top and right attributes. It is created once in
   * _jspInit and released in _jspDestroy, and each request borrows one handler and returns it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_tp_popup_top_right;

  public void _jspInit() {
    _jspx_tagPool_tp_popup_top_right = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_tp_popup_top_right.release();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    String _jspx_method = request.getMethod();
    // Error dispatches pass with any method, so an error page can be rendered for a PUT or DELETE
    // request.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && !DispatcherType.ERROR.equals(request.getDispatcherType())) {
      // A 405 is sent and nothing else is written.
      response.sendError(405, "JSPs only permit GET POST or HEAD");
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
      // Passes no error page URL, asks for a session, and sets an 8192-character output buffer
      // with auto-flush.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

// A missing user-agent header is treated as empty so indexOf cannot throw. Every user agent except
// one containing "MSIE 6" gets the doctype.
String userAgent = request.getHeader("user-agent");
if (userAgent==null) userAgent="";
if (userAgent.indexOf("MSIE 6")<0)
out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");
out.write('\r');
out.write('\n');
out.write('\r');
out.write('\n');
out.write('\r');
out.write('\n');

//******************************************************************************** loggedUser.jspf

    

LoggedUser loggedUser = LoggedUser.get(session);
Language lng;
// Without a logged-in user, the browser's locale picks the language.
if (loggedUser == null)
    lng = new Language(request.getLocale()); //give language of browser
else
    lng = loggedUser.getLng();

String param = request.getParameter("entityId");
if (param != null)
    {
    // A non-numeric value throws NumberFormatException, which reaches the outer catch and is
    // handled as a page exception.
    int entityId = Integer.parseInt(param);
    if (entityId > 0)
        {
        // A positive id becomes the current entity only when a user is logged in and the id
        // differs from the current one.
        if (loggedUser != null && loggedUser.getCurEntityId() != entityId)
            loggedUser.setCurEntityId(entityId);
        }
    else if (!GeneralOptions.isCommonUsersAllowed())
        {// Common entity requested
        response.sendRedirect(response.encodeRedirectURL("home.jsp"));
        return;
        }
    }

if (rightWanted != null)
    {
    boolean ok = false;
    if (loggedUser != null)
        {
        // Rights are checked for the current entity only, so holding VIEW in another entity does
        // not count.
        if (loggedUser.getRights(loggedUser.getCurEntityId()).contains(rightWanted)) ok = true;
        }
    if (!ok) 
        {
        if (loggedUser == null)
        // Go login with a redirection
            {
            // The full target is kept so the user comes back here after login. For example,
            // "/app/listdoors.jsp?entityId=3" becomes
            // "home.jsp?checkaccess=%2Fapp%2Flistdoors.jsp%3FentityId%3D3".
            String sTarget = request.getRequestURI();
            if (request.getQueryString() != null) sTarget += "?" + request.getQueryString();
            
            String sURL = "home.jsp?checkaccess="+URLEncoder.encode(sTarget,"utf-8");
           
            response.sendRedirect(response.encodeRedirectURL(sURL));
            return;
            }
        // Missing right
        response.sendRedirect(response.encodeRedirectURL("home.jsp"));
        return;
        }
    }

// In entity mode, an organization must be selected first
if (((G.isModeEntity())) &&
        (G.getOrg(loggedUser.getCurEntityId()) == null) &&
        (! (request.getRequestURI().indexOf("listentities.jsp")>=0) ) &&
        (! (request.getRequestURI().indexOf("editentity.jsp")>=0) ) &&
        (! (request.getRequestURI().indexOf("optionchangelogin.jsp")>=0) ) 
    )
    {
    // Entity mode without an organization for the current entity always lands on the entity list.
    // The three page names excluded above stop that list from redirecting to itself.
    response.sendRedirect(response.encodeRedirectURL("listentities.jsp"));
    return;
    }
        
// Page generation goes on while disconnected, and the banner later shows a disconnection warning
// from the same flag.
if (!Server6000.isConnected())
    Server6000.triggerConnectionTest(0); // schedule a connection test

out.write('\r');
out.write('\n');

Connection con=null;
// Keeps the query string so that switching entity in the banner reloads this page with the same
// parameters, such as "listdoors.jsp?entityId=3".
String pageOnChangeEntity="listdoors.jsp"+(request.getQueryString() != null ? "?"+request.getQueryString() : "");
String help = "doors.htm";

try
{
// From here on loggedUser is non-null, because a null user was redirected by the rights check. The
// connection is opened under the user's name and released in the finally block below.
con = G.getDB6000().getConnection(loggedUser.getName());

// The third argument selects private doors when true and common doors when false. The combined
// myDoors vector is used only to test whether any door exists.
Vector<Door> myPrivateDoors = Door.getDoors(con, loggedUser.getCurEntityId(), true);
Vector<Door> myCommonDoors = Door.getDoors(con, loggedUser.getCurEntityId(), false);
Vector<Door> myDoors = new Vector<Door>();
myDoors.addAll(myPrivateDoors);
myDoors.addAll(myCommonDoors);

out.write("\r\n<html>\r\n    <head>\r\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n        <meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE9\"/>\r\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\r\n        <style type=\"text/css\">\r\n");
// Without the UNLOCK right, CSS hides the span holding the open, unlock and relock buttons. They
// are still written to the page.
if (!loggedUser.checkRight(RIGHT.UNLOCK))
    {
out.write("\r\n            span#buttons{display: none;}\r\n");
    }

// Sets two global script variables: the translated "opening of" text inside a quoted string and
// the numeric current entity id.
out.write("            \r\n        </style>\r\n        <title>Doors</title>\r\n        <script type=\"text/javascript\">\r\n            msgOpening = '");
out.print(lng.get("opening of"));
out.write("';\r\n            entityId = ");
out.print(loggedUser.getCurEntityId());
out.write(";\r\n        </script>\r\n        ");
// door.js is loaded only when there are doors. Otherwise an empty iniPage is defined so the body's
// onload handler still finds a function.
if (myDoors.size()>0)
    {
out.write("<script src=\"scripts/door.js\" type=\"text/javascript\"></script>");
    }
else
    {
out.write("<script type=\"text/javascript\">function iniPage(){}</script>");
    }
out.write("\r\n    </head>\r\n    <body onload=\"iniPage()\">\r\n    <div class='popupbanner' >\r\n ");

//******************************************************************************** banner


out.write("\r\n\r\n<link rel=\"shortcut icon\" type=\"image/ico\" href=\"images/daw.ico\" />\r\n");
out.write('\r');
out.write('\n');
out.write("\r\n\r\n");


// Puts the language object in page scope under "lng" for tags and expressions.
pageContext.setAttribute("lng", lng);

out.write(' ');
out.write('\r');
out.write('\n');


out.write("\r\n\r\n<style type=\"text/css\">\r\n");

// The banner is absolutely positioned and follows the scroll position through a CSS expression for
// MSIE 6. All other browsers use fixed positioning.
String sUserAgent = request.getHeader("user-agent");
if (sUserAgent==null) sUserAgent="";
if (sUserAgent.indexOf("MSIE 6")>=0)
    {
out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");
    }
else
    {
out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");
    }
out.write("\r\n</style>\r\n");
out.write("\r\n <script type=\"text/javascript\" >\r\n     function submitBanner(action) {\r\n        document.getElementById(\"formBannerAction\").value = action;\r\n        document.getElementById(\"formBanner\").submit();\r\n     }\r\n     \r\n     function printFrame() {\r\n        if (parent.frames!=null && parent.frames['framemain']!=null) {\r\n            parent.frames['framemain'].focus();\r\n            parent.frames['framemain'].print();\r\n        }\r\n        else \r\n            window.print();\r\n     }\r\n     \r\n     \r\n");


List<Entity> entities;
// Outside config mode, the chooser lists only the user's own entities, in the order of
// G.getEntities(). In config mode it lists every entity.
if (!loggedUser.isConfigMode())
    {
    int size = loggedUser.getEntities().length;
    // Entity 0 is added first, with one extra slot, only when common users are allowed and the URI
    // contains "adminlistdoors.jsp". The request URI on this page normally does not contain it.
    if (GeneralOptions.isCommonUsersAllowed() && request.getRequestURI().indexOf("adminlistdoors.jsp")>=0) 
        {
        entities = new ArrayList<Entity>(++size);
        entities.add(G.getEntity(0));
        }
    else entities = new ArrayList<Entity>(size);
    for (Entity e: G.getEntities())
        {
        // binarySearch needs the user's entity id array sorted ascending. The loop stops once the
        // list holds size entries. For example, with user ids {2,5} and entity 0 added, size is 3
        // and the loop ends after adding entities 2 and 5.
        if (Arrays.binarySearch(loggedUser.getEntities(), e.getId())>=0)
            {
            entities.add(e);
            if (entities.size()>= size) break;    
            }    
        }
    }
else
    {
    entities = G.getEntities();
    }

out.write("\r\n </script>\r\n<span class=\"noprint\" style=\"margin:0;\">\r\n    <form id=\"formBanner\" name=\"banner\" method=\"post\" action=\"submitBanner\" style='margin:0;' target=\"_top\">\r\n        <div style=\"position:absolute;left:16px;top:40px;color:silver;font-size:xx-small\">");
out.print(TheContext.getAppName());
out.write(' ');
out.write('V');
out.print(G.getVersion());
out.write(' ');
out.print(Server6000.getDbmName());
out.write("</div>\r\n        <input type=\"hidden\" name=\"formBannerAction\" id=\"formBannerAction\" value=\"\">\r\n        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class='banner'>\r\n            <tr>\r\n                <td rowspan=\"2\" valign=\"top\">\r\n                    <div align=\"left\"><img src=\"images/daw.png\"></div>\r\n                </td>\r\n                <td width=\"100%\" >                    \r\n                ");
                
                if (pageOnChangeEntity!=null)
                    {
                    // With several entities, a select posts the "entity" action together with the
                    // return page. With exactly one entity outside config mode, only its name is
                    // shown. With none, nothing is shown.
                    if (entities.size()>1)
                        {
out.write("\r\n                        <input type=\"hidden\" name=\"page\" value=\"");
// The return page is escaped for a double-quoted attribute, so "a.jsp?x=1&y=2" is written with
// &amp;.
out.print(pageOnChangeEntity.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"));
out.write("\">\r\n                        <select name='entity' onchange=\"submitBanner('entity')\"  style='margin-left:140px;background-color:#F2F2F8;color:#000066;font-size: 12px;font-weight: bold;font-family: Verdana, Arial, Helvetica, sans-serif;' >\r\n                    ");
                
                        for (Entity e: entities) { out.write("\r\n                            <option value=\"");
out.print(e.getId());
out.write('"');
out.write(' ');
// Marks the current entity so the select opens on it.
out.print( loggedUser.getCurEntityId() == e.getId() ? "selected" : ""  );
out.write(' ');
out.write('>');
out.print( escapeHtml(e.getName())     );
out.write("\r\n                    ");
 }
                        
out.write("\r\n                        </select>\r\n                    ");
                    }
                  else if (entities.size()==1 && !loggedUser.isConfigMode())
                    {
out.write("        \r\n                    <span style='line-height:16px;margin-left:10px;color:#F2F2F8;font-size: 16px;font-family: Verdana, Arial, Helvetica, sans-serif;font-style: italic' >\r\n                        ");
out.print(escapeHtml(entities.get(0).getName()));
out.write("\r\n                    </span>\r\n                    ");
 
                    }
                    }
                
                if (!Server6000.isConnected())
                    out.print("<span style='margin-left:100px;background-color:white;color:red; font-weight:bold; border:1px solid red'>&nbsp;ACCESS CONTROL DISCONNECTED&nbsp;</span>");

out.write("\r\n                    <td colspan=\"2\" valign=bottom nowrap align=\"right\" style=\"color:#F2F2F8; padding-right:4px; \" >\r\n                    ");
// The user name is passed through HTML.nowrap before it is written in the right-hand cell.
out.print(HTML.nowrap(loggedUser.getName()));
out.write("\r\n                </td>\r\n            </tr>\r\n            <tr><td align='left' class='menu'>\r\n");

                // The menu links appear only while the user's password is valid. Config mode shows
                // entity and door administration, and normal mode shows users, events, doors and
                // programmation by right.
                if (loggedUser.isPasswordValid()) 
                {
                if (loggedUser.isConfigMode())
                    {

out.write("\r\n                <a href=\"listentities.jsp\" target=\"_top\" class='");
// A link gets the buttonTitle class when the request URI contains the given substring. Each link
// tests its own substring.
out.print( request.getRequestURI().indexOf("entit")>=0?"buttonTitle":"" );
out.write('\'');
out.write('>');
out.print( lng.get("entities"));
out.write("</a>\r\n           ");

                    // The administration doors link needs at least one entity in the chooser list.
                    if (entities.size()>0)
                        {

                        
out.write("                        \r\n                <a href=\"adminlistdoors.jsp\"target=\"_top\" class='");
out.print( request.getRequestURI().indexOf("adminlistdoors.jsp")>=0?"buttonTitle":"" );
out.write("'>");
out.print( lng.get("doors"));
out.write("</a>\r\n            ");

                        }

out.write('\r');
out.write('\n');

                    }
                else
                    {


out.write("\r\n                <a href=\"listusers.jsp\" target=\"_top\" class='");
out.print( request.getRequestURI().indexOf("tuser")>=0?"buttonTitle":"" );
out.write("'>");
out.print( lng.get("users"));
out.write("</a>\r\n");
if (loggedUser.checkRight(RIGHT.EVENT))
                    {
out.write("\r\n                <a href=\"listevents.jsp\" target=\"_top\" onclick=\"this.style.cursor='wait'\" class='");
out.print( request.getRequestURI().indexOf("listevents.jsp")>=0?"buttonTitle":"");
out.write("'>");
out.print( lng.get("events"));
out.write("</a>\r\n");
}
if (loggedUser.checkRight(RIGHT.VIEW))
                    {
out.write("\r\n                <a href=\"listdoors.jsp\" target=\"_top\" class='");
out.print(request.getRequestURI().indexOf("listdoors.jsp")>=0?"buttonTitle":"");
out.write("'>");
out.print(lng.get("doors"));
out.write("</a>\r\n");
}
if (loggedUser.checkRight(RIGHT.VIEW))
                    {
out.write("\r\n                <a href=\"frameprogrammation.jsp\" target=\"_top\" class='");
out.print( request.getRequestURI().indexOf("blank")>=0?"buttonTitle":"" );
out.write("'>");
out.print( lng.get("programmation"));
out.write("</a>\r\n");
}

out.write('\r');
out.write('\n');

                    }

out.write("\r\n                <a href=\"optionslist.jsp\" target=\"_top\" class='");
out.print( request.getRequestURI().indexOf("option")>=0?"buttonTitle":"" );
out.write('\'');
out.write('>');
out.print( lng.get("options"));
out.write("</a>        \r\n");
 } 

out.write("\r\n                <td nowrap style=\"color:#F2F2F8;padding-right:10px\" >");
 
                // Only database administrators with a valid password see the checkbox that
                // switches config mode through the banner form.
                if (loggedUser.isAdminDbm() && loggedUser.isPasswordValid()) {
                
                
out.write("\r\n                    <input id='admin' name=config type=checkbox value=\"true\" ");
out.print(loggedUser.isConfigMode()?"checked":"");
out.write(" onclick=\"submitBanner('config')\"><label for=\"admin\">");
out.print(lng.get("Administration"));
out.write("</label>\r\n                ");
}

out.write("</td>\r\n                <td align=\"right\" style=\"padding-right:4px\" align=\"bottom\">\r\n                        <table cellspacing=\"0\" cellpadding=\"0\"><tr>\r\n                            <td>");
// The help tag is created fresh for each request rather than pooled. The instance manager is told
// about it before use and destroys it after doTag.
TagHelp th=new TagHelp();            
_jsp_getInstanceManager().newInstance(th);
th.setJspContext(_jspx_page_context);
th.setHref(help);
th.setLocale(lng.getLocale().toString());
th.setTarget("help");
th.doTag();
_jsp_getInstanceManager().destroyInstance(th);
// The print button calls printFrame, which prints the framemain frame when it exists and the
// window otherwise.
out.write("</td>\r\n                            <td style=\"padding-left:4px\"><a class='toolbar' title=\"");
out.print(lng.get("Print"));
out.write("\" onclick=\"printFrame()\"><img  src='images/print.gif'></a></td>\r\n                            <td style=\"padding-left:4px\"><a class='toolbar' title=\"");
out.print(("logout"));
out.write("\" onclick=\"submitBanner('logout')\"><img src='images/exit.gif'></a></td>\r\n                        </table>\r\n            </td></tr>\r\n        </table>\r\n</form>\r\n</span>\r\n");
out.write('\r');
out.write('\n');

out.write("\r\n    <h1 >");
out.print(lng.get("doors"));
out.write("</h1>\r\n    </div>\r\n    <div class=\"noprint\" style=\"height:50px\" >&nbsp;</div>\r\n    <div style=\"height:60px\" >&nbsp;</div>\r\n    <span id=\"buttons\" class=\"noprint\">");
// The popup tag follows the classic tag lifecycle: set the context and attributes, call
// doStartTag, then run the body loop and doEndTag. The reused flag decides whether the finally
// block releases and destroys the handler or whether it went back to the pool.
TagPopup tp=(TagPopup)_jspx_tagPool_tp_popup_top_right.get(TagPopup.class);
boolean _jspx_th_tp_popup_0_reused=false;
try {
tp.setPageContext(_jspx_page_context);
tp.setParent(null);
tp.setTop(60);
tp.setRight((java.lang.Integer) new Integer(0));
int _jspx_eval_tp_popup_0 = tp.doStartTag();
// When doStartTag asks for buffering, meaning neither SKIP_BODY nor EVAL_BODY_INCLUDE, output is
// redirected into a BodyContent that the tag receives. popBody below restores the page writer.
if (_jspx_eval_tp_popup_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
if (_jspx_eval_tp_popup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
out = _jspx_page_context.pushBody();
tp.setBodyContent((BodyContent) out);
tp.doInitBody();
}
do {
// The three buttons start disabled and call onOpen, onUnlock and onLock. The span around them is
// hidden by the CSS rule above when the user lacks UNLOCK.
out.write("\r\n        <table align=\"right\" style=\"\" >\r\n            <tr><td><input type=\"button\" class=\"button\" id='open' onclick='onOpen()' value=\"");
out.print( lng.get("open"));
out.write("\" disabled>\r\n            <td><input type=\"button\" class=\"button\" id='unlock' onclick='onUnlock()' value=\"");
out.print( lng.get("unlock"));
out.write("\" disabled>\r\n            <td><input type=\"button\" class=\"button\" id='relock' onclick='onLock()' value=\"");
out.print( lng.get("relock"));
out.write("\" disabled>\r\n        </table>\r\n    ");
// The body is written again for as long as the tag returns EVAL_BODY_AGAIN.
int evalDoAfterBody = tp.doAfterBody();
if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
break;
} while (true);
if (_jspx_eval_tp_popup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
out = _jspx_page_context.popBody();
}
}
// SKIP_PAGE ends the request here. The enclosing finally blocks still release the database
// connection and the page context.
if (tp.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
return;
}
_jspx_tagPool_tp_popup_top_right.reuse(tp);
_jspx_th_tp_popup_0_reused = true;
} finally {
if (!_jspx_th_tp_popup_0_reused) {
tp.release();
_jsp_getInstanceManager().destroyInstance(tp);
}
}
out.write("</span>\r\n            <table align=\"center\">\r\n                ");
// The door table appears only when at least one door exists. Its three columns hold private doors,
// a spacer and common doors, each filled by list.
if (myDoors.size()>0)
            {
out.write("\r\n                <tr><td>\r\n                    <table class='list'>\r\n                        <tr class=\"rowhead\">\r\n                            <th>");
out.print(lng.getTitle("private_doors"));
out.write("\r\n                            <td width=\"100\">\r\n                            <th>");
out.print(lng.getTitle("common_doors"));
out.write("\r\n                            <tr>\r\n                            <td valign=\"top\">\r\n                                ");
list(myPrivateDoors, out);
out.write("\r\n                            <td>\r\n                            <td valign=\"top\">\r\n                                ");
list(myCommonDoors, out);
// The fast mode checkbox calls doors.onTimer on every click.
out.write("\r\n                        <tr><td  class='rowbutton' colspan=\"3\" align=\"center\">                            \r\n                            <input type=\"checkbox\" id='fast' onclick=\"doors.onTimer()\">");
out.print(lng.get("fast mode"));
out.write("\r\n                   </table>\r\n                   ");

                   }
                
                

out.write("\r\n            </table>\r\n    <div id=\"sound\"></div>\r\n    <div id=\"message\" class=\"message\"></div>\r\n    <div style=\"vertical-align: top;\"></div>\r\n    </body>\r\n</html>\r\n");

} // end try
finally
{
// The connection is released on every path, including a redirect-free SKIP_PAGE return and
// exceptions.
if (con!=null)
    {
    con.release();
    }
}

out.write("    \r\n\r\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException is ignored on purpose. For other errors, buffered output is flushed if
      // the response is already committed and cleared otherwise, so an error page starts from an
      // empty buffer.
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
        // Without a page context, the error is wrapped in a ServletException and thrown to the
        // container.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit, including the early redirect returns, so the pooled page context is
      // always returned to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
