/*
 * Serves a web page that shows one holiday calendar as a year grid and, for an allowed user, lets
 * them save day types or remove the calendar. Each request first checks the HTTP method, the
 * logged user, the entity and the user's rights, any of which can end it with a redirect. It then
 * borrows a database connection and loads a Holiday. On an editable POST it applies the submitted
 * day changes or the delete/clear command. Finally it writes the HTML: a fixed banner with year
 * navigation and buttons, a 12×31 day table and a legend. Popup tag handlers come from pools
 * created in _jspInit and released in _jspDestroy, and the connection is released in a finally
 * block.
 */
package org.apache.jsp;

import Utils.Connection;
import Utils.Language;
import Utils.Parse;
import Utils.js;

import app.LoggedUser;
import app.RIGHT;

import data.G;
import data.GeneralOptions;
import data.Holiday;

import dbm.Server6000;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.FastDateFormat;

import tag.misc.TagDeleteButton;
import tag.misc.TagPopup;

/**
 * The class implements JspSourceDependent and JspSourceImports so the JSP container can read the
 * included fragments and the imports through the three getters below.
 */
public final class editcalendar_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * The access check in _jspService tests this constant, so every request needs the VIEW right on
   * the current entity. Because it is never null, that check also makes sure loggedUser is
   * non-null for the rest of the method.
   */
  static final RIGHT rightWanted = RIGHT.VIEW;
  /**
   * A single factory shared by all instances; it hands out and takes back the PageContext for each
   * request.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each included fragment path to a timestamp. getDependants returns it so the container can
   * notice when an included fragment changes.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(4);
    _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/scripts/format.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/loggedUser.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
  }

  /**
   * The package and class imports of the page, returned as they are by getPackageImports and
   * getClassImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("app");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("java.text");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("org.apache.commons.lang3.time.FastDateFormat");
  }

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
   * These are volatile so that the double-checked lazy setup in the two getters below shows a
   * fully built object to other threads without locking on every call.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Builds the EL expression factory on first use, inside a lock on this servlet. The second null
   * check stops two threads that raced past the first check from both building it.
   */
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

  /**
   * Lazily gets the instance manager with the same double-checked pattern. The tag code uses it to
   * create and destroy tag handlers that are not returned to a pool.
   */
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
   * There is one pool for each distinct set of attributes that the popup tag is used with
   * (style+left, left only, right only), so a reused handler always had the same setters called on
   * it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_popup_style_left;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_popup_left;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_popup_right;

  /**
   * Creates the three pools once, before any request. _jspService calls get and reuse on them, so
   * they must exist before the first request is served.
   */
  public void _jspInit() {
    _jspx_tagPool_popup_style_left = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_popup_left = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_popup_right = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  /**
   * Releases every pooled handler when the servlet is taken out of service. It matches the three
   * pools created in _jspInit.
   */
  public void _jspDestroy() {
    _jspx_tagPool_popup_style_left.release();
    _jspx_tagPool_popup_left.release();
    _jspx_tagPool_popup_right.release();
  }

  /**
   * Handles one request from top to bottom: method check, page context setup, login and rights
   * checks, optional calendar change, and HTML output. Any failure is caught at the end and handed
   * to the page context's error handling.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD are served, plus any request dispatched as an error page. For
    // example, a PUT gets a 405 response and nothing else is written.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && !javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET POST or HEAD");
      return;
    }

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html;charset=utf-8");
      // Asks for a session, an 8192-character output buffer and autoflush. Because the output is
      // buffered, the redirects further down still work, since nothing has been committed yet.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\r');
      out.write('\n');

    // A missing User-Agent header becomes an empty string so the indexOf test below cannot throw.
    String sUserAgent = request.getHeader("user-agent");
    if( sUserAgent == null )
        sUserAgent = "";

    // The doctype is written for every browser except one whose agent string contains "MSIE 6".
    if( sUserAgent.indexOf("MSIE 6") < 0 )
      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');

    // loggedUser can be null here. The language falls back to the request locale so that text can
    // still be built for anonymous visitors.
    LoggedUser loggedUser = LoggedUser.get(session);

    // if no logged user, take the request locale for default language
    Language lng;
    if (loggedUser == null)
      lng = new Language(request.getLocale());
    else
      lng = loggedUser.getLng();  // else from the logged user

    // An entityId parameter switches the user's current entity. If the value is not numeric,
    // parseInt throws, and the outer catch passes the error to the page's error handling.
    String sEntityId = request.getParameter("entityId");
    if (sEntityId != null)
    {
        final int iValue = Integer.parseInt(sEntityId);
        // A positive id only changes the current entity when it differs from it. A zero or
        // negative id sends the user home unless common users are allowed, and in that case the
        // request goes on unchanged.
        if (iValue > 0)
        {
            if (loggedUser != null && loggedUser.getCurEntityId() != iValue)
                loggedUser.setCurEntityId(iValue);
        }
        else if (!GeneralOptions.isCommonUsersAllowed())
        {
            response.sendRedirect( response.encodeRedirectURL( "home.jsp" ) );
            return;
        }
    }

    // if access not granted return to home
    if (rightWanted != null)
    {
        // An anonymous visitor is sent to home.jsp with checkaccess set to the URL-encoded request
        // URI plus query string. For example, /app/editcalendar.jsp?year=Y becomes
        // checkaccess=%2Fapp%2Feditcalendar.jsp%3Fyear%3DY.
        if (loggedUser == null)
        {
            String sTarget = request.getRequestURI();
            if (request.getQueryString() != null)
                sTarget += ("?" + request.getQueryString());
            String sURL = "home.jsp?checkaccess=" + URLEncoder.encode(sTarget,"utf-8");
            response.sendRedirect(response.encodeRedirectURL(sURL));
            return;
        }
        // The user's rights are read for the current entity. This means a positive entityId
        // handled above is already in effect for this check.
        if (!loggedUser.getRights(loggedUser.getCurEntityId()).contains(rightWanted) )
        {
            response.sendRedirect( response.encodeRedirectURL( "home.jsp" ) );
            return;
        }
    }

    // if the user has no entity for running in entity mode return to list of entities
    if (G.isModeEntity())
    {
      // In entity mode, a user whose current entity has no organisation is sent to
      // listentities.jsp. The three URI tests exempt the pages that must stay reachable in that
      // state, so the redirect cannot loop.
      if (G.getOrg(loggedUser.getCurEntityId()) == null)
      {
        if ( !( (request.getRequestURI().indexOf("listentities.jsp") >= 0)
            ||(request.getRequestURI().indexOf("editentity.jsp") >= 0)
            ||(request.getRequestURI().indexOf("optionchangelogin.jsp") >= 0) ))
        {
            response.sendRedirect( response.encodeRedirectURL( "listentities.jsp" ) );
            return;
        }
      }
    }

    // When Server6000 reports no connection, a connection test is started with argument 0, and the
    // page goes on without waiting for its result.
    if (Server6000.isConnected() == false)
            Server6000.triggerConnectionTest(0);

    out.write("\r\n");

    /** Get and set entity calendar id */
    int calendarId;
    // entityCalendarId is the calendar tied to the current entity. calendarId is the one to show,
    // which defaults to the entity's calendar when the calendarId parameter is absent or cannot be
    // read.
    int entityCalendarId;

    boolean edit;

    Connection con = null;
    try {
        // The connection is taken under the user's name and released in the finally block at the
        // end of the page, even on an early return from a tag.
        con = G.getDB6000().getConnection(loggedUser.getName());
        entityCalendarId = Holiday.getCalendarId(con, loggedUser.getCurEntityId());
        calendarId = Parse.getInt(request.getParameter("calendarId"), entityCalendarId);

        // This flag only asks for editing. The next statement narrows it, and the narrowed value
        // controls both the POST handling and the form and script output.
        edit =  Parse.getBoolean(request.getParameter("edit"), false); // if POST, we will attempt to create or update calendar

        // we may update only the entity's own calendar
        edit = edit && calendarId == entityCalendarId && loggedUser.getRights(loggedUser.getCurEntityId()).contains(RIGHT.UNLOCK);

        // Loads the chosen calendar. holi may be replaced by the delete branch, and everything
        // rendered later reads from whichever Holiday holi holds at that point.
        Holiday holi = new Holiday(con, calendarId);

    // Changes are made only for an editable POST. A GET, or a POST for another entity's calendar
    // or without the UNLOCK right, only renders the page. The update button takes priority over
    // delete when both parameters are present.
    if (request.getMethod().equals("POST") && edit)
    {
        if (request.getParameter("update") != null)
        {
            // When the calendar being edited is the system calendar, an entity-owned calendar is
            // created first, so the updates below are written through holi after that call instead
            // of going straight to the system calendar.
            if (holi.getCalendarId() == Holiday.getSystemCalendarId())
                holi.createCalendar(con, loggedUser.getCurEntityId()); // if inherited calendar, create owner calendar for entity
            // Every request parameter is scanned, and only those named "dt" followed by at least
            // eight digits count as day entries. For example, dt12345678 matches, while dt1234567
            // and dtx do not.
            final Enumeration enumP = request.getParameterNames();
            // Eight or more digits are required, so any matched group has at least eight
            // characters.
            final Pattern pattern = Pattern.compile("^dt(\\d{8,})$");
            while (enumP.hasMoreElements() )
            {
                final String sParam = enumP.nextElement().toString();
                final Matcher m = pattern.matcher(sParam);
                if (m.matches() )
                {
                    final String sMillis = m.group(1);
                    // The digits are read as epoch milliseconds in the server's default time zone,
                    // and the parameter's value is parsed as an integer day type and passed to
                    // holi.update. A value that is not numeric throws and ends the request in the
                    // error handler.
                    if (sMillis != null && !sMillis.equals("0"))                 
                    {
                        final Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(Long.parseLong(sMillis));
                        final String sValue = request.getParameter(sParam);
                        if (sValue != null)
                            holi.update(con, cal, Integer.parseInt(sValue));
                    }
                }
            }
        }
        else if (request.getParameter("delete") != null) // check if delete
        {
            // Pressing delete on an entity-owned calendar deletes it and reloads the system
            // calendar. The page then shows that calendar, and its id goes into the hidden
            // calendarId field.
            if (holi.getCalendarId() != Holiday.getSystemCalendarId())
            {
                // Delete owned calendar
                holi.delete(con, loggedUser.getCurEntityId());

                // re-read the current calendar, current entity calendar belongs to the parent
                holi = new Holiday(con, Holiday.getSystemCalendarId());
            }
            else // the parent clear the calendar, set an empty calendar
            {
                // When the calendar is the system calendar, its days are cleared on the in-memory
                // holi and then createCalendar is called for the entity.
                holi.clear(); // delete all days in this calendar
                holi.createCalendar(con, loggedUser.getCurEntityId());
            }
        }
    }

    /**
     * Get Parameter for calendar year
     */

    String sYear = request.getParameter("year");
    // The year is the year parameter, or the current year when that is absent. A year that is not
    // numeric throws NumberFormatException.
    int iYear = 0;
    if ( sYear == null )
        iYear = Calendar.getInstance().get(Calendar.YEAR);
    else
        iYear = Integer.parseInt(sYear);

    // if previous or next year selected pick up corresponding year
    final String sCommand = request.getParameter("command");
    // The navigation command moves the year by one. For example, year=Y with command=previous
    // shows Y-1 and command=next shows Y+1. sYear is then rebuilt so the page and the hidden field
    // carry the new year.
    if ( sCommand != null )
    {
        if ( sCommand.equals("previous") )
            --iYear;
        else if ( sCommand.equals("next") )
            ++iYear;
    }
    sYear = String.valueOf(iYear);
    final String sTitle;
    // Title rules: an unnamed calendar becomes the localized word for Calendar followed by its
    // position. A name that already contains that word (any case) is used as it is, and any other
    // name gets the word as a prefix.
    if (holi.getName() == null)
      sTitle = lng.get("Calendar")+" " + holi.getPos();
    else
    {
      // The localized word is placed inside the regular expression without quoting, so any regex
      // metacharacters in it act as regex syntax.
      if (!holi.getName().matches("(?i).*" + lng.get("Calendar") + ".*"))
        sTitle = lng.get("Calendar")+" " + holi.getName();
      else
      sTitle = holi.getName();
    }
    // building the calendar

    GregorianCalendar calendar = new GregorianCalendar(); // for calculation of MM dd and weekday
    // Only year, month and day are set, so the time of day stays at the moment the object was
    // made. The same object is reused as the day cursor in the table loop.
    calendar.set(iYear, 0, 1);

    // The presence of the small parameter alone, with any value, switches to the compact
    // stylesheets, short month names, day-only labels and no legend. A hidden field carries it
    // across form submissions.
    boolean bSmall = (request.getParameter("small") != null);


    out.write("\r\n");
    out.write("\r\n");
    pageContext.setAttribute("lng", lng);
    out.write("\r\n<html lang='");
    out.print(lng.getLocale());
    out.write("'>\r\n    <head>\r\n        <title>");
    out.print(lng.get("Calendar"));
    out.write("</title>\r\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\r\n");
if (bSmall) {
    out.write("\r\n        <link href=\"style/dayschedule-small.css\" rel=\"stylesheet\" type=\"text/css\">\r\n        <link href=\"style/agenda-small.css\" rel=\"stylesheet\" type=\"text/css\">\r\n");
} else {
    out.write("\r\n        <link href=\"style/dayschedule.css\" rel=\"stylesheet\" type=\"text/css\">\r\n        <link href=\"style/agenda.css\" rel=\"stylesheet\" type=\"text/css\">\r\n");
}
    out.write("\r\n        <link href=\"style/legenddays.css\" rel=\"stylesheet\" type=\"text/css\">\r\n        <style type=\"text/css\">\r\n            @media screen {\r\n                .key {\r\n                    cursor: pointer;\r\n                    font-weight: 800;\r\n                    font-size: 24px;\r\n                    color: black;\r\n                    border: 2px outset #CCCCCC;\r\n                    background-color: silver;\r\n                    padding-left:0.5em;\r\n                    padding-right:0.5em;\r\n                    text-decoration:none;\r\n                }\r\n                .key:hover {\r\n                    color: yellow;\r\n                }\r\n                #cursor {\r\n                    cursor:");
    // The day cursor is shown as a pointer only when the page is editable.
    out.print(edit ? "pointer;" : "default");
    out.write("\r\n            }\r\n        }\r\n        @media print {\r\n            .key {display:none;}\r\n        }\r\n        </style>\r\n");
    out.write("\r\n        <script type=\"text/javascript\" src=\"scripts/popup.js\"></script>\r\n        ");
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
    out.write("\r\n        <script type=\"text/javascript\" src=\"scripts/daytypes.js\"></script>\r\n        <script type=\"text/JavaScript\">\r\n            iYear = ");
    out.print(sYear);
    // The browser's dateFrom is the millisecond value of the cursor on January 1st of the shown
    // year, and initDayTypes gets the negation of edit as its second argument.
    out.write(";\r\n            var form = null;\r\n            function iniPage()\r\n            {\r\n                dateFrom    = new Date(");
    out.print(calendar.getTimeInMillis());
    out.write(");\r\n                initDayTypes(CALENDAR, ");
    out.print(!edit);
    // validate(true) adds the client-side changes to the form before it is submitted.
    // validate(false) asks the user to confirm dropping unsaved changes, and a refusal cancels the
    // navigation.
    out.write(");\r\n                form = document.getElementById('formNavigate');\r\n            }\r\n            function validate( bOK )\r\n            {\r\n                if ( isModified() )\r\n                {\r\n                    if ( bOK  ){\r\n                        appendToForm(form);\r\n                        return true;\r\n                    }\r\n                    else if ( confirm (\"");
    out.print(lng.get("Abandon_calendar_modifications"));
    // Year navigation always submits as GET, so moving to another year never reaches the POST
    // branch that saves changes.
    out.write("?\")!=true )\r\n                        return false;\r\n                }                \r\n                return true;\r\n            }\r\n            function commandGet (sCommand)\r\n            {\r\n                if (validate (false))\r\n                {\r\n                    form.command.value = sCommand;\r\n                    form.method=\"GET\";\r\n                    form.submit();;\r\n                }\r\n            }\r\n        </script>\r\n    </head>\r\n\r\n    <body onLoad='iniPage()' ");
    out.write(" >\r\n        <script type=\"text/javascript\" src=\"scripts/formExitControl.js\"></script>\r\n        <script type=\"text/javascript\" src=\"scripts/formUtils.js\"></script>\r\n        ");
    out.write("\r\n\r\n<style type=\"text/css\">\r\n");
 
  // The agent is read again because this part of the page checks it separately. An MSIE 6 agent
  // gets an absolutely positioned banner with a scroll expression, and every other agent gets a
  // fixed banner.
  sUserAgent = request.getHeader("user-agent");
  if( sUserAgent == null )
      sUserAgent = "";
   if( sUserAgent.indexOf("MSIE 6") >= 0) { 

    out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
    out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");
 } else { 

    out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");
 }
    out.write("\r\n</style>\r\n");

    // tPopup_1 is assigned only in the non-small branch, which uses the left-only pool.
    final TagPopup tPopup_1;

    out.write("\r\n        <div class='popupbanner' style='width:100%'>\r\n            <form id='formNavigate' name='formNavigate' method='");
    // The form posts only when editable. Otherwise it uses GET, so a read-only page cannot send a
    // request that saves anything.
    out.print(edit ? "POST" : "GET");
    out.write("' action=\"editcalendar.jsp\">\r\n                ");
if (bSmall) {
    out.write("\r\n                    <input type=\"hidden\" name=\"small\">\r\n                    ");

                    // Tag handler life cycle: borrow from the matching pool, set the context and
                    // attributes, then run doStartTag. For a buffered body, push a body writer and
                    // repeat the body while doAfterBody returns EVAL_BODY_AGAIN, then pop it, and
                    // finally call doEndTag.
                    final TagPopup tPopup_style_0 = (TagPopup) _jspx_tagPool_popup_style_left.get(TagPopup.class);
                    boolean tPopup_style_0Reused = false;
                    try {
                    tPopup_style_0.setPageContext(_jspx_page_context);
                    tPopup_style_0.setParent(null);
                    tPopup_style_0.setTop(250);
                    tPopup_style_0.setLeft(20);
                    tPopup_style_0.setStyle("font-size:x-small");
                    // With SKIP_BODY the title is never written, and with EVAL_BODY_INCLUDE it
                    // goes straight to the page writer without buffering.
                    final int tPopup_style_1 = tPopup_style_0.doStartTag();
                    if (tPopup_style_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                        if (tPopup_style_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            // out is switched to the tag's body buffer and switched back by
                            // popBody below. Writing to the wrong writer would put the title
                            // outside the popup.
                            out = _jspx_page_context.pushBody();
                            tPopup_style_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                            tPopup_style_0.doInitBody();
                        }
                        do {
                            out.print(sTitle);
                            final int evalDoAfterBody = tPopup_style_0.doAfterBody();
                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                break;
                        } while (true);
                        if (tPopup_style_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = _jspx_page_context.popBody();
                        }
                    }
                    // SKIP_PAGE stops the page here. The finally blocks still release the
                    // connection and the page context. Because the reuse flag stays false, the
                    // handler is destroyed instead of being returned to the pool.
                    if (tPopup_style_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                        return;
                    }
                    // The handler goes back to the pool only after a normal end. Setting the flag
                    // afterwards stops the finally block from also destroying it.
                    _jspx_tagPool_popup_style_left.reuse(tPopup_style_0);
                    tPopup_style_0Reused = true;
                    } finally {
                        if (!tPopup_style_0Reused) {
                            tPopup_style_0.release();
                            _jsp_getInstanceManager().destroyInstance(tPopup_style_0);
                        }
                    }
                    out.write("\r\n                ");
} else {
    out.write("\r\n                    ");

                    tPopup_1 = (TagPopup) _jspx_tagPool_popup_left.get(TagPopup.class);
                    boolean tPopup_1Reused = false;
                    try {
                    tPopup_1.setPageContext(_jspx_page_context);
                    tPopup_1.setParent(null);
                    tPopup_1.setTop(5);
                    tPopup_1.setLeft(0);
                    final int tPopup_1Eavl = tPopup_1.doStartTag();
                    if (tPopup_1Eavl != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                        if (tPopup_1Eavl != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = _jspx_page_context.pushBody();
                            tPopup_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                            tPopup_1.doInitBody();
                        }
                        do {
                            out.print(sTitle);
                            final int evalDoAfterBody = tPopup_1.doAfterBody();
                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                break;
                        } while (true);
                        if (tPopup_1Eavl != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = _jspx_page_context.popBody();
                        }
                    }
                    if (tPopup_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                        return;
                    }
                    _jspx_tagPool_popup_left.reuse(tPopup_1);
                    tPopup_1Reused = true;
                    } finally {
                        if (!tPopup_1Reused) {
                            tPopup_1.release();
                            _jsp_getInstanceManager().destroyInstance(tPopup_1);
                        }
                    }
                    out.write("\r\n                ");
}
    out.write("\r\n                <h1><table align=\"center\"><tr>\r\n                            <td><A class ='vbutton' href=\"javascript:commandGet('previous')\"><</A></td>\r\n                            <td>&nbsp;");
    out.print(sYear);
    out.write("&nbsp;</td>\r\n                            <td><A class ='vbutton' href=\"javascript:commandGet('next')\">></A></td>\r\n                </tr></table></h1>\r\n                <input type='hidden' name='year'    value='");
    out.print(sYear);
    // The hidden calendarId holds the id of the calendar being shown, which the delete branch may
    // have switched to the system calendar. The next request reads this id as its calendarId
    // parameter.
    out.write("'>\r\n                <input type='hidden' name='command' value=''>\r\n                <input type='hidden' name='calendarId' value='");
    out.print(holi.getCalendarId());
    out.write("'>\r\n                <input type='hidden' id=\"name\" value='");
    out.print(lng.get("Calendar"));
    out.write("'>\r\n                ");
    // The edit flag is echoed back only when editing was granted, so later submissions keep asking
    // for edit mode. The server still checks it again on each request.
    if (edit) {
    out.write("\r\n                    <input type='hidden' name=\"edit\" value='true'>\r\n                    <span class=\"noprint\">");

                    final TagPopup tPopup_right_0 = (TagPopup) _jspx_tagPool_popup_right.get(TagPopup.class);
                    boolean tPopup_right_0Reused = false;
                    try {
                    tPopup_right_0.setPageContext(_jspx_page_context);
                    tPopup_right_0.setParent(null);
                    tPopup_right_0.setTop(5);
                    // The right-only pool is used here. This handler gets a right offset of 0 in
                    // place of a left offset.
                    tPopup_right_0.setRight(new Integer(0));
                    final int tPopup_right_0Eval = tPopup_right_0.doStartTag();
                    if (tPopup_right_0Eval != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                        if (tPopup_right_0Eval != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = _jspx_page_context.pushBody();
                            tPopup_right_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                            tPopup_right_0.doInitBody();
                        }
                        do {
                            out.write("\r\n                        <table align=\"right\" style=\"\" >\r\n                            <tr><td><input type=\"submit\" class=\"button\" name=\"update\" onclick='validate(true)' id=\"submitBut\" value=\"");
                            out.print(lng.get("Save"));
                            out.write("\">\r\n                            <td>");
// When the calendar id is not 1, a delete button tag is built with the delete message, run and
// destroyed without pooling. When the id is 1, a Clear submit button named delete is written and
// asks the user to confirm starting with a blank calendar, which leads to the clear branch above.
if (holi.getCalendarId() != 1) {
                                final TagDeleteButton tag_0 = new TagDeleteButton();
                                _jsp_getInstanceManager().newInstance(tag_0);
                                tag_0.setJspContext(_jspx_page_context);
                                tag_0.setParent(tPopup_right_0);
                                tag_0.setMessage(lng.get("Delete_entity_calendar"));
                                tag_0.doTag();
                                _jsp_getInstanceManager().destroyInstance(tag_0);
                                out.write('\r');
                                out.write('\n');
} else {
                                out.write("<input type='submit' class='button' name='delete' value='");
                                out.print(lng.get("Clear"));
                                out.write("' onclick=\"return ");
                                out.print(js.confirm(lng.get("Start_with_a_blank_calendar")));
                                out.write("\">");
}
                            out.write("\r\n                        </table>\r\n                ");
                            final int evalDoAfterBody = tPopup_right_0.doAfterBody();
                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                break;
                        } while (true);
                        if (tPopup_right_0Eval != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = _jspx_page_context.popBody();
                        }
                    }
                    if (tPopup_right_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                        return;
                    }
                    _jspx_tagPool_popup_right.reuse(tPopup_right_0);
                    tPopup_right_0Reused = true;
                    } finally {
                        if (!tPopup_right_0Reused) {
                            tPopup_right_0.release();
                            _jsp_getInstanceManager().destroyInstance(tPopup_right_0);
                        }
                    }
                    out.write("</span>");
}
    out.write("\r\n            </form>\r\n        </div>\r\n\r\n        <div id=\"table-agenda-margin-top\">&nbsp;</div>");
    out.write("\r\n        <div id='cursor'></div>\r\n        <div id='date'>&nbsp;</div>\r\n        <table class='agenda' align='center' cellpadding=\"0\" cellspacing=\"0\"  id=\"tableDays\">\r\n            <thead><tr>\r\n                    <th>&nbsp;</th>\r\n                    ");
   // There is one header column for each possible day number, 1 to 31, so every month row has the
   // same 31 cells.
   for (int iDate = 1; iDate <= 31; iDate++)
            {
    out.write("\r\n                    <th>");
    out.print(iDate);
    out.write("</th>\r\n                    ");
}
    out.write("\r\n            </tr></thead>\r\n            <tbody>\r\n                ");

                    // Small mode uses the short month name pattern MMM, and normal mode uses the
                    // full name, both in the user's locale.
                    FastDateFormat sdfMonth = FastDateFormat.getInstance(bSmall ? "MMM":"MMMMM",lng.getLocale());
                    int iMonth = 0;

                    // the weekend is made of the two days before the first day of the week
                    Vector<Integer> weekend = new Vector<>(2);
                    // The weekend is the two weekdays just before the configured first day of the
                    // week, using Calendar's numbering where SUNDAY=1 and SATURDAY=7, with 2 as
                    // the default. For example, 2 gives 7 then 8→1, so Saturday and Sunday. A
                    // value of 1 gives 6 and 7, Friday and Saturday, and a value of 3 gives 8→1
                    // and 2, Sunday and Monday.
                    int weekendDay = GeneralOptions.getInt(null, "FirstDayOfWeek", 2) + 5;
                    if (weekendDay > 7)
                        weekendDay -= 7;
                    weekend.add(Integer.valueOf(weekendDay));
                    // The second day wraps past 7 the same way, so the pair always stays in the
                    // range 1–7.
                    if (++weekendDay > 7)
                        weekendDay -= 7;
                    weekend.add(Integer.valueOf(weekendDay));

                    for ( int iDate; iMonth < 12; iMonth++ )
                    { 
                         // The cursor is reset to the 1st of each month. The previous row may have
                         // left it in this month or still in the last month, depending on how many
                         // days that month had.
                         calendar.set(iYear, iMonth, 1);
                    
    out.write("\r\n                <tr><th>&nbsp;");
    out.print(sdfMonth.format(calendar.getTime()));
    out.write("&nbsp;</th>\r\n                    ");

                        // Each row has 31 cells. While the cursor stays in the row's month, each
                        // cell shows a day and moves the cursor one day ahead. After the month
                        // ends, the remaining cells are marked unvalid. For example, a 28-day
                        // February fills columns 1–28 and marks columns 29–31 unvalid.
                        for ( iDate = 1; iDate <= 31; iDate++ )
                        {           
                            if ( calendar.get(Calendar.MONTH) == iMonth )
                            {
                                // The order of the checks sets which mark wins: fixed holiday
                                // (dt2), then mobile holiday (dt1), then, outside small mode, a
                                // DST day (dt3), and finally a plain or weekend cell. Only plain
                                // cells test the weekend.
                                if (holi.isFixedHoliDay(calendar))
                                {
                                    out.print("<td abbr='ag'>");
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("<div class='dt26x26'><div").append(" class='dt2'").append("><div>");
                                    // Small mode prints only the day number, and any extra format
                                    // argument is ignored. Normal mode prints the day and the
                                    // month padded to two digits. For example, day 5 of March
                                    // gives "5" in small mode and "5/03" otherwise.
                                    if (bSmall)
                                        sb.append(String.format("%d",iDate,(iMonth + 1))).append("</div></div></div>");
                                    else
                                        sb.append(String.format("%d/%02d",iDate,(iMonth + 1))).append("</div></div></div>");
                                    out.print(sb.toString());
                                }
                                else  if (holi.isMobileHoliDay(calendar))
                                {
                                    out.print("<td abbr='ag'>");
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("<div class='dt26x26'><div").append(" class='dt1'").append("><div>");
                                    if (bSmall)
                                        sb.append(String.format("%d",iDate,(iMonth + 1))).append("</div></div></div>");
                                    else
                                        sb.append(String.format("%d/%02d",iDate,(iMonth + 1))).append("</div></div></div>");
                                    out.print(sb.toString());
                                }
                                else if (!bSmall && holi.isDtsDay(calendar))
                                {
                                    out.print("<td abbr='ag'>");
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("<div class='dt26x26'><div").append(" class='dt3'").append("><div>").append("</div></div></div>");
                                    out.print(sb.toString());
                                }
                                else
                                {
                                    // DAY_OF_WEEK is boxed to an Integer, so contains compares it
                                    // by value with the two stored weekend numbers.
                                    if (weekend.contains(calendar.get(Calendar.DAY_OF_WEEK))) 
                                        out.print("<td abbr='ag' class='weekend'>");
                                    else
                                        out.print("<td abbr='ag'>&nbsp;");
                                    out.print("</td>");
                                }
                                // The cursor moves ahead only in valid cells. This is what makes
                                // the month test above detect the end of the month.
                                calendar.add(Calendar.DATE, 1);
                            }
                            else
                                out.print("<td class='unvalid'>");
                        }
                
    out.write("\r\n                </tr>\r\n                ");
}
    out.write("\r\n            </tbody>\r\n        </table>\r\n");
// The legend uses cell ids dt_0 to dt_2 and the same dt1/dt2/dt3 classes as the grid, so it shows
// the same marks. It is left out in small mode.
if (!bSmall) {
    out.write("\r\n        <BR>\r\n        <div id='models' style='margin-left:20px;' ><table class='legendDays' border='0' cellpadding='0' cellspacing='1'>\r\n                <tr><td id='dt_0'>&nbsp;</td><td class='label'>");
    out.print(lng.get("Normal"));
    out.write("</td></tr>\r\n                <tr><td id='dt_1'><div class='dt26x26'><div class='dt1'><div>M</div></div></div></td><td class='label' >");
    out.print(lng.get("Mobile_holiday"));
    out.write("</td></tr>\r\n                <tr><td id='dt_2'><div class='dt26x26'><div class='dt2'><div>F</div></div></div></td><td class='label' >");
    out.print(lng.get("Fixed_holiday"));
    out.write("</td></tr>\r\n                <tr><td><div class='dt26x26'><div class='dt3'></div></div></td><td class='label' >");
    out.print(lng.get("Daylight_saving_time"));
    out.write("</td></tr>\r\n            </table>\r\n        </div>\r\n");
}
    out.write("\r\n    </body>\r\n</html>\r\n");
}
finally {
        // This runs on a normal end, on an exception and on a SKIP_PAGE return from a tag, so the
        // pooled connection is always given back once it has been taken.
        if (con != null) con.release(); // release connection to pool
}
    out.write("\r\n\r\n");
  } catch (Throwable t) {
    // SkipPageException is not treated as an error. For any other failure, the buffered output is
    // flushed if the response is already committed and cleared otherwise, so an error page is not
    // added after half a page.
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
      // If the page context was never created, the error is wrapped in a ServletException for the
      // container to handle.
      if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      else throw new ServletException(t);
    }
  } finally {
    // The page context is released on every path, including early returns and errors.
    _jspxFactory.releasePageContext(_jspx_page_context);
  }
}
}
