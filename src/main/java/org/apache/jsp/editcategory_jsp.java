/*
 * Serves the page that shows, creates, updates and deletes a category and its eight programmes for
 * the logged user's current entity. Each request runs these steps in order: method filtering,
 * entity selection from the entityId parameter, the VIEW right check and the entity-mode redirect.
 * It then opens a database connection under the user's name. POST requests are handled first and
 * always end in a redirect into frameprogrammation.jsp. Other requests render the edit form, with
 * week, door and calendar selectors for each programme. Script data written into the page (one
 * array per week and hidden timezone divs) lets the browser fill each programme's day rows when a
 * week is chosen, and the connection is released in a finally block on every path.
 */
package org.apache.jsp;

import Utils.Connection;
import Utils.DinecException;
import Utils.Language;
import Utils.Parse;
import Utils.SqlFormat;

import app.LoggedUser;
import app.RIGHT;

import data.Category;
import data.CategoryProg;
import data.Door;
import data.G;
import data.GeneralOptions;
import data.Timezone;
import data.Week;

import dbm.Server6000;

import java.io.IOException;
import java.net.URLEncoder;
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
import tag.misc.TagPopup;
import tag.misc.TimeZone;
import tag.select.SelectCalendar;
import tag.select.SelectDoor;
import tag.select.SelectWeek;

/**
 * Renders the category editor; the static right below is checked for the current entity before any
 * database work.
 */
public final class editcategory_jsp extends HttpJspBase
    implements JspSourceDependent,
                 JspSourceImports {

  /*
   * Require RIGHT.VIEW
   */
  static final RIGHT rightWanted=RIGHT.VIEW;


    /**
     * Shared factory that supplies and later takes back the per-request page context in
     * _jspService.
     */
    private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Maps each included fragment and tag library path to a timestamp; filled once in the static
   * block and returned by getDependants.
   */
  private static Map<String,Long> _jspx_dependants;

  /**
   * Package imports reported through getPackageImports; built once and never changed afterwards.
   */
  private static final Set<String> _jspx_imports_packages;

  /**
   * Single-class imports reported through getClassImports.
   */
  private static final Set<String> _jspx_imports_classes;

  static {
    _jspx_dependants = new HashMap<String,Long>(5);
    _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/scripts/format.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/tlds/select.tld", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/loggedUser.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
    _jspx_imports_packages = new HashSet<String>();
    _jspx_imports_packages.add("app");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new HashSet<String>();
    _jspx_imports_classes.add("java.sql.ResultSet");
    _jspx_imports_classes.add("java.sql.Statement");
  }

  /**
   * Pool of popup tag handlers with top and right attributes; created in _jspInit, borrowed and
   * returned in _jspService, released in _jspDestroy.
   */
  private TagHandlerPool _jspx_tagPool_misc_popup_top_right;

  /**
   * Both lazy fields are volatile so the double-checked locking in their getters publishes a fully
   * built object to other threads.
   */
  private volatile ExpressionFactory _el_expressionfactory;
  private volatile InstanceManager _jsp_instancemanager;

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
   * The outer null check skips locking once the factory exists; the inner check under the lock
   * stops two racing threads from each creating one.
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

  /**
   * Same lazy pattern as the expression factory; the manager injects and destroys each tag
   * instance created per request.
   */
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

  public void _jspInit() {
    _jspx_tagPool_misc_popup_top_right = TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_misc_popup_top_right.release();
  }

  public void _jspService(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException {

    final String _jspx_method = request.getMethod();
    // Any other method gets 405, except an error dispatch, which is let through whatever its
    // method.
    if (!("GET".equals(_jspx_method) || "POST".equals(_jspx_method) || "HEAD".equals(_jspx_method) || DispatcherType.ERROR.equals(request.getDispatcherType()))) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET POST or HEAD");
      return;
    }

    final PageContext pageContext;
    HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    JspWriter out = null;
    final Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html;charset=utf-8");
      // Session enabled, 8192-character buffer, autoflush on; the later redirects only work while
      // this buffer has not yet been committed.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      String userAgent = request.getHeader("user-agent");

      // A missing header becomes empty so the indexOf test cannot throw; the doctype is written
      // for every agent without the MSIE 6 marker.
      if (userAgent==null)
          userAgent = "";
      if (userAgent.indexOf("MSIE 6")<0) {
    out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");
}
      out.write('\r');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      
    LoggedUser loggedUser = LoggedUser.get( session );
    // Without a logged user the language comes from the request locale; the right check below then
    // redirects such a request anyway.
    Language lng = loggedUser==null ? new Language( request.getLocale() ) : loggedUser.getLng();
    String entityIdParam = request.getParameter("entityId");
    if (entityIdParam != null) {
      // A non-numeric entityId makes parseInt throw, which reaches the outer catch and the page's
      // error handling. Example: entityId=3 while the current entity is 1 sets the current entity
      // to 3 before rights are checked.
      final int requestEntityId = Integer.parseInt(entityIdParam);
      if (requestEntityId > 0) {
        if (loggedUser != null && loggedUser.getCurEntityId() != requestEntityId)
          loggedUser.setCurEntityId(requestEntityId);
      }
      else if (!GeneralOptions.isCommonUsersAllowed()) {
        // Zero or negative entityId is refused unless common users are allowed.
        response.sendRedirect(response.encodeRedirectURL("home.jsp"));
        return;
      }
    }

    //check requested right
    if (rightWanted!=null){
      // Anonymous users go to home.jsp with checkaccess holding the encoded target. Example:
      // /app/editcategory.jsp?id=7 becomes checkaccess=%2Fapp%2Feditcategory.jsp%3Fid%3D7.
      if (loggedUser==null){
          String sTarget = request.getRequestURI();
          if (request.getQueryString()!=null)
              sTarget += "?" + request.getQueryString();
          String sURL = "home.jsp?checkaccess="+URLEncoder.encode(sTarget,"utf-8");
          response.sendRedirect( response.encodeRedirectURL(sURL));
          return;        
      }
      // Rights are looked up for the current entity, so a switch made from entityId above is
      // already in effect here.
      if (!loggedUser.getRights( loggedUser.getCurEntityId() ).contains(rightWanted)) {
        response.sendRedirect( response.encodeRedirectURL( "home.jsp"));
        return;        
      }
    }
    // In entity mode an entity without an org sends the user to listentities.jsp; the three named
    // pages are exempt so they stay reachable in that state.
    if( G.isModeEntity() && G.getOrg(loggedUser.getCurEntityId())==null
            && request.getRequestURI().indexOf("listentities.jsp")<0
            && request.getRequestURI().indexOf("editentity.jsp")<0
            && request.getRequestURI().indexOf("optionchangelogin.jsp")<0){
        response.sendRedirect( response.encodeRedirectURL("listentities.jsp"));
        return;
    }
    // Only probes the server link; nothing rendered below reads the result.
    if (!Server6000.isConnected())
        Server6000.triggerConnectionTest(0); 
    
      out.write('\n');
 
       // Starts as null so the finally block releases only a connection that was actually
       // obtained.
       Connection con=null;
       try{
            con = G.getDB6000().getConnection(loggedUser.getName());
            // An id of 0 selects the new-category path; any other value loads an existing
            // category.
            int id = Parse.getInt( request.getParameter("id") );
            boolean enableEncoding = true;
            // Without the PROG right a POST is refused and the user is sent back to view the
            // category, while a GET renders read-only with enableEncoding false. Example: id 12
            // redirects to frameprogrammation.jsp?select=editcategory.jsp%3Fid%3D12, so the query
            // travels inside select.
            if(!loggedUser.getRights(loggedUser.getCurEntityId()).contains(RIGHT.PROG)){
                if (request.getMethod().equals("POST")){
                    response.sendRedirect("frameprogrammation.jsp?select=editcategory.jsp"+URLEncoder.encode("?id=","utf-8")+id);
                    return;
                }
                enableEncoding = false;
            }
            Category cat=null;
            // A new category is inserted into the current entity on POST and reopened by its new
            // id; a GET shows a blank Category instead.
            if (id==0) {
                if (request.getMethod().equals("POST")){
                    cat = Category.insert (con, request,  loggedUser.getCurEntityId()  );
                    response.sendRedirect("frameprogrammation.jsp?select=editcategory.jsp"+URLEncoder.encode("?id=","utf-8")+ cat.getId());
                    return;
                }
                cat = new Category();
            }else {
                // A missing category throws DinecException, which the outer catch turns into the
                // page's error handling.
                cat = Category.get(con, id);
                if (cat==null) 
                    throw new DinecException("Category "+ id+" not found");
                // A category that belongs to another entity is never shown; the user gets only the
                // frame page.
                if (cat.getEntityId()!= loggedUser.getCurEntityId() ){
                    response.sendRedirect("frameprogrammation.jsp");
                    return;
                }
                // When both buttons are posted, update wins. Delete leaves without an id because
                // the row is gone, and a POST with neither parameter just redisplays the category.
                if (request.getMethod().equals("POST")){
                    if (request.getParameter("update")!=null)
                        cat.update( con, request, loggedUser);
                    else if (request.getParameter("delete")!=null)
                    {
                        cat.delete(con, loggedUser);
                        response.sendRedirect("frameprogrammation.jsp");
                        return;
                    }
                    response.sendRedirect("frameprogrammation.jsp?select=editcategory.jsp"+URLEncoder.encode("?id=","utf-8")+cat.getId());
                    return;
                }
            }
            // Unreachable for the paths above, but guards the rendering below, which dereferences
            // cat everywhere.
            if (cat==null)
                throw new DinecException("Category "+ id+" not found");
            // Loaded once per request and shared by all eight programme blocks.
            List<Week> weeks = Week.getWeeks(con,loggedUser.getCurEntityId());
            Door[] doors = Door.getDoors (con, loggedUser.getCurEntityId());
          
      out.write('\n');
      out.write('\n');
      out.write('\n');
      // Exposes the language under the page attribute lng for tags that read it from the page
      // context.
      _jspx_page_context.setAttribute("lng", lng);
      out.write(" \n<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\n        <title>");
      // The entity name is escaped because it is user-entered text placed into HTML.
      out.print(escapeHtml(G.getEntity(loggedUser.getCurEntityId()).getName()));
      out.write(':');
      out.print(lng.get("Category"));
      out.write("</title>\n        <script type=\"text/javascript\" src=\"scripts/framecontrol.js\"></script> \n        ");
      // Puts the localized validation messages into script globals for format.js.
      out.write("<script type=\"text/javascript\" src=\"scripts/format.js?1\"></script>\r\n<script type=\"text/javascript\">\r\nsTimeNotValid = '");
      out.print(lng.get("Invalid_time") );
      out.write("';\r\nsDateNotValid = '");
      out.print(lng.get("Invalid_date") );
      out.write("';         ");
      out.write("\r\nsValueNotValid = '");
      out.print(lng.get("Invalid_value") );
      out.write("';\r\nhSymbol = '");
      out.print( lng.get("h") );
      out.write("'\r\n</script>\r\n\r\n");
      out.write("\n        <script type=\"text/javascript\">\n        ");

            // Writes one script array per week, named week plus its id, with its timezone ids as
            // formatted by SqlFormat.list. onChangeWeek reads entries 0 to 7, and an entry of 0 or
            // less means no timezone for that day.
            for(Week week : weeks){
                int[] tzIds = week.getTimeZones();
                out.println("var week"+week.getId()+" = ["+SqlFormat.list(tzIds)+"];");
            }
        
      out.write("  \n            function iniPage () {\n                ");
            // if entry was not granted, disable the form
            if (!enableEncoding){
                
      out.write("\n                    enableDiv(\"formId\", false);\n                ");
            
            }else{
                
      out.write("\n                    ctrl = document.getElementById('initialFocus');\n                    if (ctrl!=null){\n                        ctrl.focus();\n                        setNotEmpty(ctrl);\n                    }\n                ");
            
            }
            
      // onChangeWeek collapses a programme to 36px and clears its eight day cells for week 0 or
      // 'NULL'. Otherwise it copies each day's hidden divtz template into the cell and expands the
      // frame. The calendar functions keep one calendar iframe open at a time, and lastCalId stops
      // the iframe from reloading when the selection has not changed.
      out.write("\n            }\n            function onChangeWeek(prog, weekid)\n            {                \n                if (weekid==0 || weekid=='NULL'){\n                    document.getElementById (\"frame\"+prog).style.height=\"36px\";\n                    for ( i=0; i<8; i++)\n                        document.getElementById (\"\"+prog+i).innerHTML=\"\";\n                }\n                else{\n                    for ( i=0; i<8; i++){\n                        tzid = eval(\"week\"+weekid)[i];\n                        if (tzid>0)\n                            document.getElementById (\"\"+prog+i).innerHTML = document.getElementById( \"divtz\"+tzid  ).innerHTML;\n                        else\n                            document.getElementById (\"\"+prog+i).innerHTML = \"<div style='width:385px'></div>\";\n                    }\n                    document.getElementById (\"frame\"+prog).style.height=\"auto\";\n                }\n            }\n            var lastCalId = -1;\n            var lastFrameCal;\n            function onChangeCalendar (ctrlId)\n");
      out.write("            {\n                var frameCal = document.getElementById(ctrlId+'Frame');\n                if (frameCal==lastFrameCal && frameCal.parentNode.parentNode.style.display == \"table-row\"){\n                    var oSel = document.getElementById(ctrlId);\n                    if (oSel){\n                        var calendarid = oSel.options[oSel.selectedIndex].value;\n                        if (calendarid!=lastCalId ){\n                            lastCalId = calendarid;\n                            frameCal.src ='editcalendar.jsp?small&calendarId='+calendarid;\n                        }\n                    }\n                }\n            }\n            function onToggleCalendar (ctrlId)\n            {\n                var frameCal = document.getElementById(ctrlId+'Frame');\n                if (frameCal != lastFrameCal){\n                    if (lastFrameCal) lastFrameCal.parentNode.parentNode.style.display=\"none\";\n                    lastFrameCal = frameCal;\n                    lastCalId=-1;\n                }\n                if (frameCal.parentNode.parentNode.style.display == \"table-row\"){\n");
      out.write("                    frameCal.parentNode.parentNode.style.display=\"none\";\n                }else{\n                    frameCal.parentNode.parentNode.style.display=\"table-row\";\n                    onChangeCalendar(ctrlId);\n                }\n            }\n        </script>\n    </head>\n    <body onload=\"iniPage()\">\n    <script type=\"text/javascript\" src=\"scripts/formExitControl.js\"></script>\n    <script type=\"text/javascript\" src=\"scripts/formUtils.js\"></script>\n");
      out.write("\r\n\r\n<style type=\"text/css\">\r\n");

// Read again because the earlier header variable belongs to a separate block; it picks the banner
// positioning below.
String sUserAgent = request.getHeader("user-agent");

if (sUserAgent==null)
    sUserAgent = "";

// MSIE 6 agents get an absolutely placed banner that follows the scroll position through a CSS
// expression; all others get a fixed banner.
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
      out.write("\n<div class='popupbanner' style='width:100%'>\n    <h1 id=\"title\">");
      out.print(escapeHtml(cat.getName()));
      // The 60px spacer keeps the form from starting underneath the fixed banner.
      out.write("</h1>\n</div>\n\n<div style=\"height:60px\" >&nbsp;</div>\n        ");

               // One hidden div per timezone is rendered here; these are the templates
               // onChangeWeek copies into day cells, so they must exist before the programme
               // scripts run.
               List<Timezone> timezones = Timezone.getTimezones(con,loggedUser.getCurEntityId());
                for( Timezone tz : timezones){        
            
      out.write("\n            <div style='display:none' id='divtz");
      out.print(tz.getId());
      out.write("'>\n                ");
      //  misc:TimeZone
      TimeZone _jspx_th_misc_TimeZone_0 = new TimeZone();
      // Simple tags are not pooled: each one is injected, run once and destroyed right away.
      _jsp_getInstanceManager().newInstance(_jspx_th_misc_TimeZone_0);
      _jspx_th_misc_TimeZone_0.setJspContext(_jspx_page_context);
      _jspx_th_misc_TimeZone_0.setTimezone(tz);
      _jspx_th_misc_TimeZone_0.doTag();
      _jsp_getInstanceManager().destroyInstance(_jspx_th_misc_TimeZone_0);
      out.write("\n            </div>\n        ");
}
      out.write("\n        <form id=\"formId\" action=\"editcategory.jsp\" method=\"post\" target='_top'>\n            ");
// Save and delete buttons appear only when the user may edit.
if (enableEncoding){
      out.write("<span class=\"noprint\">");
      //  misc:popup
      TagPopup _jspx_th_misc_popup_0 = (TagPopup) _jspx_tagPool_misc_popup_top_right.get(TagPopup.class);
      boolean _jspx_th_misc_popup_0_reused = false;
      try {
        _jspx_th_misc_popup_0.setPageContext(_jspx_page_context);
        _jspx_th_misc_popup_0.setParent(null);
        _jspx_th_misc_popup_0.setTop(5);
        _jspx_th_misc_popup_0.setRight(new Integer(0));
        int _jspx_eval_misc_popup_0 = _jspx_th_misc_popup_0.doStartTag();
        // SKIP_BODY skips the body. Any result other than EVAL_BODY_INCLUDE sends the body into a
        // pushed BodyContent, which is popped after the loop.
        if (_jspx_eval_misc_popup_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          if (_jspx_eval_misc_popup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.pushBody();
            _jspx_th_misc_popup_0.setBodyContent((BodyContent) out);
            _jspx_th_misc_popup_0.doInitBody();
          }
          do {
            out.write("\n                <table align=\"right\" style=\"\" >\n                    <tr><td><input type=\"submit\" class=\"button\" name=\"update\" id=\"submitBut\" value=\"");
            out.print(lng.get("Save"));
            out.write("\">\n                    ");
 // Delete is offered only for a saved category, that is one with an id above 0.
 if (cat.getId()>0){
            out.write("\n                    <td>");
            // The helper always returns false, so this early return is never taken.
            if (_jspx_meth_misc_deleteButton_0(_jspx_th_misc_popup_0, _jspx_page_context))
              return;
            out.write("\n                    ");
}
            out.write("\n                </table>\n            ");
            // The body repeats only while doAfterBody asks for EVAL_BODY_AGAIN.
            int evalDoAfterBody = _jspx_th_misc_popup_0.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_misc_popup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        // SKIP_PAGE stops the page without returning the handler to the pool; the finally block
        // then releases and destroys it instead.
        if (_jspx_th_misc_popup_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return;
        }
        _jspx_tagPool_misc_popup_top_right.reuse(_jspx_th_misc_popup_0);
        _jspx_th_misc_popup_0_reused = true;
      } finally {
        // Any handler not handed back to the pool, whether after SKIP_PAGE or an exception, is
        // released and destroyed here.
        if (!_jspx_th_misc_popup_0_reused) {
          _jspx_th_misc_popup_0.release();
          _jsp_getInstanceManager().destroyInstance(_jspx_th_misc_popup_0);
        }
      }
      out.write("</span>");
}
      // Posted back as the id parameter; 0 makes the next POST insert a new category.
      out.write("\n            <input type=\"hidden\" name=\"id\" value=\"");
      out.print(cat.getId());
      out.write("\">\n            <table align=\"center\" class=\"edit\">\n            <tr><td >");
      out.print(lng.get("name"));
      // The name input has id initialFocus, which iniPage focuses and the delete button refers to;
      // its length is capped at 32 characters.
      out.write(":<input id=\"initialFocus\" name=\"name\" size=\"40\" maxlength=\"32\" value=\"");
      out.print(escapeHtml(cat.getName()));
      out.write("\">\n            ");

            // One checkbox per option column; the field name is the column's string form and is
            // posted as "true" only when ticked.
            for (Category.COLUMN col : Category.COLUMN.getCheckBoxOptions()){
            
      out.write("  \n                <tr><td><input type=\"checkbox\" name=\"");
      out.print(col);
      out.write('"');
      out.write(' ');
      out.print(cat.getOption(col) ? "checked" : "");
      out.write(" value=\"true\">");
      out.print(lng.get(col.toString()));
      out.write("\n            ");
}
      out.write(" \n            \n            ");

                // print 8 divs weeks
                CategoryProg prog;
                // Programmes are indexed 0 to 7 and shown as Prog 1 to 8. Element ids come from
                // the programme id. Example: programme 15 uses frameprog15, week select prog15,
                // doors prog15door and day cells prog150 to prog157.
                for(int i=0; i<8; i++){
                    prog = cat.getCategoryProg(con, i);
                    String progIdHTML = "prog"+prog.getId();
            
      out.write("\n                <tr><td><div id='");
      out.print( "frame"+progIdHTML );
      out.write("' class='editgroup' style=\"height:36px;overflow:hidden;\" >\n                    <table width=\"100%\"><tr><th height=\"36\" colspan=\"3\">Prog ");
      out.print(i+1);
      out.write(' ');
                    {
                      //  select:Week
                      SelectWeek _jspx_th_select_week_0 = new SelectWeek();
                      _jsp_getInstanceManager().newInstance(_jspx_th_select_week_0);
                      _jspx_th_select_week_0.setJspContext(_jspx_page_context);
                      // The week select is named after the programme so the posted value and
                      // onChangeWeek's prog argument share the same prefix.
                      _jspx_th_select_week_0.setName(progIdHTML);
                      _jspx_th_select_week_0.setEntityId(loggedUser.getCurEntityId());
                      _jspx_th_select_week_0.setSelectedId(prog.getWeekId());
                      _jspx_th_select_week_0.doTag();
                      _jsp_getInstanceManager().destroyInstance(_jspx_th_select_week_0);
                    }
                    
      out.write("\n                        <tr><td><td><td rowspan=\"10\" valign=\"top\">");
      //  select:door
      SelectDoor _jspx_th_select_door_0 = new SelectDoor();
      _jsp_getInstanceManager().newInstance(_jspx_th_select_door_0);
      _jspx_th_select_door_0.setJspContext(_jspx_page_context);
      _jspx_th_select_door_0.setName(progIdHTML+"door");
      _jspx_th_select_door_0.setSpotIcon(true);
      _jspx_th_select_door_0.setDoors(doors);
      _jspx_th_select_door_0.setSelecteds(prog.getDoorIds());
      _jspx_th_select_door_0.setStyle("overflow:auto;border:1px solid gray;background-color:white;height:312px;padding-right:3px");
      _jspx_th_select_door_0.doTag();
      _jsp_getInstanceManager().destroyInstance(_jspx_th_select_door_0);
      out.write("\n                        ");
// Each day cell id is the prefix plus the day's ordinal, which must match the 0 to 7 indexes
// onChangeWeek writes to.
for (Week.COLUMN c :Week.COLUMN.getDays()){
      out.write("\n                        <tr><td>");
      out.print(c.getName(lng));
      out.write(":\n                        <td height=\"32\" id='");
      out.print(progIdHTML+(c.ordinal()));
      out.write("'>\n                        ");
}
      out.write("\n                        <tr><td colspan=\"2\"><img onclick=\"onToggleCalendar('");
      // This id names the calendar select, and with Frame appended the iframe that
      // onToggleCalendar shows.
      out.print(progIdHTML+"CalendarId");
      out.write("')\" style=\"cursor: pointer\" width=\"20\" height=\"20\" align=\"bottom\" src=\"images/show-calendar.gif\" style='vertical-align:bottom' height=\"30\">&nbsp;&nbsp;");
      out.print(lng.getTitle("calendar"));
      out.write(' ');
                    {
                      //  select:Calendar
                      SelectCalendar _jspx_th_select_calendar_0 = new SelectCalendar();
                      _jsp_getInstanceManager().newInstance(_jspx_th_select_calendar_0);
                      _jspx_th_select_calendar_0.setJspContext(_jspx_page_context);
                      _jspx_th_select_calendar_0.setName(progIdHTML+"CalendarId");
                      _jspx_th_select_calendar_0.setEntityId(cat.getEntityId());
                      _jspx_th_select_calendar_0.setSelectedId(prog.getCalendarId());
                      _jspx_th_select_calendar_0.doTag();
                      _jsp_getInstanceManager().destroyInstance(_jspx_th_select_calendar_0);
                    }
                    
      out.write("\n                        <tr style=\"display:none\"><td colspan=\"3\"><iframe id=\"");
      out.print(progIdHTML+"CalendarIdFrame");
      out.write("\" width=\"600\" height=\"280\" frameborder=\"0\"></iframe>\n                    </table>\n                </div>\n                <script type=\"text/javascript\">");

                      // Runs after this programme's cells and the timezone templates are in the
                      // page, so the saved week fills its day rows on load. A week id of 0 or less
                      // leaves the block collapsed at 36px.
                      prog = cat.getCategoryProg(con, i);
                      if (prog.getWeekId()>0){
                        progIdHTML = "prog"+prog.getId();
                
      out.write("\n                    onChangeWeek (\"");
      out.print( progIdHTML );
      out.write('"');
      out.write(',');
      out.print( prog.getWeekId() );
      out.write(");\n                ");
}
                
      out.write("\n                </script>\n                ");
}
            
      out.write("\n            \n            </table>\n        </form>        \n    </body>\n</html>\n");
} finally{
    // The early returns for redirects also pass through here, so every path that obtained a
    // connection releases it.
    if (con!=null)
        con.release();
}

      out.write("    \n");
    } catch (Throwable t) {
      // A partial page is flushed if the response is already committed, otherwise discarded,
      // before the error is passed to the page context. An IOException while doing so is ignored.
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
      // Always returns the page context to the factory, including after redirects and errors.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Replaces the five HTML-special characters with entities. A null input returns null, which
   * JspWriter.print writes as the text null. Example: Tom & "Jerry" becomes Tom &amp;
   * &quot;Jerry&quot;.
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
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

  /**
   * Renders the delete button inside the popup, tied to the name input by its id; it always
   * returns false, so the caller never stops the page here.
   */
  private boolean _jspx_meth_misc_deleteButton_0(JspTag _jspx_th_misc_popup_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  misc:deleteButton
    TagDeleteButton _jspx_th_misc_deleteButton_0 = new TagDeleteButton();
    _jsp_getInstanceManager().newInstance(_jspx_th_misc_deleteButton_0);
    _jspx_th_misc_deleteButton_0.setJspContext(_jspx_page_context);
    _jspx_th_misc_deleteButton_0.setParent(_jspx_th_misc_popup_0);
    _jspx_th_misc_deleteButton_0.setNameCtrlId("initialFocus");
    _jspx_th_misc_deleteButton_0.doTag();
    _jsp_getInstanceManager().destroyInstance(_jspx_th_misc_deleteButton_0);
    return false;
  }
}
