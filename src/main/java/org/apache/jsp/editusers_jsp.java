/*
 * Serves a page that edits a whole selection of users at once. It checks the logged user's access
 * and current entity, then reads two session-scoped beans: the user selection, which supplies the
 * WHERE clause and a version, and the column choice, which supplies the entity id. It works out
 * which user columns may be group-edited. On POST it writes one value set to every matching user,
 * migrates them, or deletes them. It then reloads the group twice to find fields shared by all
 * users, and renders the banner and the form. JspLocalObject turns that shared-field set into
 * per-column HTML fragments whose ids the page script pairs up.
 */
package org.apache.jsp;

import Utils.DinecDate;
import Utils.HTML;
import Utils.Language;
import Utils.ParamException;
import Utils.SqlFormat;
import Utils.TheContext;

import app.LoggedUser;
import app.RIGHT;
import app.RsUser;

import data.Entity;
import data.G;
import data.GeneralOptions;
import data.Label;

import java.net.URLEncoder;
import java.sql.Types;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import tag.misc.TagDeleteButton;
import tag.misc.TagHelp;

/**
 * One servlet instance serves all requests, so per-request state lives in _jspService locals. Only
 * the lazily built factories and the tag pool are held in fields.
 */
public final class editusers_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

    /* Rights appropriate for this page */
    static final RIGHT rightWanted = RIGHT.ENROL;
    /**
     * Built once per request, after commonFields is known. Its fragments depend on fixed id
     * patterns: check() emits 'chk_<name>' and div() emits "div_<name>". The iniPage script
     * emitted later links each pair through initCheckEnableDiv.
     */
    class JspLocalObject{
        /**
         * Holds the columns whose value was equal, or null, for every selected user. It is filled
         * in _jspService before construction and only read by mark().
         */
        final EnumSet<RsUser.COLUMN> commonFields;

        public JspLocalObject( EnumSet<RsUser.COLUMN> commonFields) {
            this.commonFields = commonFields;
        }
        /**
         * An auxiliary category counts as common only when the category and both of its from/to
         * bounds are common. For example, AuxCateg1 equal for all users but AuxCategTo1 differing
         * gives no star.
         */
        String mark(final RsUser.COLUMN c){ 
            boolean bMark;                
            if (c==RsUser.COLUMN.AuxCateg1)   
                bMark = commonFields.containsAll(EnumSet.of(RsUser.COLUMN.AuxCateg1, RsUser.COLUMN.AuxCategFrom1, RsUser.COLUMN.AuxCategTo1));
            else if (c==RsUser.COLUMN.AuxCateg2)   
                bMark = commonFields.containsAll(EnumSet.of(RsUser.COLUMN.AuxCateg2, RsUser.COLUMN.AuxCategFrom2, RsUser.COLUMN.AuxCategTo2));
            else
                bMark = commonFields.contains(c);
            return bMark ? "<span class='ui-icon ui-icon-star' style='display:inline-block;float:right;'></span>" : ""; 
        }
        /**
         * Only BIT columns get a name and value='true', so only their checkbox is submitted. A
         * boolean field's own input is absent from the post when left unticked. The presence of
         * chk_<name> is what lets the POST handler store false instead of skipping the column.
         */
        String check( final RsUser.COLUMN c) {
          StringBuilder sb = new StringBuilder( "<input type='checkbox' id='chk_");
          sb.append( c.name() ).append( '\'');
          if (c.getSQLType()== Types.BIT)
             sb.append( " value='true' name='chk_").append( c.name() ).append( '\'');
          return sb.append( '>').toString();
        }
        
        /**
         * Returns an attribute fragment with a leading space, so it must be printed inside an
         * opening tag, right after the tag name.
         */
        String div( final RsUser.COLUMN c) {
          return " id='div_"+c.name()+"'";
        }
    }

    /**
     * Replaces every '#' in the localized text with the bold count. The "#" pattern prints a whole
     * number without grouping, so 1234 users become <strong>1234</strong>.
     */
    String getMsgStar( Language lng, int nbUsers){
       java.text.DecimalFormat df = new java.text.DecimalFormat("#");
       return lng.get( "Common_fields_to_the_selected_users").replace("#", "<strong>" + df.format(nbUsers) + "</strong>");
    }


    /**
     * Provides the page context obtained at the start of _jspService and released in its final
     * finally block.
     */
    private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

    /**
     * Maps each included fragment to a modification stamp. The container compares these through
     * getDependants to decide whether the page must be reloaded.
     */
    private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

    private static final java.util.Set<java.lang.String> _jspx_imports_packages;

    private static final java.util.Set<java.lang.String> _jspx_imports_classes;

    static {
        // The capacity of 6 matches the six fragments registered below.
        _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(6);
        _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
        _jspx_dependants.put("/WEB-INF/jspf/banner.jspf", Long.valueOf(1598362281129L));
        _jspx_dependants.put("/WEB-INF/jspf/scripts/format.jspf", Long.valueOf(1598362281139L));
        _jspx_dependants.put("/WEB-INF/jspf/loggedUser.jspf", Long.valueOf(1598362281139L));
        _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
        _jspx_dependants.put("/WEB-INF/jspf/scripts/calendar.jspf", Long.valueOf(1598362281139L));
        // These sets are reported through getPackageImports and getClassImports and mirror the
        // page's import directives.
        _jspx_imports_packages = new HashSet<>();
        _jspx_imports_packages.add("app");
        _jspx_imports_packages.add("javax.servlet");
        _jspx_imports_packages.add("java.util");
        _jspx_imports_packages.add("javax.servlet.http");
        _jspx_imports_packages.add("data");
        _jspx_imports_packages.add("Utils");
        _jspx_imports_packages.add("javax.servlet.jsp");
        _jspx_imports_classes = new HashSet<>();
        _jspx_imports_classes.add("java.util.List");
        _jspx_imports_classes.add("java.text.DateFormatSymbols");
        _jspx_imports_classes.add("java.util.Calendar");
        _jspx_imports_classes.add("java.util.Vector");
        _jspx_imports_classes.add("app.RsUser.COLUMN");
        _jspx_imports_classes.add("java.util.ArrayList");
    }

    /**
     * Pool for the popup tag used with top and right attributes. It is created in _jspInit,
     * borrowed and returned in _jspService, and released in _jspDestroy.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool__tags_misc_popup_top_right;
    /**
     * Volatile so the double-checked locking in the getters below publishes a fully built object
     * to other request threads.
     */
    private volatile javax.el.ExpressionFactory _el_expressionfactory;
    private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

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
     * Double-checked lazy initialisation: the unsynchronised check keeps the common path
     * lock-free, and the second check inside the lock stops two threads from both creating the
     * factory.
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
     * Same double-checked pattern as the expression factory. This manager is used to inject into
     * and destroy the tag handler instances created per request.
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
     * Runs once before any request. The pool must exist before _jspService borrows the popup tag
     * handler.
     */
    public void _jspInit() {
    _jspx_tagPool__tags_misc_popup_top_right = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    }

    public void _jspDestroy() {
    _jspx_tagPool__tags_misc_popup_top_right.release();
    }

    /**
     * Order matters throughout: the method filter, then access and entity checks, then the beans,
     * then the column set, then POST handling, then rendering. Every early return happens before
     * any HTML for the form is written, so redirects are still possible.
     */
    public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

final java.lang.String _jspx_method = request.getMethod();
// Error dispatches are let through with any method so that error pages can still render.
if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && javax.servlet.DispatcherType.ERROR != request.getDispatcherType()) {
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
// The arguments request a session and an 8192-character buffer with autoflush. Because output is
// buffered, the sendRedirect calls below still work as long as the buffer has not been flushed.
pageContext = _jspxFactory.getPageContext(this, request, response,
null, true, 8192, true);
_jspx_page_context = pageContext;
application = pageContext.getServletContext();
config = pageContext.getServletConfig();
session = pageContext.getSession();
out = pageContext.getOut();
_jspx_out = out;

      // A null user-agent is treated as empty, so the doctype is written. It is left out only when
      // the header contains "MSIE 6".
      String ua1 = request.getHeader("user-agent");
      if (null == ua1) ua1 = "";
      if (ua1.indexOf("MSIE 6")<0) {

      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");
      }
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      // loggedUser is null when nobody is logged in. The language then falls back to the request
      // locale so texts can still be looked up.
      LoggedUser loggedUser = LoggedUser.get(session);
      Language lng = loggedUser==null ? new Language(request.getLocale()) : loggedUser.getLng();

      // A positive entityId switches the current entity when it differs. Zero or a negative value
      // sends the user home unless common users are allowed. A non-numeric value throws
      // NumberFormatException, which the outer catch hands to handlePageException.
      String entityParamString = request.getParameter( "entityId");
      if (entityParamString != null) {
          int entityId  = Integer.parseInt(entityParamString);
          if (entityId>0){
              if (loggedUser != null && loggedUser.getCurEntityId()!=entityId)
                 loggedUser.setCurEntityId(entityId);
          }
          else if (!GeneralOptions.isCommonUsersAllowed()){
              response.sendRedirect(response.encodeRedirectURL("home.jsp"));
              return;
          }
      }

// rightWanted is ENROL, so this block always runs. A visitor with no login is sent home with the
// original target URL-encoded. For example, /app/editusers.jsp?x=1 becomes
// home.jsp?checkaccess=%2Fapp%2Feditusers.jsp%3Fx%3D1.
if (rightWanted!=null){ 
    if (loggedUser==null) {
      String sTarget = request.getRequestURI();
      if (request.getQueryString()!=null)      sTarget += "?" + request.getQueryString();
      String sURL = "home.jsp?checkaccess=" + URLEncoder.encode(sTarget, "utf-8");
      response.sendRedirect(response.encodeRedirectURL(sURL));
      return;
    }
    
    // Rights are looked up for the current entity only, after any switch made by the entityId
    // parameter above.
    if (!loggedUser.getRights( loggedUser.getCurEntityId()).contains ( rightWanted ) ) {
        response.sendRedirect(response.encodeRedirectURL("home.jsp"));
        return;
    }
}

if (G.isModeEntity()){
    // Redirects to listentities.jsp when G.getOrg returns null for the current entity. The three
    // page names are excluded so that the target page, and the pages reached from it, do not
    // redirect to themselves.
    if ( null==G.getOrg( loggedUser.getCurEntityId()) && request.getRequestURI().indexOf("listentities.jsp")<0 && request.getRequestURI().indexOf("editentity.jsp")<0 && request.getRequestURI().indexOf("optionchangelogin.jsp")<0){
        response.sendRedirect( response.encodeRedirectURL("listentities.jsp"));
        return;
    }
}

    // The page continues even while disconnected. The banner below shows an ACCESS CONTROL
    // DISCONNECTED notice in that case.
    if (!dbm.Server6000.isConnected()) dbm.Server6000.triggerConnectionTest(0);

    Utils.Connection con;
    beans.UsersSelection bnUsers = null;
    // Locking the session makes the check-then-create atomic, so two parallel requests cannot each
    // store their own bean and lose one of them.
    synchronized(session){
      bnUsers = (beans.UsersSelection)pageContext.getAttribute("bnUsers", PageContext.SESSION_SCOPE);
      if (bnUsers==null){
          bnUsers=new beans.UsersSelection();
          pageContext.setAttribute( "bnUsers", bnUsers, PageContext.SESSION_SCOPE);
      }
    }

    beans.UsersColumns bnCols = null;
    synchronized(session){
      bnCols = (beans.UsersColumns)pageContext.getAttribute("bnCols", PageContext.SESSION_SCOPE);
      if (bnCols==null){
          bnCols=new beans.UsersColumns();
          pageContext.setAttribute( "bnCols", bnCols, PageContext.SESSION_SCOPE);
      }
    }

    // con stays null until a connection is obtained, so the finally block releases only a real
    // connection, including on every early return below.
    con = null;
    try {
        // No user selection in use
        if ( !bnUsers.isUsed()) {
            response.sendRedirect("listusers.jsp");
            return;
        }
        // This clause selects the group of users and is reused by the locking query, the reload
        // queries, and the update, migration and delete calls.
        String sqlWhere = bnUsers.getWhereClause( bnCols.getEntityId());
        con = G.getDB6000().getConnection(loggedUser.getName());
        // A selection that now matches no users returns to the list. The connection taken on the
        // line above is still released by the finally block.
        if (bnUsers.getUserCount( bnCols.getEntityId())==0){
            response.sendRedirect("listusers.jsp");
            return;
        }
        
        List<data.Category> cats = data.Category.getCategories( con, loggedUser.getCurEntityId());
        EnumSet<RsUser.COLUMN> cols;
        List<Label> labels;
        // Entity id 0 is the common-user case. Only shared fields minus the dinlink fields are
        // editable, and having none at all leaves nothing to edit.
        if (bnCols.getEntityId()==0){
            cols = GeneralOptions.getSharedUserFields(0);
            cols.removeAll( GeneralOptions.getDinlinkFields());
            if (cols.isEmpty()){
                response.sendRedirect("listusers.jsp");
                return;
            }
            // Finds whether any selected user holds a category value outside this entity's
            // category ids. #CAT# is replaced per column, and getTop limits the result to one row.
            // For CategoryNb the SQL reads: SELECT UserNb FROM Users <where> AND CategoryNb IS NOT
            // NULL AND CategoryNb NOT IN (ids).
            StringBuilder sb = new StringBuilder( "SELECT UserNb FROM Users ");
            sb.append( sqlWhere).append( " AND #CAT# IS NOT NULL AND #CAT# NOT IN (").append( SqlFormat.listIds( cats)).append( ")");
            String topQuery = con.getDBMS().getTop(sb.toString(), 1);
            EnumSet<RsUser.COLUMN> lockedCategs = EnumSet.noneOf(RsUser.COLUMN.class);
            
            // Only category columns are probed. A hit locks the column, and for AuxCateg1 or
            // AuxCateg2 also locks its from/to bounds, so that a range is never edited without its
            // category.
            for (RsUser.COLUMN c : cols) {
                if (!RsUser.COLUMN.getCategories().contains(c))
                    continue;
                java.sql.Statement stmt = con.createStatement();
                java.sql.ResultSet rs = stmt.executeQuery( topQuery.replaceAll("#CAT#", c.toString()));
                if (rs.next()){
                    lockedCategs.add(c);
                    if (c == RsUser.COLUMN.AuxCateg1)
                        lockedCategs.addAll(EnumSet.of(RsUser.COLUMN.AuxCategFrom1, RsUser.COLUMN.AuxCategTo1));
                    else if (c == RsUser.COLUMN.AuxCateg2)
                        lockedCategs.addAll(EnumSet.of(RsUser.COLUMN.AuxCategFrom2, RsUser.COLUMN.AuxCategTo2));
                }
                    
                rs.close();
                stmt.close();
            }
            
            // Locked columns are dropped before rendering and saving, so a posted value for them
            // is never applied. If nothing is left, the page returns to the list.
            cols.removeAll( lockedCategs);
            if (cols.isEmpty()){
                response.sendRedirect("listusers.jsp");
                return;
            }
            // The common-user case has no labels, so no free fields take part in it.
            labels = new Vector<>();
        }
        else{
            // Builds the column set from all four tabs. A free field stays only when some label's
            // number equals its subset index; for example, a free field with index 3 is kept only
            // if a label numbered 3 exists.
            cols = RsUser.COLUMN.getTabGeneral();
            cols.addAll( RsUser.COLUMN.getTabValidity());
            cols.addAll( RsUser.COLUMN.getTabCategory());
            cols.addAll( RsUser.COLUMN.getTabInfo());
            labels = Label.getLabels( con, loggedUser.getCurEntity());
            nextField:for (RsUser.COLUMN c :RsUser.COLUMN.getFreeFields()) {
                for (Label l:labels) {
                    if (l.getNumber()== c.getSubsetIndex() ) 
                        continue nextField;
                }
                cols.remove( c);
            }
        }
        // Name is never group-edited. Removing it here keeps it out of the save loop, the min/max
        // comparison and every rendered tab.
        cols.remove( RsUser.COLUMN.Name);
// Save data from client
        if (request.getMethod().equals("POST")) {
            // Selection changed since the page was displayed
            if ( bnUsers.getVersion()!= Integer.parseInt( request.getParameter("version"))) {
                response.sendRedirect("listusers.jsp");
                return;
            }
            if (request.getParameter("update")!=null) {
                String value;
                RsUser user = new RsUser( cols, bnCols.getEntityId(), loggedUser.getCurEntityId());
                boolean bMigrateToSystem = false;
                // A null value skips the column, so only enabled inputs are written. The exception
                // is a BIT column whose chk_ box was posted, which is stored as false. ValidFrom
                // and ValidTo also read <name>HH and <name>mm to add the time of day to the date.
                for (RsUser.COLUMN col : cols ){
                    value = request.getParameter( col.name());
                    try{
                        if (value!=null){
                            // In entity mode, the CategoryNb option 'migrate' is not a category
                            // value. It only raises the migration flag, which is the same value
                            // the page's displayWarning script reacts to.
                            if (col==RsUser.COLUMN.CategoryNb  &&  value.equals("migrate")  &&  G.isModeEntity()){
                                bMigrateToSystem = true;
                            }
                            else {
                                user.setObject( col, value);
                                if (col==RsUser.COLUMN.ValidFrom || col==RsUser.COLUMN.ValidTo){
                                    user.addHoursMinutesOfDay( col, Integer.parseInt( request.getParameter(col.name() + "HH")), Integer.parseInt( request.getParameter(col.name() + "mm")));
                                }
                            }
                        } else if (col.getSQLType()==Types.BIT && request.getParameter("chk_" + col.name())!=null)
                             user.setObject( col, false);
                    }catch (NumberFormatException ex){
                           // Any unparsable number, whether in the value or in the HH/mm fields,
                           // is reported with the column's localized title and the raw value.
                           throw new ParamException( user.getColumnTitle( col, lng), value);
                    }
                }
                // Migration takes precedence: the other collected values are not written, since
                // updateGroup is skipped. The selection is reset because its users change, and
                // control returns to the list.
                if (bMigrateToSystem) {
                    // Users are migrated and the category is now system
                    user.migrateGroupToSystem( con, sqlWhere);
                    bnUsers.setReset( true);
                    response.sendRedirect("listusers.jsp");
                    return;
                }
                // After a plain update there is no redirect. Control falls through to the reload
                // below, so the page shows the saved values.
                user.updateGroup(con, sqlWhere, true);
            }
            else if (request.getParameter("delete")!=null) {
                RsUser user = new RsUser( cols, bnCols.getEntityId(), loggedUser.getCurEntityId());
                user.deleteGroup( con,  bnUsers.getWhereClause( bnCols.getEntityId()));
                bnUsers.setReset(true);
                response.sendRedirect("listusers.jsp");
                return;
            }
        }
        // Get values for displaying
        RsUser user = new RsUser( con,  bnCols.getEntityId(), loggedUser.getCurEntityId(), false, cols, sqlWhere, labels, cats);
        RsUser userMax = new RsUser( con,  bnCols.getEntityId(), loggedUser.getCurEntityId(), true, cols, sqlWhere, labels, cats);
        // Keep only the fields having the same value for all selected users
        EnumSet<RsUser.COLUMN> commonFields = EnumSet.noneOf(RsUser.COLUMN.class);
        Object o1,o2;
        for (RsUser.COLUMN c : cols) {
             o1= user.getObject(c);
             o2=userMax.getObject(c);
             // Both null or equal means common. Otherwise the displayed value is cleared; for
             // example, two users with different categories show an empty selector and no star.
             if ( (o1==null && o2==null) || (o1!=null && o1.equals(o2))){
                 commonFields.add(c);
             }
             else 
                 user.setObject(c, null);
        }
        JspLocalObject jsp = new JspLocalObject(commonFields);


      out.write("\r\n\r\n<html>\r\n    <head>\r\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n        <meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE9\"/>\r\n        <title>User properties</title>\r\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\r\n        <link href=\"scripts/jquery/jquery-ui.css\" rel=\"stylesheet\" type=\"text/css\"/>\r\n        <script type=\"text/javascript\" src=\"scripts/popup.js\"></script>\r\n        ");
      out.write('\r');
      out.write('\n');
      out.write("   \r\n<link href=\"style/calendar.css\" rel=\"stylesheet\" type=\"text/css\">\r\n<script type=\"text/javascript\" src=\"scripts/calendar.js\"></script>\r\n<script type=\"text/javascript\">\r\nCalendar.Months = [");
      // getMonths returns thirteen entries, the last one empty for Gregorian calendars, and all of
      // them are written as quoted JavaScript strings.
      java.text.DateFormatSymbols dfs = new java.text.DateFormatSymbols(lng.getLocale());
      String []months =dfs.getMonths();
      for (int i=0; i<months.length; ++i){
        if (i>0) out.print( ",");
        out.print( "'" + months[i]+"'");
      }
      out.write("];\r\norderedWeekdays = [");
 
      // getShortWeekdays is indexed by DAY_OF_WEEK with index 0 unused. Starting cal on Monday and
      // advancing one day per step writes the names in Monday-first order.
      String []days =dfs.getShortWeekdays();
      DinecDate cal = new DinecDate();
      cal.set(java.util.GregorianCalendar.DAY_OF_WEEK, java.util.GregorianCalendar.MONDAY);
      for (int i = 0; i < days.length; ++ i) {
         if (i>0)   out.print(",");
         out.print("'" + days[cal.get(java.util.GregorianCalendar.DAY_OF_WEEK)] + "'");
         cal.add(java.util.GregorianCalendar.DAY_OF_MONTH,1);
      }
      out.write("];\r\nfirstDayOfWeek = ");
      // MONDAY is 2, so 1 is written; that is Monday's position in a Sunday-based zero index.
      out.print( java.util.GregorianCalendar.MONDAY-1);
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
      // The hour and minute inputs are limited to 0–23 and 0–59. The loop then emits one
      // initCheckEnableDiv call per editable column, pairing the chk_ and div_ ids produced by
      // JspLocalObject.
      out.write("\r\n        <script type=\"text/javascript\">\r\n            var oPopupCalendar;\r\n            function iniPage () \r\n            {\r\n                oPopupCalendar  = new Popup( 'calendar');\r\n                setMinMaxInt(document.getElementById('ValidFromHH'),0,23);\r\n                setMinMaxInt(document.getElementById('ValidFrommm'),0,59);\r\n                setMinMaxInt(document.getElementById('ValidToHH'),0,23);\r\n                setMinMaxInt(document.getElementById('ValidTomm'),0,59);\r\n                displayValidFromTo( document.getElementById('ValidAlways'));\r\n");
            for (RsUser.COLUMN c : cols) {
      out.write("\r\n                    initCheckEnableDiv('chk_");
      out.print(c.name());
      out.write("', 'div_");
      out.print(c.name());
      out.write("\');");
            }
      out.write("\r\n            }\r\n            function displayFromTo( oSelectCat)\r\n            {\r\n                var oDivFromTo  =document.getElementById(\"fromto\"+oSelectCat.name);\r\n                oDivFromTo.style.display = oSelectCat.selectedIndex>0 ? \"\" : \"none\";\r\n            }    \r\n            function displayValidFromTo( oCheck)\r\n            {\r\n                if (oCheck){\r\n                    var oDivFromTo  =document.getElementById(\"fromto\"+oCheck.name);\r\n                    oDivFromTo.style.display = oCheck.checked ? \"none\" : \"\";\r\n                }\r\n            }    \r\n            function displayWarning(oSel)\r\n            {\r\n                if (oSel.options[oSel.selectedIndex].value=='migrate')\r\n                {\r\n                    document.getElementById('warning').style.display = 'block'                \r\n                }\r\n                else{                    \r\n                    document.getElementById('warning').style.display = 'none'                \r\n                }\r\n            }\r\n        </script>\r\n        <style type=\"text/css\">\r\n");
      out.write("            table.edit th{\r\n                border-top:5px solid white;\r\n            }\r\n            table.edit table td {\r\n                font-size:small;\r\n            }\r\n            table td input{\r\n            }\r\n        </style>\r\n    </head>\r\n    <body onload=\"iniPage()\">\r\n<div class='popupbanner'>\r\n<script type=\"text/javascript\" src=\"scripts/formExitControl.js\"></script> \r\n<script type=\"text/javascript\" src=\"scripts/formUtils.js\"></script>\r\n");

// The banner markup below reads these two variables. The entity selector posts this page name
// back, and help becomes the TagHelp href.
String pageOnChangeEntity = "editusers.jsp";
                  String help = "users.htm";

      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n<link rel=\"shortcut icon\" type=\"image/ico\" href=\"images/daw.ico\" />\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n");
      // Exposes the language in page scope, for tags and expressions that read the lng attribute.
      pageContext.setAttribute("lng", lng);
      out.write(' ');
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n<style type=\"text/css\">\r\n");

    String ua = request.getHeader("user-agent");
    if (null == ua) ua = "";
    // MSIE 6 gets an expression-based banner position. Every other agent, including one with no
    // user-agent header, gets position:fixed.
    if (ua.indexOf("MSIE 6")>=0) {
    
      out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
      out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");
    } else { 
      out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");
    }

      out.write("\r\n</style>\r\n");
      out.write("\r\n <script type=\"text/javascript\" >\r\n     function submitBanner(action) {\r\n        document.getElementById(\"formBannerAction\").value = action;\r\n        document.getElementById(\"formBanner\").submit();\r\n     }\r\n     \r\n     function printFrame() {\r\n        if (parent.frames!=null && parent.frames['framemain']!=null) {\r\n            parent.frames['framemain'].focus();\r\n            parent.frames['framemain'].print();\r\n        }\r\n        else \r\n            window.print();\r\n     }\r\n     \r\n     \r\n");
      // Outside config mode, the list keeps only the user's own entities, found by binary search,
      // which requires getEntities() to be sorted ascending. Entity 0 is prepended only when the
      // URI contains adminlistdoors.jsp, and size grows by one for it. For example, three own
      // entities give a cap of four, and the loop stops at that cap.
      List<Entity> entities;
      if (!loggedUser.isConfigMode()){
      // Autoriser la gestion des utilisateurs communs si l'URI demandée est adminlistdoors
          int size = loggedUser.getEntities().length;
          if (GeneralOptions.isCommonUsersAllowed() && request.getRequestURI().indexOf("adminlistdoors.jsp")>=0){
              entities = new java.util.ArrayList<>(++size); // Add one location for adding the Entity with Id==0
              entities.add( G.getEntity(0));
          }
          else
              entities = new java.util.ArrayList<>(size);
          for (Entity e : G.getEntities()) {
              if ( Arrays.binarySearch( loggedUser.getEntities(), e.getId() )>=0) {
                  entities.add( e);
                  if (entities.size()>=size) break;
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
      out.print(dbm.Server6000.getDbmName());
      out.write("</div>\r\n        <input type=\"hidden\" name=\"formBannerAction\" id=\"formBannerAction\" value=\"\">\r\n        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class='banner'>\r\n            <tr>\r\n                <td rowspan=\"2\" valign=\"top\">\r\n                    <div align=\"left\"><img src=\"images/daw.png\"></div>\r\n                </td>\r\n                <td width=\"100%\" >                    \r\n                ");
 // With more than one entity, a selector posts the 'entity' action. With exactly one, outside
 // config mode, only its name is shown.
 if ( pageOnChangeEntity!=null) {
                if (entities.size()>1){ // If gestion entities several 
      out.write("\r\n                        <input type=\"hidden\" name=\"page\" value=\"");
      out.print(pageOnChangeEntity);
      out.write("\">\r\n                        <select name='entity' onchange=\"submitBanner('entity')\"  style='margin-left:140px;background-color:#F2F2F8;color:#000066;font-size: 12px;font-weight: bold;font-family: Verdana, Arial, Helvetica, sans-serif;' >\r\n                    ");
                        for (Entity e : entities) {
      out.write("\r\n                            <option value=\"");
      out.print(e.getId());
      out.write('"');
      out.write(' ');
      out.print( loggedUser.getCurEntityId()==e.getId() ? "selected" : "");
      out.write(' ');
      out.write('>');
      out.print( e.getName());
      out.write("\r\n                    ");
                        }
      out.write("\r\n                        </select>\r\n                    ");
                    //Name of the user entity if onglet entity not available and not in config
                    }else if (entities.size()==1 && !loggedUser.isConfigMode() ) { 
      out.write("        \r\n                    <span style='line-height:16px;margin-left:10px;color:#F2F2F8;font-size: 16px;font-family: Verdana, Arial, Helvetica, sans-serif;font-style: italic' >\r\n                        ");
      out.print( entities.get(0).getName());
      out.write("\r\n                    </span>\r\n                    ");
                    }
                }     
                    // the connection system is down
           if (!dbm.Server6000.isConnected()) {
                      out.print( "<span style='margin-left:100px;background-color:white;color:red; font-weight:bold; border:1px solid red'>&nbsp;ACCESS CONTROL DISCONNECTED&nbsp;</span>");
                   }
      out.write("\r\n                    <td colspan=\"2\" valign=bottom nowrap align=\"right\" style=\"color:#F2F2F8; padding-right:4px; \" >\r\n                    ");
      out.print(HTML.nowrap( loggedUser.getName()));
      out.write("\r\n                </td>\r\n            </tr>\r\n            <tr><td align='left' class='menu'>\r\n");
                // The menu appears only with a valid password. A link is highlighted when the URI
                // contains its substring; for example, "tuser" matches both listusers.jsp and
                // editusers.jsp, so Users stays highlighted on this page.
                if (loggedUser.isPasswordValid()) {
                    if (loggedUser.isConfigMode()){// Entity, Org units and doors manager
      out.write("\r\n                <a href=\"listentities.jsp\" target=\"_top\" class='");
      out.print( request.getRequestURI().indexOf("entit")>=0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("entities"));
      out.write("</a>\r\n           ");
                    if (entities.size()>0) {
      out.write("                        \r\n                <a href=\"adminlistdoors.jsp\"target=\"_top\" class='");
      out.print(request.getRequestURI().indexOf("adminlistdoors.jsp")>=0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print( lng.get( "doors"));
      out.write("</a>\r\n            ");
                    }
      out.write('\r');
      out.write('\n');
                    } else {  // 1 Entity selected
      out.write("\r\n                <a href=\"listusers.jsp\" target=\"_top\" class='");
      out.print( request.getRequestURI().indexOf("tuser")>=0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("users"));
      out.write("</a>\r\n");
    // Events require the EVENT right. Doors and programming both require VIEW.
    if (loggedUser.checkRight(RIGHT.EVENT)){ 
      out.write("\r\n                <a href=\"listevents.jsp\" target=\"_top\" onclick=\"this.style.cursor='wait'\" class='");
      out.print( request.getRequestURI().indexOf("listevents.jsp")>=0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print( lng.get("events"));
      out.write("</a>\r\n");
} 
      if (loggedUser.checkRight(RIGHT.VIEW)){ 
      out.write("\r\n                <a href=\"listdoors.jsp\" target=\"_top\" class='");
      out.print( request.getRequestURI().indexOf("listdoors.jsp")>=0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print( lng.get("doors"));
      out.write("</a>\r\n");
}
    if (loggedUser.checkRight(RIGHT.VIEW)){ 
      out.write("\r\n                <a href=\"frameprogrammation.jsp\" target=\"_top\" class='");
      out.print( request.getRequestURI().indexOf("blank")>=0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print(lng.get("programmation"));
      out.write("</a>\r\n");
}
      out.write('\r');
      out.write('\n');
                    }
      out.write("\r\n                <a href=\"optionslist.jsp\" target=\"_top\" class='");
      out.print( request.getRequestURI().indexOf("option")>=0 ? "buttonTitle" : "");
      out.write('\'');
      out.write('>');
      out.print( lng.get("options"));
      out.write("</a>        \r\n");
                } // If PAssword valid
      out.write("\r\n                <td nowrap style=\"color:#F2F2F8;padding-right:10px\" >");
      // The administration checkbox is offered only to dbm admins with a valid password. Clicking
      // it posts the 'config' action through submitBanner.
      if (loggedUser.isAdminDbm() && loggedUser.isPasswordValid()){
      out.write("\r\n                    <input id='admin' name=config type=checkbox value=\"true\" ");
      out.print( loggedUser.isConfigMode() ? "checked" : "");
      out.write(" onclick=\"submitBanner('config')\"><label for=\"admin\">");
      out.print( lng.get("Administration"));
      out.write("</label>\r\n                ");
}
      out.write("</td>\r\n                <td align=\"right\" style=\"padding-right:4px\" align=\"bottom\">\r\n                        <table cellspacing=\"0\" cellpadding=\"0\"><tr>\r\n                            <td>");
      {
        // A simple tag is created per use. The instance manager injects into it before doTag and
        // destroys it afterwards, and it is never pooled.
        TagHelp _jspx_th_tag_misc_help_0 = new TagHelp();
        _jsp_getInstanceManager().newInstance(_jspx_th_tag_misc_help_0);
        _jspx_th_tag_misc_help_0.setJspContext(_jspx_page_context);
        _jspx_th_tag_misc_help_0.setHref(help);
        _jspx_th_tag_misc_help_0.setLocale(lng.getLocale().toString());
        _jspx_th_tag_misc_help_0.setTarget("help");
         _jspx_th_tag_misc_help_0.doTag();
        _jsp_getInstanceManager().destroyInstance(_jspx_th_tag_misc_help_0);
      }
      out.write("</td>\r\n                            <td style=\"padding-left:4px\"><a class='toolbar' title=\"");
      out.print(lng.get("Print"));
      out.write("\" onclick=\"printFrame()\"><img  src='images/print.gif'></a></td>\r\n                            <td style=\"padding-left:4px\"><a class='toolbar' title=\"");
      out.print("logout");
      out.write("\" onclick=\"submitBanner('logout')\"><img src='images/exit.gif'></a></td>\r\n                        </table>\r\n            </td></tr>\r\n        </table>\r\n</form>\r\n</span>\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n    <h1 id='title'>");
      out.print(lng.get("Group_programmation"));
      out.write("</h1>\r\n</div>\r\n<div class=\"noprint\" style=\"height:60px\" >&nbsp;</div>\r\n<div style=\"height:60px\" >&nbsp;</div>\r\n\r\n        <form id=\"formId\" action=\"editusers.jsp\" method=\"post\">\r\n            <span class=\"noprint\">");
      {
        tag.misc.TagPopup _jspx_th_tag_misc_popup_0 = null;
        // The handler is borrowed from the pool. It goes back only after a normal doEndTag; on an
        // exception or SKIP_PAGE, the finally block releases and destroys it instead.
        _jspx_th_tag_misc_popup_0 = (tag.misc.TagPopup) _jspx_tagPool__tags_misc_popup_top_right.get(tag.misc.TagPopup.class);
        boolean _jspx_th_tag_misc_popup_0_reused = false;
        try {
          _jspx_th_tag_misc_popup_0.setPageContext(_jspx_page_context);
          _jspx_th_tag_misc_popup_0.setParent(null);
          _jspx_th_tag_misc_popup_0.setTop(60);
          _jspx_th_tag_misc_popup_0.setRight(new Integer(0));
          int _jspx_eval_tag_misc_popup_0 = _jspx_th_tag_misc_popup_0.doStartTag();
          if (_jspx_eval_tag_misc_popup_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            // Unless the tag asks for the body to be included directly, output is redirected into
            // a BodyContent until popBody. The loop repeats the body while doAfterBody returns
            // EVAL_BODY_AGAIN.
            if (_jspx_eval_tag_misc_popup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = _jspx_page_context.pushBody();
              _jspx_th_tag_misc_popup_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
              _jspx_th_tag_misc_popup_0.doInitBody();
            }
            do {
              out.write("\r\n                <table align=\"right\" style=\"\" >\r\n                    <tr>\r\n                        <td><input type=\"submit\" class=\"button\" name=\"update\" id=\"submitBut\" value=\"");
              out.print(lng.get("Save"));
              out.write("\">\r\n");
              // Group deletion is offered only for a real entity, never for the common-user case
              // (entity id 0).
              if (bnCols.getEntityId()>0) {
              out.write("\r\n                            <td>");
              {
                TagDeleteButton _jspx_th_misc_deleteButton_0 = new TagDeleteButton();
                _jsp_getInstanceManager().newInstance(_jspx_th_misc_deleteButton_0);
                _jspx_th_misc_deleteButton_0.setJspContext(_jspx_page_context);
                _jspx_th_misc_deleteButton_0.setParent(_jspx_th_tag_misc_popup_0);
                _jspx_th_misc_deleteButton_0.setMessage(lng.get("delete_all_these_users"));
                 _jspx_th_misc_deleteButton_0.doTag();
                _jsp_getInstanceManager().destroyInstance(_jspx_th_misc_deleteButton_0);
              }
              out.write('\r');
              out.write('\n');
              }
              out.write("\r\n                    <td><input type=\"button\" class=\"button\" onclick=\"location='listusers.jsp'\" value=\"");
              out.print(lng.get("Back"));
              out.write("\">\r\n                </table>\r\n            ");
              int evalDoAfterBody = _jspx_th_tag_misc_popup_0.doAfterBody();
              if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
            if (_jspx_eval_tag_misc_popup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = _jspx_page_context.popBody();
            }
          }
          if (_jspx_th_tag_misc_popup_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return;
          }
          _jspx_tagPool__tags_misc_popup_top_right.reuse(_jspx_th_tag_misc_popup_0);
          _jspx_th_tag_misc_popup_0_reused = true;
        } finally {
          if (!_jspx_th_tag_misc_popup_0_reused) {
            _jspx_th_tag_misc_popup_0.release();
            _jsp_getInstanceManager().destroyInstance(_jspx_th_tag_misc_popup_0);
          }
        }
      }
      // The version echoed here is compared against the selection's version on the next POST.
      out.write("</span>\r\n            \r\n            <input type=\"hidden\" name=\"version\" value=\"");
      out.print(bnUsers.getVersion());
      out.write("\">\r\n            <input id='delete' type=\"hidden\" name=\"delete\" disabled>\r\n            <div  id='warning' style='display: none; font-weight: bold;background-color:papayawhip;text-align: center;border:1px solid silver;white-space:nowrap'>\r\n                ");
      // The warning holds the name of the bnCols entity and stays hidden until displayWarning sees
      // 'migrate' selected.
      out.print(String.format( lng.get("Warning_users_migration"), G.getEntity( bnCols.getEntityId()).getName()));
      out.write("\r\n            </div>            \r\n            <table align=\"center\" class=\"edit\" cellspacing=\"10\">\r\n");
      
         // The common-user header is shown only when editing entity 0 while the current entity has
         // users.
         if (bnCols.getEntityId()==0 && loggedUser.getCurEntity().getNbUsers()>0){ 
      out.write("\r\n                <tr class=\"rowhead\"><th colspan=\"3\" style=\"border:1px solid;text-align: center\">\r\n                <strong>");
      out.print( G.getEntity(0).getName());
      out.write("</strong>\r\n");
}
      out.write("\r\n                <tr><td valign=\"top\"><table cellpadding=\"0\" cellspacing=\"0\">                  \r\n");
        {
            boolean bRowHead = false;

            // Columns are walked in tab order and skipped unless editable. The tab header is
            // printed once, before the first shown column. Each row shows the checkbox and title,
            // then the input inside the div_ row with its star.
            for (RsUser.COLUMN col : RsUser.COLUMN.getTabGeneral()) {
                if (!cols.contains(col))
                   continue;
                if (!bRowHead) {
                        bRowHead = true;
      out.write("\r\n                        <tr class=\"rowhead\"><th align=\"left\">");
      out.print( lng.getTitle( "general"));
      out.write(":\r\n");
                }
      out.write("<tr><td>");
      out.print( jsp.check( col));
      out.print( user.getColumnTitle( col, lng));
      out.write(":<tr ");
      out.print( jsp.div( col));
      out.write("><td>");
      out.print(  user.toHtmlInput( col));
      out.print( jsp.mark( col));
                } // end for COL
            } 
      out.write('\r');
      out.write('\n');
        {
            boolean bRowHead = false;

            for (RsUser.COLUMN col : RsUser.COLUMN.getTabValidity()) {
                 if (!cols.contains(col))
                 continue;
                 if (!bRowHead) {
                    bRowHead = true;
      out.write("\r\n                        <tr class=\"rowhead\"><th align=\"left\">");
      out.print( lng.getTitle( "validity"));
      out.write(":\r\n");
                 }
                 // ValidFrom opens the fromtoValidAlways block, hidden when ValidAlways is true,
                 // and ValidTo closes it. displayValidFromTo finds the block through "fromto" plus
                 // the checkbox name.
                 if (col==RsUser.COLUMN.ValidFrom)
                     out.print("<tr><td><div id='fromtoValidAlways' style='" + (user.getBoolean( RsUser.COLUMN.ValidAlways) ? "display:none;" : "") + "'><table>");
      out.write("\r\n                    <tr><td>");
      out.print( jsp.check( col));
      out.print( col.getTitle(lng));
      out.write(":<span ");
      out.print( jsp.div( col));
      out.write('>');
      out.print( user.toHtmlInput( col));
      out.write("</span>");
      out.print( jsp.mark( col));
      out.write('\r');
      out.write('\n');
                 if (col==RsUser.COLUMN.ValidTo)
                     out.print("</table></div>");
            
                } // end for COL
                
            } 
      out.write("\r\n                    <tr><td>\r\n                </table>\r\n                <td valign=\"top\"><table id=\"divCategoriesId\" cellspacing=\"0\" cellpadding=\"0\">\r\n                    <tr class=\"rowhead\"><th align=\"left\" >");
      out.print(lng.getTitle("categories"));
      out.write(":\r\n");
        {
            // bCatUsed takes the null state of the last main category. The following From/To span,
            // with id fromtoAuxCateg<n>, starts hidden when that category is empty. The From
            // branch opens the span and the To branch closes it, which relies on the tab order of
            // category, From, then To.
            boolean bCatUsed=false;            
            for (RsUser.COLUMN col : RsUser.COLUMN.getTabCategory()) {
                if (!cols.contains(col))
                   continue;
            if (col.isSubset( RsUser.COLUMN.SUBSET.AuxCategFrom)) {
      out.write("\r\n                        <br><span id='fromtoAuxCateg");
      out.print( col.getSubsetIndex());
      out.write("' style='margin-left:10px;font-size:smaller;");
      out.print(  bCatUsed ? "display:none" : "");
      out.write("\' >");
      out.print( col.getTitle(lng));
      out.write(" ");
      out.print( user.toHtmlInput( col));
      out.write("\r\n                    ");
            } else if (col.isSubset( RsUser.COLUMN.SUBSET.AuxCategTo)) {
      out.write("\r\n                        ");
      out.print( col.getTitle(lng));
      out.write(' ');
      out.print( user.toHtmlInput( col));
      out.write("</span>\r\n                    ");
            } else {
                bCatUsed = user.isNull( col);
                // CategoryNb gets no spacer row; every other main category is preceded by a 2px
                // row.
                if (col!=RsUser.COLUMN.CategoryNb)
                    out.write("<tr><td height=\"2px\">\r\n                        <tr><td>");
                            out.print( jsp.check( col));
                            out.print(col.getTitle(lng));
                            out.write(":");
                            out.print(  jsp.mark( col));
      out.write("<tr><td ");
      out.print( jsp.div( col));
      out.write('>');
      out.print( user.toHtmlInput( col));
      out.write("\r\n                    ");
            }
        } // end for COL
        } 
      out.write("\r\n                </table>\r\n                <td valign=\"top\"><table cellpadding=\"0\" cellspacing=\"0\">\r\n");
        {
            boolean bRowHead = false;

            // Same pattern as the general tab: skip columns that are not editable, and print the
            // header once.
            for (RsUser.COLUMN col : RsUser.COLUMN.getTabInfo()) {
                if (!cols.contains(col))
                   continue;
                if (!bRowHead) {
                    bRowHead = true;
      out.write("\r\n                            <tr class=\"rowhead\"><th align=\"left\">");
      out.print( lng.getTitle( "informations"));
      out.write(":\r\n");
                }
      out.write("                 <tr><td>");
      out.print(  jsp.check( col));
      out.print( user.getColumnTitle( col, lng));
      out.write(":<tr><td ");
      out.print(  jsp.div( col));
      out.write('>');
      out.print( user.toHtmlInput( col));
      out.print( jsp.mark( col));
      out.write('\r');
      out.write('\n');
            } // end for
            
        }
      out.write("\r\n                </table>\r\n                <tr><td colspan=\"3\" class=\"ui-state-highlight ui-corner-all\" style=\"font-size: smaller;\">\r\n            <span class=\"ui-icon ui-icon-star\" style=\"float: left; margin-right: .3em;\"></span>");
      // The count is read again from the selection for the same entity, so it matches the group
      // that was loaded.
      out.print( getMsgStar( lng, bnUsers.getUserCount( bnCols.getEntityId())));
      out.write("\r\n            ");
      if (bnCols.getEntityId()==0 && loggedUser.getCurEntity().getNbUsers()>0){
      out.write('\r');
      out.write('\n');
}
      out.write("\r\n            </table>\r\n        </form>\r\n                <div id=\"info\"></div>\r\n        <div id='calendar' style=\"position:absolute; left:250px; top:400px; visibility:hidden;\"></div>\r\n\r\n</body>\r\n</html>\r\n");

        } finally {
            // Runs on every exit from the inner try, including the early redirects, so the
            // connection is always returned.
            if (con != null)
                con.release();
        }

} catch (java.lang.Throwable t) {
// SkipPageException ends the page silently. For other errors, output already sent is flushed,
// otherwise the buffer is cleared so the error page starts clean. The error then goes to
// handlePageException, or is wrapped in ServletException when no page context exists.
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
// Always returns the page context to the factory, whether the request ended normally, through a
// redirect or with an error.
_jspxFactory.releasePageContext(_jspx_page_context);
}
}
}
