/*
 * Serves the page that shows and edits one access-control user, and applies a posted save or
 * delete before rendering. _jspService first checks the session's LoggedUser for the VIEW right
 * and the current entity. It then borrows a Connection for that user and picks or allocates a user
 * number, loading an RsUser record with every COLUMN. For a POST by a user holding ENROL, it
 * rejects badge or keypad codes already held by another Users row, writes the editable columns
 * back and redirects. Otherwise it writes the HTML form, the banner and the client scripts that
 * fetch codes from getuserinfo. The container calls _jspInit before any request and _jspDestroy
 * after the last one; they create and release the pool used for the popup tag.
 */
package org.apache.jsp;

import Utils.Connection;
import Utils.DinecDate;
import Utils.HTML;
import Utils.Language;
import Utils.MessageException;
import Utils.ParamException;
import Utils.Parse;
import Utils.SqlFormat;
import Utils.TheContext;
import Utils.js;

import app.Operator;
import app.READER;
import app.RIGHT;
import app.RsUser;
import app.RsUser.COLUMN;

import data.Entity;
import data.G;
import data.GeneralOptions;
import data.Label;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves all requests, so per-request state lives in locals of _jspService; the
 * fields only hold lazily built factories and the tag pool.
 */
public final class edituser_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Right required in the current entity. Because it is non-null, a request with no session user
   * is redirected before any other work, which is why later code uses loggedUser without null
   * checks.
   */
  static final RIGHT rightWanted = RIGHT.VIEW;
  static class LocalJSP {
    /**
     * Strips leading zeros from a badge code, so "000123" becomes "123" and both badge columns
     * compare codes in one form. Null or empty input gives null, which makes the duplicate check
     * skip that badge. An all-zero code such as "0000" counts four zeros, equal to the length, and
     * yields an empty string rather than null.
     */
    static String getBadge (String sBadge) 
    {
        if (sBadge== null || sBadge.isEmpty())return null;
        int i;
        // The loop has no body; it only advances i past each leading '0' and stops at the first
        // other character or at the end.
        for ( i =0 ; i<sBadge.length() && sBadge.charAt(i)=='0'; i++);
        return i > 0 ? sBadge.substring(i) : sBadge; 
    }
    

  }

  /**
   * Escapes the five HTML-special characters, so the result can sit in text or in either kind of
   * quoted attribute. Null gives null. For example, O'Neil & "Co" becomes O&#39;Neil &amp;
   * &quot;Co&quot;.
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    // Sized to the input length; the builder grows when an escape adds characters.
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
   * Static factory shared by all instances; it hands out and takes back the per-request
   * PageContext.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each included fragment path to a modification stamp; the container reads it through
   * getDependants to tell whether an include changed.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    // Holds the six fragment paths put below.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(6);
    _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/banner.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/scripts/format.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/loggedUser.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/scripts/calendar.jspf", Long.valueOf(1598362281139L));
  }

  static {
    // Package and class names reported through getPackageImports and getClassImports, so the
    // container can resolve unqualified class names used by the page.
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("app");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("javax.servlet.jsp");
  }

  static {
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("java.util.List");
    _jspx_imports_classes.add("java.text.DateFormatSymbols");
    _jspx_imports_classes.add("java.util.Calendar");
    _jspx_imports_classes.add("java.util.Vector");
    _jspx_imports_classes.add("app.RsUser.COLUMN");
    _jspx_imports_classes.add("java.sql.ResultSet");
    _jspx_imports_classes.add("java.sql.Statement");
    _jspx_imports_classes.add("java.util.ArrayList");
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

  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Double-checked locking: the field is volatile, so a thread that sees it non-null also sees a
   * fully built factory, and the lock is taken only until the first call has set it.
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
   * Same lazy pattern as the expression factory. The instance manager is used below to prepare and
   * dispose of the help and delete-button tags, which are created per request rather than pooled.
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
   * Pool of popup tag handlers that carry the top and right attributes. It is filled in _jspInit
   * and emptied in _jspDestroy, so it must not be used outside that window.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_misc_popup_top_right;

  /**
   * Runs once before any request; without it the popup tag lookup in _jspService would hit a null
   * pool.
   */
  public void _jspInit() {
    _jspx_tagPool_misc_popup_top_right = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_misc_popup_top_right.release();
  }

  /**
   * Handles one request in order: method check, page context, access and entity checks, then
   * inside a try/finally holding the connection: user selection, optional POST processing, and
   * rendering. A return at any point still releases the connection and the page context.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD reach the page; any other method gets 405, except when the request
    // is an error dispatch.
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
      // Asks for a page context with a session, an 8192-byte buffer and auto-flush. The buffer is
      // what lets the redirects below still work after the doctype has been written, as long as
      // nothing has been flushed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

// IE 6 ne supporte pas bien le dtd ci-dessous
	String userAgent = request.getHeader("user-agent");
	// A missing User-Agent header is treated as empty, so the doctype is written for unknown
	// clients.
	if (userAgent==null)userAgent="";
	// The doctype is written unless the agent contains "MSIE 6".
	if (userAgent.indexOf("MSIE 6") < 0){

      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");
}
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
// The session may have no logged user; the language then falls back to the request locale so the
// redirects below can still run.
app.LoggedUser loggedUser = app.LoggedUser.get(session);
 final Language lng = loggedUser==null ? new Language(request.getLocale()) :loggedUser.getLng();

// An entityId parameter switches the session's current entity. A non-numeric value makes parseInt
// throw NumberFormatException, which ends in the page exception handler at the bottom.
String asParam = request.getParameter("entityId");
if (asParam!=null){
    int nEntity = Integer.parseInt(asParam);
    // A positive id is stored only when it differs from the current one. Zero or a negative id
    // sends the browser home unless shared users are allowed by the general options.
    if ( nEntity >0 ){
        if (loggedUser != null && loggedUser.getCurEntityId()!=nEntity)loggedUser.setCurEntityId(nEntity);
    }
    else if (!data.GeneralOptions.isCommonUsersAllowed()){
        response.sendRedirect(response.encodeRedirectURL("home.jsp"));
        return;
    }
}
// Access gate: no session user means a login round trip; a user without rightWanted in the current
// entity goes home.
if (rightWanted!=null) {
    if (loggedUser==null) {
        String sTarget =request.getRequestURI();
        if (request.getQueryString()!=null)sTarget +="?" + request.getQueryString();
        // The original URI plus query string travels URL-encoded, so /app/edituser.jsp?UserNb=5
        // becomes home.jsp?checkaccess=%2Fapp%2Fedituser.jsp%3FUserNb%3D5.
        String sURL = "home.jsp?checkaccess="+URLEncoder.encode(sTarget,"utf-8");
        response.sendRedirect(response.encodeRedirectURL(sURL));
        return;
    }
    else if (!loggedUser.getRights(loggedUser.getCurEntityId()).contains(rightWanted)) {
        response.sendRedirect(response.encodeRedirectURL("home.jsp"));
        return;
    }
}
// In entity mode, a current entity with no organisation forces the entity list. The three page
// names are exempt so that the list, the entity editor and the login change page can still be
// opened.
if (data.G.isModeEntity() && data.G.getOrg(loggedUser.getCurEntityId())==null &&
    request.getRequestURI().indexOf("listentities.jsp")<0 &&
    request.getRequestURI().indexOf("editentity.jsp")<0 &&
    request.getRequestURI().indexOf("optionchangelogin.jsp")<0
   )
{
    response.sendRedirect(response.encodeRedirectURL("listentities.jsp"));
    return;
}

// A disconnected server only triggers a connection test here; the page still renders and the
// banner shows the disconnected notice.
if (!dbm.Server6000.isConnected())dbm.Server6000.triggerConnectionTest(0);
      out.write('\r');
      out.write('\n');
// Declared outside the try so the finally block can release it whatever path returns or throws.
Connection con=null;
try
{
    // Every branch below acts within the current entity of the session user.
    data.Organisation en = loggedUser.getCurEntity();
    con = data.G.getDB6000().getConnection(loggedUser.getName());
    // The keypad prefix is read only outside company mode, through the Entity cast; in company
    // mode it stays 0. A value of 0 hides the prefix hint, makes the keypad field read-only and
    // skips the prefix check script.
    int nKeypadPrefix = data.G.isModeCompany() ? 0 : ((data.Entity)en).getKeypadPrefix(con);

    // The posted user number, together with the update and new flags, picks one of four branches:
    // create and save, load existing, allocate unsaved, or back to the list.
    int nUserNb = Parse.getInt(request.getParameter("UserNb"));
    // Every column is loaded, so all tabs of the form can be filled from one record.
    EnumSet<COLUMN> cols = EnumSet.allOf(COLUMN.class);

    RsUser user=null;
    //Nouveau destinataire: a write, so a POST with the ENROL right, as below
    if (nUserNb== 0 && request.getParameter("update")!=null && request.getMethod().equals("POST") && loggedUser.checkRight(RIGHT.ENROL))
    {
        // The hidden entity field written by the form must equal the session's current entity.
        // This cancels a save posted from a form that was opened before the user switched entity
        // in another window.
        if (loggedUser.getCurEntityId()!=Parse.getInt(request.getParameter("entity")))throw new MessageException("Operation cancelled");

        nUserNb = en.getFirstFreeUserId(con);
        // A returned number of 0 means no free user number is left.
        if (nUserNb==0)throw new MessageException("List is full");
        user = new RsUser(con, loggedUser.getCurEntityId(), nUserNb, cols);
        // Placeholder name built from the localized word "user" and the number, for example "[user
        // 12]" when 12 is the first free number.
        user.setObject(RsUser.COLUMN.Name, "["+lng.get("user")+" "+nUserNb+"]");
        user.update(con, false);
    }
    else if (nUserNb > 0) {
        user = new RsUser(con, loggedUser.getCurEntityId(), nUserNb, cols);
        if (user.isExternal() && GeneralOptions.getUnlockedUserFields(user.getEntityId(), user.getUserNb()).size()<=0) {
            response.sendRedirect("listusers.jsp");
            return;
        }
    }
    else if (request.getParameter("new")!=null){

        nUserNb = en.getFirstFreeUserId(con);
        if (nUserNb==0)throw new MessageException("List is full");

        user = new RsUser(con,loggedUser.getCurEntityId(), nUserNb, cols);
    }
    else {
        response.sendRedirect("listusers.jsp");
        return;
    }

    // Writes need both POST and ENROL. Without ENROL a POST falls through to the read-only
    // rendering, and the client script also disables the form.
    if (request.getMethod().equals("POST") && loggedUser.checkRight(RIGHT.ENROL)) {
        if (request.getParameter("update")!=null) {
            ResultSet rs =null;
            java.sql.Statement stmt=null;
            String  code=null;
            // Checks each posted badge, with leading zeros stripped, against both badge columns of
            // every other user number in Users. The query has no entity filter, which is why it
            // also returns the holder's entity or company id.
            for (final COLUMN col : EnumSet.of(COLUMN.Badge1, COLUMN.Badge2)){
                code = LocalJSP.getBadge(request.getParameter(col.name()));
                if ( code==null)continue;
                stmt = con.createStatement();
                rs = stmt.executeQuery(
                    "SELECT " + (data.G.isModeCompany()?COLUMN.CompanyID:COLUMN.EntityId)+ ", Name, UserNb FROM Users"+
                    " WHERE (Badge1=" + SqlFormat.quote(code) + " OR Badge2="+ SqlFormat.quote(code)+")"+ 
                    " AND UserNb <> " + user.getUserNb() + ""
                );
                // On a match the loop leaves with rs still open and positioned on the clashing
                // row. A miss closes it and sets rs to null, so rs == null after the loop means no
                // badge clash.
                if ( rs.next()) break;
                rs.close();
                stmt.close();
                rs=null;
            }
            // The keypad is checked only when no badge clash was found; an empty or missing keypad
            // is skipped.
            if (rs == null) 
            {
                code = request.getParameter(COLUMN.Keypad.name());
                if ( code!=null && !code.isEmpty()){
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(
                        "SELECT " + (data.G.isModeCompany()?COLUMN.CompanyID:COLUMN.EntityId)+ ", Name, UserNb FROM Users"+
                        " WHERE Keypad=" + SqlFormat.quote(code)+
                        " AND UserNb <> " + user.getUserNb() + ""
                    );
                    // A miss closes the result and nulls it, keeping the same meaning: rs is
                    // non-null only when a conflicting row is positioned.
                    if ( !rs.next()) {
                        rs.close();
                        stmt.close();
                        rs=null;
                    }
                }
            }
            // Conflict handling reads entity, name and number before closing. If the session user
            // holds ENROL in the holder's entity, the message names the code, holder and number;
            // otherwise only a generic warning is shown, so details of other entities stay hidden.
            if ( rs!=null){
                int user2Entity = rs.getInt(1);
                String user2name =rs.getString(2);
                int user2nb =rs.getInt(3);
                rs.close();
                stmt.close();
                if (loggedUser.getRights(user2Entity).contains(RIGHT.ENROL))
                    throw new ParamException(String.format(lng.get("Warning_code_used"), code, user2name, user2nb));
                else 
                    throw new ParamException(lng.get("warning_badge_extern"));
            }
            // Only columns outside the record's read-only set are taken from the request, so
            // posted values for locked fields are ignored.
            EnumSet<COLUMN> allowedCols = EnumSet.complementOf(user.getReadonlys());
            boolean bMigrateToSystem = false; 
            for (final COLUMN col : allowedCols) 
            {
                String value = request.getParameter(col.name());
                try {
                    // A column that is absent from the request keeps its loaded value. The
                    // exception is the Disabled and ValidAlways checkboxes: browsers omit
                    // unchecked boxes, so absence means false.
                    if (value != null) 
                    {
                        // In entity mode the special category value "migrate" only raises a flag;
                        // the category column itself is not set from it.
                        if (col==COLUMN.CategoryNb && value.equals("migrate") && data.G.isModeEntity()){
                            bMigrateToSystem=true;
                        }
                        else
                        {
                            // An empty keypad field is stored as 0 rather than as an empty string.
                            if ( col==COLUMN.Keypad && value.length() ==0 )
                                user.setObject(col, 0);
                            else {
                                // Badges are normalised with getBadge, the same way as in the
                                // duplicate check above, so what is stored matches what was
                                // compared.
                                if (col==COLUMN.Badge1 || col==COLUMN.Badge2)
                                    value = LocalJSP.getBadge(value);

                                user.setObject(col, value);
                                // Validity dates get their time from companion fields named after
                                // the column. For example ValidFromHH=8 and ValidFrommm=30 add
                                // 8:30 to the ValidFrom date. A missing or non-numeric hour or
                                // minute throws NumberFormatException, handled below.
                                if ( col==COLUMN.ValidFrom ||col==COLUMN.ValidTo ){
                                    user.addHoursMinutesOfDay(col, Integer.parseInt(request.getParameter(col.name()+"HH")),
                                        Integer.parseInt(request.getParameter(col.name()+"mm")));
                                }
                            }
                        }
                    }
                    else if ( col==COLUMN.Disabled || col==COLUMN.ValidAlways ){
                        user.setObject(col, false);
                    }
                } 
                catch (NumberFormatException ex) 
                {
                    // Any number parse failure for a column, including the hour and minute fields,
                    // becomes a ParamException carrying the column's localized title and the raw
                    // posted value.
                    throw new ParamException(user.getColumnTitle(col, lng), value);
                }
            }
            // With the migrate flag set, migrateToSystem is called here instead of update.
            if (bMigrateToSystem)
                user.migrateToSystem(con);
            
            else {
                user.update(con, true);
            }
            // Only managers change rights. The posted Rights values are the checked right masks
            // plus "clearpw" when the password reset box is ticked.
            if (loggedUser.isManager())
                user.setRights(con, request.getParameterValues("Rights"), lng);

            // Outside entity mode, a user without a photo reopens this edit page via a script
            // redirect, leaving the photo link available. Every other save returns to the list
            // positioned on the user's number.
            if ( !user.isPhoto() && !data.G.isModeEntity() ){
                response.setContentType("text/html");
                out.print("<html>");
                out.print( "<head><script type='text/javascript'>");
                out.print( "window.location='edituser.jsp?UserNb="+ user.getUserNb() + "';" );
                out.print( "</script></head>");
                out.print("<body>"); 
                out.print("</body>");
                out.print("</html>");
                return;
            }
            response.sendRedirect("listusers.jsp?UserNb="+user.getUserNb());
            return;
        }
        // The delete parameter is only sent once its hidden input is enabled, or through the
        // Disable button for external users. It is honoured only inside this POST-with-ENROL
        // block.
        if (request.getParameter("delete") !=null){
            user.delete(con, true);
            response.sendRedirect("listusers.jsp?UserNb="+user.getUserNb());
            return;
        }
    }

    // A user of a non-zero entity outside company mode shows every column. Shared users of entity
    // 0, and all users in company mode, show only the fields the general options disclose.
    final EnumSet<COLUMN> visibles= user.getEntityId()!=0 && !data.G.isModeCompany() ? EnumSet.allOf(RsUser.COLUMN.class)
            : data.GeneralOptions.getDisclosableUserFields();

      out.write("\r\n\r\n<html>\r\n    <head>\r\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n        <meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE9\"/>\r\n        <title>User properties</title>\r\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\r\n        <script type=\"text/javascript\" src=\"scripts/popup.js\"></script>\r\n        ");
      out.write(13);
      out.write(10);
      out.write("   \r\n<link href=\"style/calendar.css\" rel=\"stylesheet\" type=\"text/css\">\r\n<script type=\"text/javascript\" src=\"scripts/calendar.js\"></script>\r\n<script type=\"text/javascript\">\r\nCalendar.Months = [");

    // Writes the calendar script's month names in the session locale. DateFormatSymbols.getMonths
    // returns 13 entries, the last one empty in the Gregorian calendar, so the JavaScript array
    // ends with ''.
    java.text.DateFormatSymbols dfs = new java.text.DateFormatSymbols(lng.getLocale());
    String[] months = dfs.getMonths();
    for ( int i=0; i< months.length; i++)
    {
        if ( i>0)
            out.print(",");
        out.print("'"+months[i]+"'");
    }

      out.write("];\r\norderedWeekdays = [");

    // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK, with slot 0 empty. Starting from Monday
    // and stepping one day, the loop runs once per array entry (8 times) and never reads slot 0.
    // It prints Monday through Sunday followed by Monday again.
    String[] days = dfs.getShortWeekdays();
    DinecDate cal = new DinecDate();
    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    for ( int i=0; i< days.length; i++)
    {
        if ( i>0)
            out.print(",");
        out.print("'"+days[cal.get(Calendar.DAY_OF_WEEK)]+"'");
        cal.add(Calendar.DATE,  1);
    }

      // The 1 matches the Monday start chosen for the weekday list above.
      out.write("];\r\nfirstDayOfWeek = 1");
      out.write(";\r\n</script>\r\n");

      out.write("\r\n\r\n");
      out.write(" \r\n        ");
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
      out.write("\r\n        <script type=\"text/javascript\">\r\n            var oPopupCalendar;\r\n            var ctrlName;            \r\n            function iniPage () \r\n            {\r\n");

// Without ENROL the whole form is disabled in the browser; the server side already ignores POSTs
// from such users.
if (!loggedUser.checkRight(RIGHT.ENROL)) {
      out.write("\r\n                        enableDiv(\"formId\", false);\r\n                        document.getElementById(\"formId\").style.color=\"black\";");
      out.write(13);
      out.write(10);

}
else {
      out.write("\r\n                    ");

    // External users have a disabled name field, so the name focus and minimum length setup is
    // skipped for them, as is the validity hour setup below.
    if (!user.isExternal())
    {
      out.write("\r\n                        ctrlName= document.getElementById('name');\r\n                        ctrlName.focus();\r\n                        setMinLength(ctrlName,2);\r\n                    ");

    }
      out.write("\r\n                    oPopupCalendar  = new Popup( 'calendar');\r\n                    var inputs = document.getElementsByTagName('input');\r\n                    for ( var i=0; i< inputs.length ; i++) {\r\n                        if (inputs[i].className==\"must\"){\r\n                            setNotEmpty(inputs[i]);\r\n                        }\r\n                    }\r\n");

    if (!user.isExternal())
    {
      out.write("\r\n                        setMinMaxInt(document.getElementById('ValidFromHH'),0,23);\r\n                        setMinMaxInt(document.getElementById('ValidFrommm'),0,59);\r\n                        setMinMaxInt(document.getElementById('ValidToHH'),0,23);\r\n                        setMinMaxInt(document.getElementById('ValidTomm'),0,59);\r\n                        displayValidFromTo( document.getElementById('ValidAlways'))\r\n");

     }
}

      // In checkRight, checking a box also checks every right whose mask is contained in it, and
      // unchecking clears every right whose mask contains it. For example, checking mask 7 checks
      // masks 1, 2, 4 and 7, while unchecking 1 clears 1, 3, 5 and 7 when present.
      out.write("\r\n            }\r\n\r\n            function checkRight (right, check)\r\n            {\r\n                var inputs = document.getElementsByName(\"Rights\");\r\n                if (check){ ");
      out.write("\r\n                    for (i=0; i<inputs.length;i++){\r\n                        if ( (right & inputs.item(i).value)==inputs.item(i).value )\r\n                            inputs.item(i).checked=true;\r\n                    }\r\n                }\r\n                else { ");
      out.write("\r\n                    for (i=0; i<inputs.length;i++){\r\n                        if ( (inputs.item(i).value & right)==right )\r\n                            inputs.item(i).checked=false;\r\n                    }\r\n                }\r\n\r\n            }\r\n            function displayFromTo( oSelectCat)\r\n            {\r\n                var oDivFromTo  =document.getElementById(\"fromto\"+oSelectCat.name);\r\n                oDivFromTo.style.display = oSelectCat.selectedIndex>0 ? \"\" : \"none\";\r\n            }    \r\n            function displayValidFromTo( oCheck)\r\n            {\r\n                if (oCheck==null)return;\r\n                var oDivFromTo  =document.getElementById(\"fromto\"+oCheck.name);\r\n                if (oDivFromTo)\r\n                    oDivFromTo.style.display = oCheck.checked ? \"none\" : \"\";\r\n            }    \r\n            var childFrame;\r\n            function onUnload() {\r\n                if (childFrame!=null && !childFrame.closed) {\r\n                    childFrame.close();\r\n                 }\r\n            }\r\n            function onPopup (target)\r\n");
      out.write("            {\r\n            ");
// The photo popup only opens a window for internal users when the viewer holds ENROL; otherwise
// onPopup has an empty body and the photo link does nothing.
if (!user.isExternal() && loggedUser.checkRight(RIGHT.ENROL)) {
      out.write("\r\n                if (childFrame!=null && !childFrame.closed) {\r\n                    childFrame.location = target;\r\n                    childFrame.focus();\r\n                }\r\n                else {\r\n                    childFrame = window.open (target, 'childFrame', 'dependent=yes,width=640,height=480, scrollbars=no,resizable=yes,status=no');\r\n                }\r\n            ");
}

      out.write("\r\n            }\r\n\r\n            function displayWarning(oSel)\r\n            {\r\n                if (oSel.options[oSel.selectedIndex].value=='migrate')\r\n                {\r\n                    document.getElementById('warning').style.display = 'block'                \r\n                }\r\n                else{                    \r\n                    document.getElementById('warning').style.display = 'none'                \r\n                }\r\n            }\r\n        </script>\r\n        <style type=\"text/css\">\r\n            table.edit th{\r\n                border-top:5px solid white;\r\n            }\r\n            table.edit table td {\r\n                font-size:small;\r\n            }\r\n            table td input{\r\n            }\r\n        </style>\r\n    </head>\r\n    <body onload=\"iniPage()\" onunload=\"onUnload()\">\r\n<div class='popupbanner'>\r\n");
      out.write("<script type=\"text/javascript\" src=\"scripts/formExitControl.js\"></script> \r\n<script type=\"text/javascript\" src=\"scripts/formUtils.js\"></script>\r\n");

// Target page of the banner's entity selector. For a shared user of entity 0 it comes back to this
// user; otherwise it returns to the list, since the user may not exist in the other entity.
String pageOnChangeEntity=null;
String help="users.htm";

// Configuration mode changes which entities the banner lists and which menu links appear.
boolean isConfigMode  = loggedUser.isConfigMode();

if (user.getEntityId() ==0){
    pageOnChangeEntity = "edituser.jsp?UserNb="+user.getUserNb();
}
else{
    pageOnChangeEntity = "listusers.jsp";
}

      out.write(13);
      out.write(10);
      out.write("\r\n\r\n<link rel=\"shortcut icon\" type=\"image/ico\" href=\"images/daw.ico\" />\r\n");
      out.write(13);
      out.write(10);
      out.write("\r\n\r\n");
 // Exposes the language object as a page attribute named lng for the tags and expressions of the
 // page.
 pageContext.setAttribute("lng", lng); 
      out.write(' ');
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n<style type=\"text/css\">\r\n");

// A second User-Agent test picks the banner CSS: MSIE 6 gets expression() positioning, other
// agents get position:fixed.
String sUserAgent = request.getHeader("user-agent");
if (sUserAgent==null)sUserAgent="";
if (sUserAgent.indexOf("MSIE 6") >= 0){

      out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
      out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");

}
else{

      out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");

}

      out.write("\r\n</style>\r\n");

String sTitle=null;

      out.write("\r\n <script type=\"text/javascript\" >\r\n     function submitBanner(action) {\r\n        document.getElementById(\"formBannerAction\").value = action;\r\n        document.getElementById(\"formBanner\").submit();\r\n     }\r\n     \r\n     function printFrame() {\r\n        if (parent.frames!=null && parent.frames['framemain']!=null) {\r\n            parent.frames['framemain'].focus();\r\n            parent.frames['framemain'].print();\r\n        }\r\n        else \r\n            window.print();\r\n     }\r\n     \r\n     \r\n");

 // Entities for the banner selector. In normal mode it keeps only entities whose id is found by
 // binary search in loggedUser.getEntities(), so that array must be sorted ascending. The scan
 // stops once size entries are collected; a user holding ids 2 and 5 gets a list of two. Entity 0
 // is added first only on the door admin page, never on this URI.
 List<Entity> _entities;
 if (!isConfigMode) {
     int size = loggedUser.getEntities().length;
     if (GeneralOptions.isCommonUsersAllowed() && request.getRequestURI().indexOf("adminlistdoors.jsp") >= 0) {
         _entities = new ArrayList<>(++size);
         _entities.add(G.getEntity(0));
     }
     else _entities = new ArrayList<>(size);
     for (final Entity e : G.getEntities()) {
         if (Arrays.binarySearch(loggedUser.getEntities(), e.getId()) >= 0) {
             _entities.add(e);
             if (_entities.size()>=size)break;
         }
     }
 }
 else _entities = G.getEntities();

      out.write("\r\n </script>\r\n<span class=\"noprint\" style=\"margin:0;\">\r\n    <form id=\"formBanner\" name=\"banner\" method=\"post\" action=\"submitBanner\" style='margin:0;' target=\"_top\">\r\n        <div style=\"position:absolute;left:16px;top:40px;color:silver;font-size:xx-small\">");
      out.print(TheContext.getAppName());
      out.write(' ');
      out.write('V');
      out.print(data.G.getVersion());
      out.write(' ');
      out.print(dbm.Server6000.getDbmName());
      out.write("</div>\r\n        <input type=\"hidden\" name=\"formBannerAction\" id=\"formBannerAction\" value=\"\">\r\n        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class='banner'>\r\n            <tr>\r\n                <td rowspan=\"2\" valign=\"top\">\r\n                    <div align=\"left\"><img src=\"images/daw.png\"></div>\r\n                </td>\r\n                <td width=\"100%\" >                    \r\n                ");
// The selector appears only with more than one entity; a single entity in normal mode is shown as
// plain text instead.
if (pageOnChangeEntity!=null) {

                                if (_entities.size() > 1) {
                               
      out.write("\r\n                        <input type=\"hidden\" name=\"page\" value=\"");
      out.print(pageOnChangeEntity);
      out.write("\">\r\n                        <select name='entity' onchange=\"submitBanner('entity')\"  style='margin-left:140px;background-color:#F2F2F8;color:#000066;font-size: 12px;font-weight: bold;font-family: Verdana, Arial, Helvetica, sans-serif;' >\r\n                    ");

                        for (final Entity e : _entities) {
                    
      out.write("\r\n                            <option value=\"");
      out.print(e.getId());
      out.write("\" ");
      out.print(loggedUser.getCurEntityId()==e.getId()  ? "selected" : "");
      out.write(' ');
      out.write('>');
      out.print(e.getName());
      out.write("\r\n                    ");

                        }
                    
      out.write("\r\n                        </select>\r\n                    ");

                    } 
                    else if (_entities.size() == 1 && !isConfigMode ){

                    
      out.write("        \r\n                    <span style='line-height:16px;margin-left:10px;color:#F2F2F8;font-size: 16px;font-family: Verdana, Arial, Helvetica, sans-serif;font-style: italic' >\r\n                        ");
      out.print(_entities.get(0).getName());
      out.write("\r\n                    </span>\r\n                    ");

                    }
                }
                // Reports the server state tested at the top of the request.
                if (!dbm.Server6000.isConnected()) {
                    out.print("<span style='margin-left:100px;background-color:white;color:red; font-weight:bold; border:1px solid red'>&nbsp;ACCESS CONTROL DISCONNECTED&nbsp;</span>");
                }

      out.write("\r\n                    <td colspan=\"2\" valign=bottom nowrap align=\"right\" style=\"color:#F2F2F8; padding-right:4px; \" >\r\n                    ");
      out.print(HTML.nowrap(loggedUser.getName()));
      out.write("\r\n                </td>\r\n            </tr>\r\n            <tr><td align='left' class='menu'>\r\n");
 // Menu links appear only once the session user's password is valid.
 if (loggedUser.isPasswordValid()) {
     if (isConfigMode) {
      out.write("\r\n                <a href=\"listentities.jsp\" target=\"_top\" class='");
      // The current menu entry is marked by a substring of the request URI; "tuser" matches both
      // listusers.jsp and edituser.jsp, so the Users link is highlighted on this page.
      out.print(request.getRequestURI().indexOf("entit")>=0?"buttonTitle":"");
      out.write('\'');
      out.write('>');
      out.print(lng.get("entities"));
      out.write("</a>\r\n           ");

            if (_entities.size() > 0) {
           
      out.write("                        \r\n                <a href=\"adminlistdoors.jsp\"target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("adminlistdoors.jsp")>=0?"buttonTitle":"");
      out.write('\'');
      out.write('>');
      out.print(lng.get("doors"));
      out.write("</a>\r\n            ");

            }
      out.write(13);
      out.write(10);

    }
    else {
      out.write("\r\n                <a href=\"listusers.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("tuser")>=0?"buttonTitle":"");
      out.write('\'');
      out.write('>');
      out.print(lng.get("users"));
      out.write("</a>\r\n");

    if (loggedUser.checkRight(RIGHT.EVENT)) {
      out.write("\r\n                <a href=\"listevents.jsp\" target=\"_top\" onclick=\"this.style.cursor='wait'\" class='");
      out.print(request.getRequestURI().indexOf("listevents.jsp")>=0?"buttonTitle":"");
      out.write('\'');
      out.write('>');
      out.print(lng.get("events"));
      out.write("</a>\r\n");

    }
    if (loggedUser.checkRight(RIGHT.VIEW)) {
      out.write("\r\n                <a href=\"listdoors.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("listdoors.jsp")>=0?"buttonTitle":"");
      out.write('\'');
      out.write('>');
      out.print(lng.get("doors"));
      out.write("</a>\r\n");

    }
    if (loggedUser.checkRight(RIGHT.VIEW)) {
      out.write("\r\n                <a href=\"frameprogrammation.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("blank")>=0?"buttonTitle":"");
      out.write('\'');
      out.write('>');
      out.print(lng.get("programmation"));
      out.write("</a>\r\n");

    }
      out.write(13);
      out.write(10);

    }

      out.write("\r\n                <a href=\"optionslist.jsp\" target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("option")>=0?"buttonTitle":"");
      out.write('\'');
      out.write('>');
      out.print(lng.get("options"));
      out.write("</a>        \r\n");
 } 
      out.write("\r\n                <td nowrap style=\"color:#F2F2F8;padding-right:10px\" >");
// The configuration toggle is offered only to users for whom isAdminDbm holds, with a valid
// password; clicking it submits the banner form with action config.
if (loggedUser.isAdminDbm() && loggedUser.isPasswordValid()) {
      out.write("\r\n                    <input id='admin' name=config type=checkbox value=\"true\" ");
      out.print(isConfigMode ? "checked" : "");
      out.write(" onclick=\"submitBanner('config')\"><label for=\"admin\">");
      out.print(lng.get("Administration"));
      out.write("</label>\r\n                ");
 }
      out.write("</td>\r\n                <td align=\"right\" style=\"padding-right:4px\" align=\"bottom\">\r\n                        <table cellspacing=\"0\" cellpadding=\"0\"><tr>\r\n                            <td>");
      //  misc:help
      tag.misc.TagHelp helpTag = new tag.misc.TagHelp();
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
      out.write(13);
      out.write(10);
 // The heading uses the localized "new user" while the record has no name, and is HTML-escaped
 // because the name is user input.
 sTitle = user.getName()==null ? lng.get("new user"): user.getName(); 
      out.write("\r\n    <h1 id='title'>");
      out.print(escapeHtml(sTitle));
      out.write("</h1>\r\n</div>\r\n<div class=\"noprint\" style=\"height:60px\" >&nbsp;</div>\r\n<div style=\"height:60px\" >&nbsp;</div>");
      out.write("\r\n        <form id=\"formId\" action=\"edituser.jsp\" method=\"post\">\r\n            <span class=\"noprint\">");
      // Classic tag lifecycle for the pooled popup. If doStartTag does not skip the body, the body
      // is either written directly or buffered through pushBody and repeated while doAfterBody
      // asks for another pass. SKIP_PAGE from doEndTag ends the request, with the outer finally
      // blocks still releasing the connection. The handler goes back to the pool only on normal
      // completion; otherwise the finally releases and destroys it.
      tag.misc.TagPopup jspx_th_popup_1 = (tag.misc.TagPopup) _jspx_tagPool_misc_popup_top_right.get(tag.misc.TagPopup.class);
      boolean _jspx_th_popup_1_reused = false;
      try {
        jspx_th_popup_1.setPageContext(_jspx_page_context);
        jspx_th_popup_1.setParent(null);
        jspx_th_popup_1.setTop(60);
        jspx_th_popup_1.setRight(new Integer(0));
        int _jspx_eval_popup_1 = jspx_th_popup_1.doStartTag();
        if (_jspx_eval_popup_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          if (_jspx_eval_popup_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.pushBody();
            jspx_th_popup_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
            jspx_th_popup_1.doInitBody();
          }
          do {
            out.write("\r\n                <table align=\"right\" style=\"\" >\r\n                    <tr>");
 // Save is offered only with ENROL. Delete appears only for saved internal users; an external user
 // gets an empty disableUser cell, which the script at the end of the page may fill with a Disable
 // button.
 if (loggedUser.checkRight(RIGHT.ENROL)) { 
            out.write("\r\n                        <td><input type=\"submit\" class=\"button\" name=\"update\" id=\"submitBut\" value=\"");
            out.print(lng.get("Save"));
            out.write("\">\r\n");

                                if (user.getName()!=null) {
                                    if (!user.isExternal()) {
                                
            out.write("\r\n                                <td>");
            //  misc:deleteButton
            tag.misc.TagDeleteButton deleteButtonTag = new tag.misc.TagDeleteButton();
            _jsp_getInstanceManager().newInstance(deleteButtonTag);
            deleteButtonTag.setJspContext(_jspx_page_context);
            deleteButtonTag.setParent(jspx_th_popup_1);
            deleteButtonTag.setMessage(lng.get("delete_this_user"));
            deleteButtonTag.doTag();
            _jsp_getInstanceManager().destroyInstance(deleteButtonTag);
            out.write(13);
            out.write(10);

                                    }
                                    else {
                             
            out.write("\r\n                                <td id=\"disableUser\">\r\n");

                                    }
                                }

            }
            out.write(13);
            out.write(10);
            out.write("\r\n                    <td><input type=\"button\" class=\"button\" onclick='location=\"listusers.jsp?UserNb=");
            out.print(user.getUserNb());
            out.write("\"' value=\"");
            out.print(lng.get("Back"));
            out.write("\">\r\n                </table>\r\n            ");
            int evalDoAfterBody = jspx_th_popup_1.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_popup_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (jspx_th_popup_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return;
        }
        _jspx_tagPool_misc_popup_top_right.reuse(jspx_th_popup_1);
        _jspx_th_popup_1_reused = true;
      } finally {
        if (!_jspx_th_popup_1_reused) {
          jspx_th_popup_1.release();
          _jsp_getInstanceManager().destroyInstance(jspx_th_popup_1);
        }
      }
      out.write("</span>\r\n");
      // Echoed back on save and compared with the session's current entity in the creation path.
      out.write("\r\n            \r\n            <input type=\"hidden\" name='entity' value=\"");
      out.print(loggedUser.getCurEntityId());
      out.write("\">\r\n            <input type=\"hidden\" name=\"");
      out.print(RsUser.COLUMN.UserNb.name());
      out.write("\" value=\"");
      // An unnamed record posts 0 here, which routes the next save through the creation path
      // instead of updating a number that was only allocated.
      out.print(user.getName()!=null ? user.getUserNb() : 0);
      // The delete field starts disabled, and HTML does not submit disabled controls, so a plain
      // Save carries no delete parameter.
      out.write("\">\r\n            <input id='delete' type=\"hidden\" name=\"delete\" disabled>\r\n<!--            <div style=\"overflow:hidden;width:800px;height:600px; border:1px solid orange;\">-->\r\n            <div  id='warning' style='display: none; font-weight: bold;background-color:papayawhip;text-align: center;border:1px solid silver;white-space:nowrap'>\r\n                ");
      // This warning names the current entity and stays hidden until displayWarning sees "migrate"
      // chosen in the category select.
      out.print(String.format(lng.get("Warning_user_migration"), en.getName()));
      out.write("\r\n            </div>\r\n            <table align=\"center\" class=\"edit\" cellspacing=\"10\">\r\n                <tr><td valign=\"top\"><table cellpadding=\"0\" cellspacing=\"0\">\r\n");
 // The photo appears only for saved users. A click opens editphoto.jsp in the shared child window,
 // and the placeholder image is used when the record has no photo.
 if (user.getName()!=null) {
      out.write("\r\n                 <tr><td><a href=\"javascript:onPopup('editphoto.jsp?UserNb=");
      out.print(user.getUserNb());
      out.write("')\"><img style=\"border:1px #7F9DB9 solid ;overflow:hidden; padding:3px; height:200px\" src='");
      out.print(user.isPhoto() ? "getphoto?UserNb="+user.getUserNb() : "images/anonymous.jpg");
      out.write("'></a></td>\r\n");
 } 
      out.write("                        \r\n                    <tr class=\"rowhead\"><th align=\"left\">");
      out.print(lng.getTitle("general"));
      out.write(":\r\n                    <tr><td>");
      out.print(lng.get("name"));
      out.write(": <input id='name' name=\"");
      out.print(RsUser.COLUMN.Name.name());
      out.write("\" size=\"40\" maxlength=\"50\" value=\"");
      out.print(escapeHtml(HTML.noNull(user.getName())));
      out.write("\" ");
      out.print(user.isExternal() ? "disabled" : "");
      out.write(" >\r\n                    ");

                    // General tab: Name is skipped because it is written above, hidden columns are
                    // skipped, and free columns are skipped when the user's record has no label
                    // for them.
                    for (final COLUMN col : COLUMN.getTabGeneral()) { 
                        if (col==COLUMN.Name || !visibles.contains(col))continue;
                        if ( col.isSubset(COLUMN.SUBSET.Free) ) {
                            Label  label = user.getFreeFieldLabel(col);
                            if ( label ==null)continue;
                        }
                    
      out.write("<tr><td>");
      out.print(user.getColumnTitle(col, lng));
      out.write(":<tr><td>");
      out.print(user.toHtmlInput(col));

                    }
                
                    // The section heading is printed through title.print() just before a row is
                    // written, so a section with no visible rows never outputs its heading.
                    HTML.TabTitle title =new HTML.TabTitle(out, "<tr class='rowhead'><th align='left'>");
                    title.setTitle(lng.getTitle("validity"));
                
      out.write("\r\n<!--                    <tr><td colspan=\"2\"><div style=\"width:200px;height:200px;border:1px solid darkcyan;overflow:hidden\"><img src='");
      out.print("getphoto?UserNb="+user.getUserNb());
      out.write("'style=\"width:200px\"></div>-->\r\n");

                    // ValidFrom and ValidTo rows are wrapped in a div with id fromtoValidAlways,
                    // which is hidden when ValidAlways is true. The displayValidFromTo script
                    // finds the div by the checkbox's name. bDivFromTo records that the div is
                    // open; it is closed at the next other column or after the loop.
                    boolean bDivFromTo=false;
                    for (final COLUMN col : COLUMN.getTabValidity()) 
                    {
                        if (!visibles.contains(col))continue;
                        title.print();

                        if (col!=COLUMN.ValidFrom && col!=COLUMN.ValidTo) {
                            if (bDivFromTo) {
                                bDivFromTo = false;
                                out.print("</table></div>");
                            }
                        } else if (!bDivFromTo) {
                            bDivFromTo = true;
                            out.print(
                                "<tr><td><div id='fromtoValidAlways' style='"+
                                (user.getBoolean(COLUMN.ValidAlways) ? "display:none;" : "") + "'>"+
                                    "<table>"
                            );
                        }
                                
                    
      out.write("\r\n                        <tr><td>");
      out.print(col.getTitle(lng));
      out.write(':');
      out.print(user.toHtmlInput(col));
      out.write(13);
      out.write(10);

                    }
                    if ( bDivFromTo )out.print("</table></div>");
                
      out.write(13);
      out.write(10);
                // Identifiers show only to users with ENROL outside company mode. Internal users
                // get masked, disabled code fields whose real values editCode fetches on demand.
                // Shared users of entity 0 who are external get a read-only list instead.
                title.setTitle(lng.getTitle("identifiers"));
                if (loggedUser.checkRight(RIGHT.ENROL) && !data.G.isModeCompany()){
                    if (!user.isExternal()) {
                        title.print();
                
      // The hidden card-type inputs are tied by id to the Badge1 and Badge2 fields. The badge
      // check callback writes the reader's badge type into them, and they are posted with the
      // form.
      out.write("\r\n                        <div style=\"position:absolute;visibility:hidden;\">\r\n                            <input name='");
      out.print(RsUser.COLUMN.CardType1.name());
      out.write("' type='text' value='");
      out.print(user.getString(RsUser.COLUMN.CardType1));
      out.write("' id=\"typeBadge1\">\r\n                            <input name='");
      out.print(RsUser.COLUMN.CardType2.name());
      out.write("' type='text' value='");
      out.print(user.getString(RsUser.COLUMN.CardType2));
      out.write("' id=\"typeBadge2\">\r\n                        </div>\r\n                    <tr><td>\r\n                    <table>\r\n                        <tr style=\"display:none\"><td colspan=\"2\"><iframe name=\"frame_badge\" id=\"frame_badge\" width=\"300\" height=\"60\" frameborder=\"0\" scrolling=\"auto\"></iframe>\r\n                    <tr><td onclick=\"editCode('Badge1')\">");
      out.print(lng.get("Badge"));
      out.write(' ');
      out.print(lng.get("Nr"));
      out.write("1 :\r\n                    <td><span style=\"\" onclick=\"editCode('Badge1')\"><img alt=\"");
      out.print(lng.get("Badge"));
      out.write("\" src=\"images/badge.gif\"> <input type=\"text\" id='Badge1' name=\"Badge1\" disabled value=\"**********\" onblur=\"stopbadge('Badge1')\" onfocus=\"editCode('Badge1')\"></span></td>\r\n                    <tr title=\"\"><td onclick=\"editCode('Badge2')\">");
      out.print(lng.get("Badge"));
      out.write(' ');
      out.print(lng.get("Nr"));
      out.write("2 :\r\n                    <td><span style=\"\" onclick=\"editCode('Badge2')\"><img alt=\"");
      out.print(lng.get("Badge"));
      out.write("\" src=\"images/badge.gif\"> <input type=\"text\" id='Badge2' name=\"Badge2\" disabled value=\"**********\" onblur=\"stopbadge('Badge2')\" onfocus=\"editCode('Badge2')\"></span></td>\r\n                    <tr><td onclick=\"editCode('Keypad')\">");
      out.print(lng.get(RsUser.COLUMN.Keypad.toString()));
      out.write(' ');

                                    // With a prefix, the label shows a hint of it; for example, a
                                    // prefix of 12 shows "(12...)".
                                    if (nKeypadPrefix>0) out.print("<span style=\"position: relative;margin-left: 0px;border:0;font-size: xx-small;line-height:10px;  background-color: white\"> ("+nKeypadPrefix+"...)</span>");
                                
      out.write(":\r\n                        <td><span style=\"\" onclick=\"editCode('Keypad')\"><img width=\"18\" style=\"margin-right: 8px; vertical-align:middle\" alt=\"");
      out.print(lng.get(RsUser.COLUMN.Keypad.toString()));
      out.write("\" src=\"images/keypad.jpg\"> <input type=\"text\" id='Keypad' name=\"Keypad\" disabled maxlength=\"8\" ");
      // Without a prefix the keypad field stays read-only, since setAsPrefix, which validates
      // typed codes, is only installed when a prefix exists.
      out.print(nKeypadPrefix>0 ? "" : "readonly");
      out.write(" value=\"**********\" onfocus=\"editCode('Keypad')\"></span></td>\r\n                    </table>");

                    } 
                    else if (user.getEntityId()==0) {
                        for (final COLUMN col : COLUMN.getTabCode()) {
                            if (!visibles.contains(col))continue;
                            title.print();
                            out.print("<tr><td>"); 
                            out.print(col.getTitle(lng));
                            out.print(':');
                            if (col==COLUMN.CardType1 || col==COLUMN.CardType2)
                                out.print(READER.get(user.getInt(col)).toString(lng));
                            else
                                out.print(user.toHtmlText(col));
                        }
                    }
                }
                // Managers see one checkbox per right from MANAGER to VIEW. Each value is the
                // right's mask, which the checkRight script compares bitwise and setRights
                // receives on save.
                if ( loggedUser.isManager() ){
                
      out.write("\r\n                        <tr class=\"rowhead\"><th align=\"left\">");
      out.print(lng.getTitle("Rights"));
      out.write(':');
      out.write(13);
      out.write(10);

                    for (final RIGHT r : EnumSet.range(RIGHT.MANAGER, RIGHT.VIEW)) { 
                        
      out.write("<tr><td><input name=\"Rights\" type=\"checkbox\" onclick=\"checkRight(this.value, this.checked)\" value=\"");
      out.print(r.getMask());
      out.write("\" ");
      out.print(user.checkRight(r)? "checked" :"");
      out.write('>');
      out.print(lng.get(r.toString()));
      out.write(13);
      out.write(10);

                    }
 
                    // The login row needs an OperLogin value. For external users it also needs an
                    // operator that isOperatorDbm does not flag and that belongs to exactly one
                    // entity, the current one.
                    if (user.getString(RsUser.COLUMN.OperLogin)!=null)
                    {
                        boolean bShowLogin = !user.isExternal();
                        if (!bShowLogin)
                        {
                            Operator operator = Operator.getOperator(user.getUserNb());
                            if (operator!=null && !operator.isOperatorDbm())
                            {
                                operator.reloadEntities();
                                bShowLogin = 
                                    operator.getEntities().length==1 &&
                                    operator.getEntities()[0]==en.getId();
                            }
                        }
                        if (bShowLogin){
                
      out.write("<tr><td>");
      out.print(lng.get("Login"));
      out.write(':');
      out.print(user.toHtmlInput(COLUMN.OperLogin));
      out.write("\r\n                                <tr><td>");
      out.print(lng.get("Reset_password_to"));
      out.write(' ');
      out.print(user.getUserNb());
      // The reset box is posted under the same Rights name with the value clearpw, so
      // user.setRights receives it along with the masks.
      out.write(": <input type=\"checkbox\" name=\"Rights\" value=\"clearpw\">\r\n");
                        }
                    }
                }
                
      out.write("\r\n                </table>\r\n                <td valign=\"top\"><table id=\"divCategoriesId\" cellspacing=\"0\" cellpadding=\"0\">\r\n");

                   // Categories appear only in entity mode. CategoryNb is skipped when hidden, but
                   // every other category column is still printed. bCatUsed takes isNull of the
                   // last plain category column, so the next auxiliary From row starts hidden when
                   // that category is empty.
                   title.setTitle(lng.getTitle("categories"));
                    boolean bCatUsed = false;
                    if (data.G.isModeEntity()) {
                        for (final COLUMN col : COLUMN.getTabCategory()) 
                        {
                            if (col==COLUMN.CategoryNb && !visibles.contains(col))continue;
                            title.print();
                            
                            if (col.isSubset(COLUMN.SUBSET.AuxCategFrom)) {
                        
      out.write("\r\n                                <tr id='fromtoAuxCateg");
      out.print(col.getSubsetIndex());
      out.write("' style='");
      out.print(bCatUsed ? "display:none" : "");
      out.write("' ><td align=\"center\" style=\"font-size:smaller;\" >");
      out.print(col.getTitle(lng));
      out.write(' ');
      out.print(user.toHtmlInput(col));
      out.write(13);
      out.write(10);

                            }
                            else if (col.isSubset(COLUMN.SUBSET.AuxCategTo)) {
                        
      out.write("\r\n                                ");
      out.print(col.getTitle(lng));
      out.write(' ');
      out.print(user.toHtmlInput(col));
      out.write(13);
      out.write(10);

                            }
                            else {
                                // The From and To columns that follow a category read this flag,
                                // which places them in the row named fromtoAuxCateg plus their
                                // subset index.
                                bCatUsed = user.isNull(col);
                                if (col!=COLUMN.CategoryNb  ) {
      out.write("<tr><td height=\"2px\">\r\n                                <tr><td>");
                                }
      out.print(col.getTitle(lng));
      out.write(":<tr><td>");
      out.print(user.toHtmlInput(col));
      out.write(13);
      out.write(10);

                            }
                        }
                    }
                
      out.write("\r\n                </table>\r\n                \r\n                <td valign=\"top\"><table cellpadding=\"0\" cellspacing=\"0\">\r\n");

                    // Information tab: only visible columns that have a free field label are
                    // listed.
                    title.setTitle(lng.getTitle("informations"));
                    for (final COLUMN col : COLUMN.getTabInfo()) { 
                        if (!visibles.contains(col) || user.getFreeFieldLabel(col)==null)continue;
                        title.print();
                    
      out.write("\r\n                        <tr><td>");
      out.print(user.getColumnTitle(col, lng));
      out.write(":<tr><td>");
      out.print(user.toHtmlInput(col));
      out.write(13);
      out.write(10);

                    }
                
      out.write("\r\n                </table>\r\n            </table>\r\n        </form>\r\n                <div id=\"info\"></div>\r\n        <div id='calendar' style=\"position:absolute; left:250px; top:400px; visibility:hidden;\"></div>\r\n\r\n");
 // The code-editing scripts are written only for users holding ENROL, because the identifier
 // fields exist only for them.
 if (loggedUser.checkRight(RIGHT.ENROL)) {
      out.write("\r\n<script type=\"text/javascript\">\r\n    ");

                                // An external user whose entity is enabled gets a Disable submit
                                // button named delete, injected into the placeholder cell.
                                // Confirming the dialog posts delete, which is handled by the
                                // delete branch above.
                                if ( user.isExternal() && user.isEntityEnabled() ){
                                
      out.write("\r\n            function disableUser()\r\n            {\r\n                return ");
      out.print(js.confirm(lng.get("Remove_all_categories_and_rights_of_this_user_in_the_entity")));
      out.write(";\r\n            }\r\n            document.getElementById(\"disableUser\").innerHTML = \"<input type='submit' class='button' name='delete' value='");
      out.print(lng.get("Disable"));
      out.write("' onclick='return disableUser()'>\"\r\n");

                                }
                            
      // editCode first fetches the real code from getuserinfo while the field is disabled; the
      // timestamp keeps the browser from reusing a cached reply. On later calls a badge field
      // shows or restarts the card reader frame.
      out.write("\r\n    if (typeof createXMLHttpRequest == \"undefined\")\r\n    {\r\n        createXMLHttpRequest = function () {\r\n            if (window.ActiveXObject) {\r\n                return new ActiveXObject(\"Microsoft.XMLHTTP\");\r\n            }\r\n            else if (window.XMLHttpRequest) {\r\n                return new XMLHttpRequest();\r\n            }\r\n        }\r\n    }\r\n    targetId = 0;\r\n    var target = null;\r\n    function stopbadge(_targetId)\r\n    {\r\n        if ( target == document.getElementById(_targetId) ) {\r\n//            stopUsbReader();\r\n            var frameBox = document.getElementById(\"frame_badge\");\r\n            if (frameBox.parentNode.parentNode.style.display == \"table-row\"){\r\n                window.frames['frame_badge'].stop();\r\n            }\r\n        }\r\n    }\r\n    var xmlHttp;\r\n    function editCode(_targetId)\r\n    {  \r\n        targetId = _targetId;\r\n        target = document.getElementById(targetId);\r\n        if ( target.disabled)\r\n        {\r\n            xmlHttp = createXMLHttpRequest();\r\n            var url = \"getuserinfo?timeStamp=\"+new Date().getTime()+\"&usernb=");
      out.print(user.getUserNb());
      out.write("&col=\" + targetId;\r\n            xmlHttp.open(\"GET\", url, true);\r\n            xmlHttp.onreadystatechange = callbackCode;\r\n            xmlHttp.send(null);\r\n        }\r\n        else\r\n        {\r\n            target.focus();            \r\n            if (targetId.indexOf(\"Badge\")>=0)\r\n            {\r\n                var frameBox = document.getElementById(\"frame_badge\");\r\n                if (frameBox.parentNode.parentNode.style.display == \"none\"){\r\n                    frameBox.parentNode.parentNode.style.display = ");

   // The frame row's display value depends on an MSIE user agent, read from the header captured at
   // the top of the request.
   out.print(userAgent.indexOf("MSIE")>=0 ? "'inline-block'" : "'table-row'");
   
      out.write("\r\n                    frameBox.contentWindow.location.replace('cardreader.jsp');");
      out.write("\r\n                }\r\n                else\r\n                {\r\n                    window.frames[\"frame_badge\"].run();\r\n                }\r\n                return;\r\n            }\r\n        }\r\n    }\r\n    function checkCode(_code, dev)\r\n    {    \r\n\t\tif (_code===null || _code.length===0)\r\n\t\t\treturn;\r\n        xmlHttp = createXMLHttpRequest();\r\n        var url = \"getuserinfo?timeStamp=\"+new Date().getTime()+\"&usernb=");
      out.print(user.getUserNb());
      // A keypad code is valid when empty, or when it is an integer between the configured minimum
      // and 99999999 that starts with the prefix digits. With a minimum of 1000 and a prefix of
      // 12, 12345 passes and 34512 fails.
      out.write("&\"+dev+\"=\" + _code;\r\n        xmlHttp.open(\"GET\", url, true);\r\n        if (dev==\"badge\")\r\n            xmlHttp.onreadystatechange = callbackCheckBadge;\r\n        else\r\n            xmlHttp.onreadystatechange = callbackCheckKeypad;\r\n        xmlHttp.send(null);\r\n    }\r\n    function setAsPrefix (ctrl, prefix, minlen)\r\n    {\r\n        if (ctrl==null)\r\n            return;\r\n\r\n        setValid (ctrl, ctrl.value.length==0  || (validateInt(ctrl, ");
      out.print(GeneralOptions.getMinKeypadCode());
      out.write(", 99999999, true) && ctrl.value.indexOf('");
      out.print(nKeypadPrefix);
      out.write("')==0), true);\r\n        ctrl.onkeyup = new Function('setValid (this, this.value.length==0  || (validateInt(this, ");
      out.print(GeneralOptions.getMinKeypadCode());
      out.write(",99999999,true) && this.value.indexOf(\"");
      out.print(nKeypadPrefix);
      out.write("\")==0))');\r\n        ctrl.onchange = new Function ('if (this.valid)checkCode(this.value,\"keypad\")');\r\n    }\r\n    function callbackCode() {\r\n        if (xmlHttp.readyState == 4) {\r\n            if (xmlHttp.status == 200) {\r\n                target.disabled = false;\r\n                target.value = target.defaultValue = xmlHttp.responseText;\r\n                if (targetId.indexOf(\"Badge\")>=0){\r\n//                    startUsbReader(0);\r\n                    target.focus();\r\n                }\r\n                else{\r\n");
 // The prefix check is installed on the fetched keypad field only when a prefix exists, which
 // matches the read-only state chosen above.
 if (nKeypadPrefix>0) { 
      out.write("setAsPrefix(target);target.focus();");
 } 
      out.write("\r\n                }\r\n            }\r\n        }\r\n    }    \r\n    function callbackCheckBadge()\r\n    {\r\n        if (xmlHttp.readyState == 4) {\r\n            if (xmlHttp.status == 200) {\r\n                alert(xmlHttp.responseText);\r\n                return;\r\n            }\r\n            lastTarget.value = lastBadge;\r\n            targetType = document.getElementById(\"type\"+lastTarget.id);\r\n            targetType.value = window.frames[\"frame_badge\"].axusbreader.getBadgeType();\r\n        }\r\n    }\r\n    function callbackCheckKeypad()\r\n    {\r\n        if (xmlHttp.readyState == 4) {\r\n            if (xmlHttp.status == 200) {\r\n                alert(xmlHttp.responseText);\r\n                setValid(document.getElementById(\"Keypad\"), false);\r\n                return;\r\n            }\r\n        }\r\n    }\r\n   </script>\r\n");
 }
      out.write("\r\n</body>\r\n</html>\r\n");
}
finally{
   // Runs on every exit from the block above, including the early redirects and returns, so the
   // pooled connection goes back after each request.
   if (con!=null)con.release();
}
      out.write("    \r\n");
      out.write(13);
      out.write(10);
    }
    catch( java.lang.Throwable t ) {
      // SkipPageException is a normal stop and is ignored. Otherwise, output not yet sent is
      // discarded, or already committed output is flushed, before the error goes to the page's
      // error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch( java.io.IOException e ) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Returns the page context to the factory on every path, including the early returns.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
