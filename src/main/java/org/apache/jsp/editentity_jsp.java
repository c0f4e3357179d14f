/*
 * Serves the administrator page that shows, creates, updates, deletes or purges one entity.
 * _jspService first checks that a user is logged in with DBM admin rights, then picks the entity
 * from the id parameter: -1 means the user's current entity, 0 means a new one, and any other
 * value is looked up. A POST performs the action and redirects to listentities.jsp; other requests
 * render a banner (entity selector, menu, help, print and logout) followed by the edit form. One
 * database connection, taken before the entity is resolved, is released in a finally block, so
 * redirect paths release it too.
 */
package org.apache.jsp;

import Utils.Connection;
import Utils.DinecException;
import Utils.HTML;
import Utils.Language;
import Utils.Parse;
import Utils.TheContext;
import Utils.js;

import app.LoggedUser;
import app.RIGHT;

import data.Entity;
import data.G;
import data.GeneralOptions;

import dbm.Server6000;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ExpressionFactory;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.InstanceManagerFactory;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.JspSourceImports;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.tomcat.InstanceManager;

import tag.misc.TagDeleteButton;
import tag.misc.TagHelp;
import tag.misc.TagPopup;
import tag.select.Operator;
import tag.select.SelectCategory;

public final class editentity_jsp extends HttpJspBase
    implements JspSourceDependent,
                 JspSourceImports {

  /**
   * Returns the map of included fragments and tag libraries with their timestamps, which lets the
   * Jasper runtime check whether any of them has changed.
   */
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
 * Formats an int for a form field and leaves zero blank: getNot0(0) gives "" and getNot0(12) gives
 * "12", so an unset range bound shows as an empty box.
 */
static class J {
    static public String getNot0(int value){
        return value!=0 ?String.valueOf(value):"";
    }
    
}

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private static final Set<String> _jspx_imports_packages;

  private static final Set<String> _jspx_imports_classes;

  static {
    _jspx_dependants = new HashMap<String,Long>(6);
    _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/banner.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/scripts/format.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/tlds/select.tld", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/adminUser.jspf", Long.valueOf(1598362281129L));
  }

  static {
    _jspx_imports_packages = new HashSet<String>();
    _jspx_imports_packages.add("app");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("javax.servlet.jsp");
  }

  static {
    _jspx_imports_classes = new HashSet<String>();
    _jspx_imports_classes.add("java.util.List");
    _jspx_imports_classes.add("java.util.Vector");
    _jspx_imports_classes.add("java.sql.ResultSet");
    _jspx_imports_classes.add("java.sql.Statement");
    _jspx_imports_classes.add("java.util.ArrayList");
  }

  /**
   * Both fields are volatile because the getters below use double-checked locking; without
   * volatile, another thread could see a partly built object.
   */
  private volatile ExpressionFactory _el_expressionfactory;
  private volatile InstanceManager _jsp_instancemanager;

  /**
   * Creates the expression factory on first use, locking on the servlet instance so that
   * concurrent first requests build only one.
   */
  public ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  public InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * Pool of popup tag handlers configured with top and right. It is filled in _jspInit, borrowed
   * once per request, and released when the servlet is destroyed.
   */
  private TagHandlerPool _jspx_tagPool_popup_top_right;

  public void _jspInit() {
    _jspx_tagPool_popup_top_right = TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_popup_top_right.release();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    // Any method other than GET, POST or HEAD gets 405, except during error dispatch, where the
    // original method may be anything.
    final java.lang.String _jspx_method = request.getMethod();
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)
            && !DispatcherType.ERROR.equals(request.getDispatcherType())) {
      response.sendError(405, "JSPs only permit GET POST or HEAD");
      return;
    }

    final PageContext pageContext;
    HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    JspWriter out = null;
    final java.lang.Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html;charset=utf-8");
      // Arguments: no error page URL, a session is required, an 8192-character buffer, and
      // autoflush on. The buffer lets the redirects further down still work after the doctype has
      // been written.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

    // The doctype is left out when the user-agent contains the MSIE 6 marker; a missing header
    // counts as an empty string.
    String sUserAgent = request.getHeader("user-agent");
    if (sUserAgent==null) sUserAgent = "";
    if (sUserAgent.indexOf("MSIE 6") < 0) {
      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");
    }

      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');

    // Without a session user the locale comes from the request, but that case redirects straight
    // away, so lng is only used for a logged-in user.
    LoggedUser loggedUser =  LoggedUser.get(session);
    Language lng = (loggedUser==null) ? new Language(request.getLocale()) : loggedUser.getLng();

    // check if user is valid and has rights for that page
    if (null==loggedUser) {
      // The original URI and query are passed to home.jsp so the login can return here:
      // /app/editentity.jsp?id=3 becomes home.jsp?checkaccess=%2Fapp%2Feditentity.jsp%3Fid%3D3.
      String sTarget = request.getRequestURI();
      if (request.getQueryString()!=null) {
        sTarget += "?" + request.getQueryString();
      }
      String sURL = "home.jsp?checkaccess=" + URLEncoder.encode(sTarget, "utf-8");
      response.sendRedirect( response.encodeRedirectURL(sURL));
      return;
    }
    else {
        if (!loggedUser.isAdminDbm()) {
            response.sendRedirect( response.encodeRedirectURL("home.jsp"));
            return;
        }
        else if (G.isModeEntity() && G.getOrg(loggedUser.getCurEntityId())==null && 
                  request.getRequestURI().indexOf("listentities.jsp")<0 &&
                  request.getRequestURI().indexOf("editentity.jsp")<0 &&
                  request.getRequestURI().indexOf("optionchangelogin.jsp")<0) {
            response.sendRedirect( response.encodeRedirectURL("listentities.jsp"));
            return;
        }
    }

    // When the access-control server is not connected, a connection test is started; the page
    // still renders and the banner shows a disconnected warning.
    if (!Server6000.isConnected()) Server6000.triggerConnectionTest(0);

      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
 
    // Value of the hidden "page" field posted by the banner entity selector; setting it to null
    // for a new entity hides that selector.
    String pageOnChangeEntity = "editentity.jsp?id=-1";
    String help = "admin.htm#entities";

      out.write('\r');
      out.write('\n');

Connection con = null;
try {
    // The connection is tied to the user's name and stays open for the whole page, because the
    // form below also reads user counts and the keypad prefix through it.
    con = G.getDB6000().getConnection(loggedUser.getName());
    int id = Parse.getInt(request.getParameter("id"));
    Entity en = null;
    // With id -1 the page edits the user's current entity; if there is none, the user is sent to
    // the list to choose one.
    if (id==-1){
        en = G.getEntity(loggedUser.getCurEntityId());
        if (en==null) {
            response.sendRedirect( "listentities.jsp");
            return;
        }
    }
    else if (id==0) {
        // A POST with id 0 creates the entity from the request parameters and makes it the user's
        // current entity before redirecting; a GET shows an empty Entity for input.
        if (request.getMethod().equals("POST")) {
            en = Entity.insert(con, request, loggedUser);
            loggedUser.setCurEntityId(en.getId());
            response.sendRedirect("listentities.jsp");
            return;
        }
        else en = new Entity ();
        pageOnChangeEntity = null;
    }
    else {
        // Any other id, including a negative one other than -1, is looked up; an unknown id raises
        // a DinecException carrying listentities.jsp.
        en = G.getEntity(id);
        if (en==null)
            throw new DinecException ("Entity " + id + " not found", "listentities.jsp");
        // The viewed entity becomes the user's current entity even on GET, so merely opening it
        // switches the banner selection.
        loggedUser.setCurEntityId(en.getId());
        if (request.getMethod().equals("POST")) {
            // The POST action depends on which submit button's name arrived: update (Save) comes
            // first, then delete, then purge. A POST with none of them just redirects.
            if (request.getParameter("update")!=null)
                en.update(con, request, loggedUser);
            else if (request.getParameter("delete")!=null){
                en.delete(con, loggedUser);
            }
            else if (request.getParameter("purge")!=null){
                en.purge(con);
            }
            response.sendRedirect( "listentities.jsp");
            return;
        }
    }
    if (en==null)
        throw new DinecException ("Entity " + id + " not found", "listentities.jsp");

      out.write("\r\n\r\n<html>\r\n    <head>\r\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n        <meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE9\"/>\r\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\r\n        <title>Entity editor</title>\r\n        ");
      out.write("<script type=\"text/javascript\" src=\"scripts/format.js?1\"></script>\r\n<script type=\"text/javascript\">\r\nsTimeNotValid = '");
      out.print(lng.get("Invalid_time"));
      out.write("';\r\nsDateNotValid = '");
      out.print(lng.get("Invalid_date"));
      out.write("';         ");
      out.write("\r\nsValueNotValid = '");
      out.print(lng.get("Invalid_value"));
      out.write("';\r\nhSymbol = '");
      out.print(lng.get("h"));
      out.write("'\r\n</script>\r\n\r\n");
      out.write("\r\n        <script type=\"text/javascript\" src=\"scripts/formUtils.js\"></script>\r\n        <script type=\"text/javascript\">\r\n            function iniPage () {\r\n                var ctrl = document.getElementById('initialFocus');\r\n                if (ctrl!=null){\r\n                    ctrl.focus();\r\n                    setNotEmpty(ctrl);\r\n                }\r\n                initCheckDisplayDiv(\"checkRange\", \"divRange\");\r\n            }\r\n        </script>\r\n    </head>\r\n    <body onload=\"iniPage()\">\r\n    <script type=\"text/javascript\" src=\"scripts/formExitControl.js\"></script> \r\n<div class='popupbanner'>\r\n");
      out.write("\r\n\r\n<link rel=\"shortcut icon\" type=\"image/ico\" href=\"images/daw.ico\" />\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n");

    // Stores the language under "lng" in page scope for the tags used on this page.
    pageContext.setAttribute("lng", lng);

      out.write(' ');
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n<style type=\"text/css\">\r\n");

  // The banner CSS depends on the same user-agent check: for MSIE 6 the banner is absolutely
  // positioned and follows scrolling via an expression, otherwise it uses position:fixed.
  sUserAgent = request.getHeader("user-agent");
  if (sUserAgent==null) sUserAgent = "";
  if (sUserAgent.indexOf("MSIE 6") >=0) {

      out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
      out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");
 }
  else {

      out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");
 }

      out.write("\r\n</style>\r\n");
      out.write("\r\n <script type=\"text/javascript\" >\r\n     function submitBanner(action) {\r\n        document.getElementById(\"formBannerAction\").value = action;\r\n        document.getElementById(\"formBanner\").submit();\r\n     }\r\n     \r\n     function printFrame() {\r\n        if (parent.frames!=null && parent.frames['framemain']!=null) {\r\n            parent.frames['framemain'].focus();\r\n            parent.frames['framemain'].print();\r\n        }\r\n        else \r\n            window.print();\r\n     }\r\n     \r\n     \r\n");

// Outside config mode, the selector lists only the user's own entities, plus entity 0 first when
// common users are allowed and the page is adminlistdoors.jsp. In config mode it lists every
// entity.
List<Entity> _entities;
if (!loggedUser.isConfigMode()){
    int size = loggedUser.getEntities().length;
    if (GeneralOptions.isCommonUsersAllowed() && 
            (request.getRequestURI().indexOf("adminlistdoors.jsp")>=0) ){   
        _entities = new ArrayList<> (++size);
        _entities.add(G.getEntity(0));
    }
    else _entities = new ArrayList<> (size);
            
    // Arrays.binarySearch needs loggedUser.getEntities() sorted ascending. Entities keep G's
    // order, and the loop stops once size entries are collected: for user entities [2,5], size is
    // 2, and the loop ends after adding 2 and 5.
    for (Entity e: G.getEntities()){
        if (Arrays.binarySearch(loggedUser.getEntities(), e.getId()) >=0){
            _entities.add(e);
            if (_entities.size()>=size) break;
        }   
    }
}
else _entities = G.getEntities();

      out.write("\r\n </script>\r\n<span class=\"noprint\" style=\"margin:0;\">\r\n    <form id=\"formBanner\" name=\"banner\" method=\"post\" action=\"submitBanner\" style='margin:0;' target=\"_top\">\r\n        <div style=\"position:absolute;left:16px;top:40px;color:silver;font-size:xx-small\">");
      out.print(TheContext.getAppName());
      out.write(' ');
      out.write('V');
      out.print(G.getVersion());
      out.write(' ');
      out.print(Server6000.getDbmName());
      out.write("</div>\r\n        <input type=\"hidden\" name=\"formBannerAction\" id=\"formBannerAction\" value=\"\">\r\n        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class='banner'>\r\n            <tr>\r\n                <td rowspan=\"2\" valign=\"top\">\r\n                    <div align=\"left\"><img src=\"images/daw.png\"></div>\r\n                </td>\r\n                <td width=\"100%\" >                    \r\n                ");

                // The selector appears only for an existing entity and with at least two choices.
                // With exactly one choice outside config mode, its name is shown as plain text
                // instead.
                if (pageOnChangeEntity!=null){
                    if (_entities.size() >1){

      out.write("\r\n                        <input type=\"hidden\" name=\"page\" value=\"");
      out.print(pageOnChangeEntity);
      out.write("\">\r\n                        <select name='entity' onchange=\"submitBanner('entity')\"  style='margin-left:140px;background-color:#F2F2F8;color:#000066;font-size: 12px;font-weight: bold;font-family: Verdana, Arial, Helvetica, sans-serif;' >\r\n                    ");
                     
                        // The current entity is preselected; names are escaped because they are
                        // user-entered text placed inside HTML.
                        for (Entity e: _entities){

      out.write("\r\n                            <option value=\"");
      out.print(e.getId());
      out.write("\" ");
      out.print(loggedUser.getCurEntityId()==e.getId() ? "selected" : "");
      out.write(' ');
      out.write('>');
      out.print(escapeHtml(e.getName()));
      out.write("\r\n                    ");
 
                        }

      out.write("\r\n                        </select>\r\n                    ");
}
                    else if (_entities.size() ==1 && !loggedUser.isConfigMode()) {

      out.write("        \r\n                    <span style='line-height:16px;margin-left:10px;color:#F2F2F8;font-size: 16px;font-family: Verdana, Arial, Helvetica, sans-serif;font-style: italic' >\r\n                        ");
      out.print(escapeHtml(_entities.get(0).getName()));
      out.write("\r\n                    </span>\r\n                    ");
}
                }

              if (!Server6000.isConnected())
                 out.print("<span style='margin-left:100px;background-color:white;color:red; font-weight:bold; border:1px solid red'>&nbsp;ACCESS CONTROL DISCONNECTED&nbsp;</span>");

      out.write("\r\n                    <td colspan=\"2\" valign=bottom nowrap align=\"right\" style=\"color:#F2F2F8; padding-right:4px; \" >\r\n                    ");
      out.print(HTML.nowrap(loggedUser.getName()));
      out.write("\r\n                </td>\r\n            </tr>\r\n            <tr><td align='left' class='menu'>\r\n");
// The menu is shown only when the user's password is valid. Config mode shows the entity and door
// links; otherwise the user, event, door and programmation links appear according to rights.
if (loggedUser.isPasswordValid()){
 if (loggedUser.isConfigMode()){
 
      out.write("\r\n                <a href=\"listentities.jsp\" target=\"_top\" class='");
      // A link is highlighted when the request URI contains a marker substring; on editentity.jsp,
      // "entit" matches, so the entities link is highlighted.
      out.print(request.getRequestURI().indexOf("entit")>= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("entities"));
      out.write("</a>\r\n           ");
// The admin doors link appears only when at least one entity exists.
if (_entities.size() >0 ){

      out.write("                        \r\n                <a href=\"adminlistdoors.jsp\"target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("adminlistdoors.jsp")>= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("doors"));
      out.write("</a>\r\n            ");
}

      out.write("\r\n");
}
 else {

      out.write("\r\n                <a href=\"listusers.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("tuser")>= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("users"));
      out.write("</a>\r\n");
if (loggedUser.checkRight(RIGHT.EVENT)){

      out.write("\r\n                <a href=\"listevents.jsp\" target=\"_top\" onclick=\"this.style.cursor='wait'\" class='");
      out.print(request.getRequestURI().indexOf("listevents.jsp")>= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("events"));
      out.write("</a>\r\n");
}
   if (loggedUser.checkRight(RIGHT.VIEW)){

      out.write("\r\n                <a href=\"listdoors.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("listdoors.jsp")>= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("doors"));
      out.write("</a>\r\n");
}
   if (loggedUser.checkRight(RIGHT.VIEW)){

      out.write("\r\n                <a href=\"frameprogrammation.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("blank")>= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("programmation"));
      out.write("</a>\r\n");
}
   
}

      out.write("\r\n                <a href=\"optionslist.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("option")>= 0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("options"));
      out.write("</a>        \r\n");

}

      out.write("\r\n                <td nowrap style=\"color:#F2F2F8;padding-right:10px\" >");
// The config-mode checkbox posts the banner form with action "config" through submitBanner, which
// writes the action into the hidden field before submitting.
if (loggedUser.isAdminDbm() && loggedUser.isPasswordValid()){

      out.write("\r\n                    <input id='admin' name=config type=checkbox value=\"true\" ");
      out.print(loggedUser.isConfigMode() ? "checked" : "");
      out.write(" onclick=\"submitBanner('config')\"><label for=\"admin\">");
      out.print(lng.get("Administration"));
      out.write("</label>\r\n                ");
    }

      out.write("</td>\r\n                <td align=\"right\" style=\"padding-right:4px\" align=\"bottom\">\r\n                        <table cellspacing=\"0\" cellpadding=\"0\"><tr>\r\n                            <td>");
 
// The help tag is a simple tag: it is created for this one use, registered with the instance
// manager for injection, and destroyed right after doTag.
TagHelp helpTag = new TagHelp();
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
      out.write("\r\n    <h1>");
      out.print(lng.get("entity"));
      out.write("</h1>\r\n</div>\r\n<div class=\"noprint\" style=\"height:60px\" >&nbsp;</div>\r\n<div style=\"height:60px\" >&nbsp;</div>\r\n        <form action=\"editentity.jsp\" method=\"post\">            \r\n            <span class=\"noprint\">");
// The popup tag follows the classic-tag lifecycle: borrow from the pool, set context, run
// doStartTag, repeat the body while doAfterBody returns EVAL_BODY_AGAIN, then run doEndTag. It
// goes back to the pool only on a normal end.
TagPopup tag1 = (TagPopup)_jspx_tagPool_popup_top_right.get(TagPopup.class);
boolean tag1Reused = false;
try {
tag1.setPageContext(_jspx_page_context);
tag1.setParent(null);
tag1.setTop(60);
tag1.setRight(new Integer(0));
int _jspx_eval_popup_1 = tag1.doStartTag();
if (_jspx_eval_popup_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
  // A body result other than EVAL_BODY_INCLUDE makes the tag buffer its body, so out is swapped
  // for a BodyContent until popBody restores it.
  if (_jspx_eval_popup_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
    out = _jspx_page_context.pushBody();
    tag1.setBodyContent((BodyContent) out);
    tag1.doInitBody();
  }
  do {
      out.write("\r\n                <table align=\"right\" style=\"\" >\r\n                    <tr><td><input type=\"submit\" id=\"submitBut\" class=\"button\" name=\"update\" value=\"");
      out.print(lng.get("Save"));
      out.write("\">\r\n                    ");
// The delete button exists only for a stored entity (id above 0); a new entity has nothing to
// delete.
if (en.getId() > 0) {
      out.write("\r\n                    <td>");
if (_jspx_meth_del_popup_0(tag1, _jspx_page_context))
        return;
      out.write("\r\n                    ");
}
      out.write("\r\n                    <td><input type=\"button\" class=\"button\" onclick='history.back()' value=\"");
      out.print(lng.get("Back"));
      out.write("\">\r\n                </table>\r\n            ");
      int evalDoAfterBody = tag1.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
  } while (true);
  if (_jspx_eval_popup_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
    out = _jspx_page_context.popBody();
  }
}
// When doEndTag returns SKIP_PAGE the page stops here. tag1Reused stays false, so the finally
// block releases the handler instead of pooling it, and the outer finally still releases the
// connection.
if (tag1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
  return;
}
_jspx_tagPool_popup_top_right.reuse(tag1);
tag1Reused = true;
} finally {
  // a tag handler that was not given back to the pool is released here
  if (!tag1Reused) {
    tag1.release();
    _jsp_getInstanceManager().destroyInstance(tag1);
  }
}
      // The hidden id posts back to this page, so the submit buttons reach the same id-based
      // routing above: 0 inserts, a positive id updates, deletes or purges.
      out.write("</span>\r\n            <input type=\"hidden\" name=\"id\" value=\"");
      out.print(en.getId());
      out.write("\">\r\n            <input type=\"hidden\" name=\"firstUserLabelID\" value='");
      out.print(en.getFirstUserLabelID());
      out.write("'>\r\n            <table align=\"center\" class=\"edit\" style=\"width: 500px\">\r\n                <tr><td>");
      out.print(lng.get("name"));
      out.write(":<td><input id='initialFocus' name=\"name\" size=\"40\" maxlength=\"50\" value=\"");
      out.print(escapeHtml(en.getName()));
      out.write("\">\r\n            <tr><td>");
      out.print(lng.get("entity_manager"));
      out.write(":  <td>");
 
Operator opTag = new Operator();
_jsp_getInstanceManager().newInstance(opTag);
opTag.setJspContext(_jspx_page_context);
opTag.setSelected(en.getAdministratorId());
opTag.doTag();
_jsp_getInstanceManager().destroyInstance(opTag);

      out.write("\r\n            <tr><td>");
      out.print(lng.get("users"));
      out.write(":          <td><input name=\"nbUsers\"  size=\"2\" value='");
      out.print(en.getNbUsers());
      // The client-side range for the user count runs from 0 to the total user count read through
      // the connection at render time.
      out.write("' onfocus=\"setMinMaxInt(this,0, ");
      out.print(G.getNbUsers(con));
      out.write(")\">\r\n            <tr><td style=\"vertical-align: top\"><label><input name='firstUserID' value='1' type=\"checkbox\" id='checkRange' ");
      out.print(en.isRange() ? "checked" : "");
      out.write('>');
      out.print(lng.get("Users_range"));
      out.write("</label>:<td><div id=\"divRange\">");
// Three user-range rows are written, for indexes 0 to 2. A bound of 0 appears blank through
// J.getNot0; the checkbox and iniPage's initCheckDisplayDiv control whether divRange is shown.
for (int i=0;i<3; i++){
      out.write("<div>");
      out.print(lng.get("Nr"));
      out.write(" <input name=\"RangeFrom");
      out.print(i);
      out.write("\"  size=\"2\" value='");
      out.print(J.getNot0(en.getRange().getFrom(i)));
      out.write("' onfocus=\"setMinMaxInt(this,0, ");
      out.print(G.getNbUsers(con));
      out.write(",true)\"> ");
      out.print(lng.get("To"));
      out.write(" <input name=\"RangeTo");
      out.print(i);
      out.write("\"  size=\"2\" value='");
      out.print(J.getNot0(en.getRange().getTo(i)));
      out.write("' onfocus=\"setMinMaxInt(this,0, ");
      out.print(G.getNbUsers(con));
      out.write(",true)\"></div>");
}
      out.write("\r\n                </div>                    \r\n            <tr><td>");
      out.print(lng.get("categories"));
      out.write(":     <td><input name=\"nbCategories\"  size=\"2\" value='");
      out.print(en.getNbCategories());
      out.write("' onfocus=\"setMinMaxInt(this,1, 200)\">\r\n            <tr><td>");
      out.print(lng.get("weekly_time_zones"));
      out.write(":          <td><input name=\"nbWeeks\"  size=\"2\" value='");
      out.print(en.getNbWeeks());
      out.write("' onfocus=\"setMinMaxInt(this,1, 250)\">\r\n            <tr><td>");
      out.print(lng.get("daily_time_zones"));
      out.write(":      <td><input name=\"nbTimezones\"  size=\"2\" value='");
      out.print(en.getNbTimezones());
      out.write("' onfocus=\"setMinMaxInt(this,1, 250)\">\r\n            <tr><td>");
      out.print(lng.get("Keypad_prefix"));
      out.write(":      <td><input name=\"keypadPrefix\"  size=\"2\" maxlength=\"3\" value='");
      out.print(en.getKeypadPrefix(con));
      out.write("' onfocus=\"setMinMaxInt(this,0, 999,true)\">\r\n");
// The migration category selector is shown only when common users are allowed, and it lists
// categories of entity 0.
if (GeneralOptions.isCommonUsersAllowed()){
      out.write("\r\n            <tr><td colspan=\"2\">");
      out.print(lng.get("The_entity_users_can_be_migrated_in_this_category"));
      out.write(":\r\n            <tr><td rowspan=\"2\"><td><div style=\"position: absolute; margin-top: -1em\">");
 
SelectCategory selCatTag = new SelectCategory();
_jsp_getInstanceManager().newInstance(selCatTag);
selCatTag.setJspContext(_jspx_page_context);
selCatTag.setName("W_MigrationCatId");
selCatTag.setEntityId(0);
selCatTag.setSelectedId(en.getMigrationCategoryId());
selCatTag.doTag();
_jsp_getInstanceManager().destroyInstance(selCatTag);

      out.write("</div>\r\n");
}
      out.write("                    \r\n            <tr><td colspan=\"2\" align=\"right\">                \r\n                ");
// Purge also requires a stored entity. The onclick returns the value of the confirmation
// expression built by js.confirm, so a false result stops the form submit.
if (en.getId() > 0) {
      out.write("\r\n                <input type=\"submit\" class=\"button\" name=\"purge\" value=\"");
      out.print(lng.get("purge"));
      out.write("\" onclick=\"return(");
      out.print(js.confirm(lng.get("This will cleanup entity") + "\n\n" + lng.get("continue") + "?"));
      out.write(")\" > \r\n                ");
}
      out.write("\r\n            </table>\r\n        </form>\r\n    </body>\r\n</html>\r\n");

} finally{
    // Runs on every exit from the block, including the redirect returns above, so the connection
    // is always released once it has been obtained.
    if (con!=null) con.release();
}

      out.write("    \r\n");
  } catch (Throwable t) {
    // SkipPageException ends the page without error handling. For other failures, a buffer that is
    // already committed is flushed, otherwise it is cleared, and then the page context's exception
    // handling takes over.
    if (!(t instanceof SkipPageException)){
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        try {
          if (response.isCommitted()) {
            out.flush();
          } else {
            out.clearBuffer();
          }
        } catch (IOException e) {}
      if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      else throw new ServletException(t);
    }
  } finally {
    // Releases the page context on every path, including the early redirects and the 405 exit.
    _jspxFactory.releasePageContext(_jspx_page_context);
  }
}

  /**
   * Adds the delete button inside the popup as a child tag, passing initialFocus (the name input's
   * id) as its name-control id. It always returns false, so the caller never stops the page here.
   */
  private boolean _jspx_meth_del_popup_0(JspTag _jspx_th_popup_0, PageContext _jspx_page_context)
          throws Throwable {

    TagDeleteButton delTag = new TagDeleteButton();
    _jsp_getInstanceManager().newInstance(delTag);
    delTag.setJspContext(_jspx_page_context);
    delTag.setParent(_jspx_th_popup_0);
    delTag.setNameCtrlId("initialFocus");
    delTag.doTag();
    _jsp_getInstanceManager().destroyInstance(delTag);
    return false;
  }

  /**
   * Escapes the five HTML-special characters: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null
   * input returns null, which out.print writes as the text "null".
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length() + 16);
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

}
