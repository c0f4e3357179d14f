/*
 * Serves a page that shows and edits one week record, made of a name and one time-zone id per day
 * column. _jspService first checks the HTTP method, the logged-in user, the requested entity and
 * the VIEW right, and redirects to home.jsp or listentities.jsp when one of these fails; it then
 * opens a database connection for the user. A POST from a user with the PROG right inserts,
 * updates or deletes the week and redirects through frameprogrammation.jsp. Other requests get the
 * HTML form with a time-zone select per day; without PROG the Save/Delete popup is left out and
 * the page script disables the form. Hidden divs, one per time zone of the entity, hold renderings
 * that the onChangeTZ script copies beside each select.
 */
package org.apache.jsp;

import Utils.Connection;
import Utils.DinecException;
import Utils.Language;
import Utils.Parse;

import app.RIGHT;

import data.G;
import data.GeneralOptions;
import data.Timezone;
import data.Week;

import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import tag.misc.TagDeleteButton;
import tag.misc.TagPopup;
import tag.misc.TimeZone;
import tag.select.SelectTimezone;

public final class editweek_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {


  /**
   * Right demanded by the access check in _jspService. Because it is non-null, a request without a
   * logged-in user always ends in the login redirect, so later code uses loggedUser without a null
   * test.
   */
  static final app.RIGHT rightWanted = app.RIGHT.VIEW; 

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Included fragments paired with timestamps, handed to the container through getDependants so it
   * can notice when one of them changes.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Packages and single classes that the page imports, returned by getPackageImports and
   * getClassImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(4);
    _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/scripts/format.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/loggedUser.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("app");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("java.sql.ResultSet");
    _jspx_imports_classes.add("java.sql.Statement");
  }

  /**
   * Both fields are filled lazily by the getters below. Being volatile, they are seen fully built
   * by the unlocked first check.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Pool of TagPopup handlers. It is created in _jspInit and released in _jspDestroy, and each use
   * takes a handler with get and gives it back with reuse.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_t_popup;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      // The second null check inside the lock stops two threads that both passed the first check
      // from each creating a factory.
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
    _jspx_tagPool_t_popup = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_t_popup.release();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    // Error dispatches skip the method check, so an error page reached from any request method
    // still renders.
    if (!javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      final java.lang.String _jspx_method = request.getMethod();
      if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)) {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,"JSPs only permit GET POST or HEAD");
        return;
      }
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
      // No error page URL, a session is required, an 8192 output buffer, and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
                null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      // IE 6 gets no doctype
      String userAgent = request.getHeader("user-agent");
      // A missing header becomes "" so indexOf can run. The doctype is left out only when the
      // agent string contains "MSIE 6".
      if (userAgent==null) {userAgent="";}
      if (userAgent.indexOf("MSIE 6")<0) {
      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");
      }
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      app.LoggedUser loggedUser = app.LoggedUser.get(session);
      // A logged-in user's own language wins; otherwise the request locale is used.
      Language lng = loggedUser==null?new Language(request.getLocale()):loggedUser.getLng();

    // Controls that the user is allowed to view the page and redirects if not

        String param;
        param = request.getParameter("entityId");
        // A positive entityId switches the user's current entity when it differs. Zero or a
        // negative value redirects to home.jsp unless GeneralOptions.isCommonUsersAllowed() is
        // true, and then the request goes on.
        if (param!= null) {
            int requestEntityId = Integer.parseInt(param);
            if (requestEntityId > 0) {
                if (loggedUser != null && loggedUser.getCurEntityId() != requestEntityId) {
                    loggedUser.setCurEntityId(requestEntityId);
                }
            } else {
                if (!GeneralOptions.isCommonUsersAllowed()) {
                    response.sendRedirect (response.encodeRedirectURL("home.jsp"));
                    return;
                }

            }
        }



        if (rightWanted != null) {
            if (loggedUser==null) {
                // not logged in: go to the login page, which returns here afterwards
                String sTarget = request.getRequestURI(); 
                if ( request.getQueryString()!=null) {
                    sTarget+="?"+request.getQueryString();
                }

                String sURL ="home.jsp?checkaccess="+URLEncoder.encode(sTarget, "utf-8");
                response.sendRedirect(response.encodeRedirectURL(sURL));
                return;
            } 
            
            // Rights are read for the current entity, which the entityId handling above may just
            // have changed.
            if (!loggedUser.getRights(loggedUser.getCurEntityId()).contains(rightWanted)) {
                response.sendRedirect (response.encodeRedirectURL("home.jsp"));
                return;
            }                
        }

        
        // in entity mode without a current organisation only the entity pages are allowed
        if (G.isModeEntity() && G.getOrg(loggedUser.getCurEntityId())==null &&
            ( request.getRequestURI().indexOf("listentities.jsp")<0) &&
            ( request.getRequestURI().indexOf("editentity.jsp")<0) &&
            ( request.getRequestURI().indexOf("optionchangelogin.jsp")<0)
            ) {
            response.sendRedirect(response.encodeRedirectURL("listentities.jsp"));
            return;
        }



 // When dbm.Server6000 reports no connection, a connection test is triggered before this page asks
 // for its own connection.
 if  (!dbm.Server6000.isConnected()) {dbm.Server6000.triggerConnectionTest(0);}
      out.write('\r');
      out.write('\n');
      Connection con = null;
try {
    // The connection is opened under the user's name and released in the finally that closes this
    // block, so every return inside the block releases it.
    con = G.getDB6000().getConnection(loggedUser.getName());
    // An id of 0 takes the new-week branch below; any other id loads that week.
    int id = Parse.getInt(request.getParameter("id"));
    // Stays true only for users with PROG. When false, the Save/Delete popup is not written and
    // iniPage calls enableDiv on the form with false.
    boolean enableEncoding=true;
    // check if user's right is sufficient: need to have PROG for updating
    if (!loggedUser.getRights(loggedUser.getCurEntityId()).contains(RIGHT.PROG))  {
        if (request.getMethod().equals("POST"))  {
            // "?id=" is URL-encoded so the whole inner URL travels in the select parameter. For id
            // 5 the target is frameprogrammation.jsp?select=editweek.jsp%3Fid%3D5, which the
            // container decodes to select=editweek.jsp?id=5.
            response.sendRedirect("frameprogrammation.jsp?select=editweek.jsp"+URLEncoder.encode("?id=", "utf-8")+id);
            return;
        }
        enableEncoding = false;    
    }

    Week week = null;
    if (id == 0) {// new
        if (request.getMethod().equals("POST"))  {
            // The new week takes its fields from the request and its entity from the user's
            // current entity. The redirect carries the new id, so reloading the result does not
            // post again.
            week = Week.insert(con, request, loggedUser.getCurEntityId());
            response.sendRedirect("frameprogrammation.jsp?select=editweek.jsp"+URLEncoder.encode("?id=", "utf-8")+week.getId());
            return;
        }
        // Blank week for the empty form. Its id of 0 keeps the Delete button hidden and is sent
        // back in the hidden id field.
        week = new Week(0);
    } else {
        week = Week.get(con,id);
        if (week == null)  {
            // The exception reaches the outer catch, which passes it to handlePageException.
            throw new DinecException("Week "+id+" not found");
        }
        // check if user has access to the week : compare entityIds
        if (week.getEntityId()!=loggedUser.getCurEntityId())  {
            response.sendRedirect("frameprogrammation.jsp");
            return;
        }

        if (request.getMethod().equals("POST"))  {
            // The Save button is named "update", so a Save post updates the week. A post carrying
            // "delete" removes it, and a post with neither just redirects back to the same week.
            if (request.getParameter("update")!=null)  {
                week.update(con,request, loggedUser);
            } else if (request.getParameter("delete")!=null)  {
                week.delete(con,loggedUser);
                response.sendRedirect("frameprogrammation.jsp");
                return;
            }
            response.sendRedirect("frameprogrammation.jsp?select=editweek.jsp"+URLEncoder.encode("?id=", "utf-8")+week.getId());
            return;
        }    
    }
    
    if (week == null)  {
        throw new DinecException("Week "+id+" not found");
    } 

    // get all time zones
    java.util.List<Timezone> timezones = Timezone.getTimezones(con, loggedUser.getCurEntityId());

      out.write("\r\n\r\n\r\n");
      // Puts lng into page scope under "lng".
      pageContext.setAttribute("lng", lng);
      out.write(" \r\n<html>\r\n    <head>\r\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\r\n        <title>");
      // The entity name is escaped before it goes into the title.
      out.print(escapeHtml(G.getEntity(loggedUser.getCurEntityId()).getName()));
      out.write(':');
      out.print(lng.get("weekly_time_zone"));
      out.write("</title>\r\n        <script type=\"text/javascript\" src=\"scripts/framecontrol.js\"></script> \r\n        ");
      // Hands localized messages and the hour symbol to the page script as global variables.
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
      out.write("\r\n        <script type=\"text/javascript\">\r\n            function iniPage () {\r\n                ");
      // iniPage is built on the server: either it disables the form, or it focuses the name field
      // and calls setNotEmpty on it.
      if (!enableEncoding) {
      out.write("\r\n                    enableDiv(\"formId\", false);\r\n                ");
      } else {
      out.write("\r\n                    ctrl = document.getElementById('initialFocus');\r\n                    if (ctrl!=null){\r\n                        ctrl.focus();\r\n                        setNotEmpty(ctrl);\r\n                    }\r\n                ");
      }
      out.write("\r\n            ");

                // For each day column with a time-zone id above 0, iniPage gets a call that fills
                // that day's cell on load. For a column whose name() is D and whose id is 7, the
                // script receives onChangeTZ("D",7);. Ids of 0 or less leave the cell empty.
                for (Week.COLUMN c : Week.COLUMN.getDays()) {
                    int tzid = week.getTimeZoneId(c);
                    if (tzid>0) {
      out.write("\r\n                    onChangeTZ (\"");
      out.print(c.name());
      out.write('"');
      out.write(',');
      out.print(tzid);
      out.write(");\r\n            ");
                    }
                }
      // onChangeTZ copies the inner HTML of div divtz<id> into cell td<field>, and clears the cell
      // for 0 or 'NULL'. The ids match the cells written in the day loop and the hidden divs
      // written after the form.
      out.write("\r\n            }\r\n            function onChangeTZ (field, tzid)\r\n            {\r\n                var tdid = \"td\"+field;\r\n                if (tzid==0 || tzid=='NULL')\r\n                    document.getElementById (tdid).innerHTML=\"\";\r\n                else\r\n                    document.getElementById (tdid).innerHTML=document.getElementById(\"divtz\"+tzid).innerHTML;\r\n            }\r\n        </script>\r\n    </head>\r\n    <body onload=\"iniPage()\">\r\n    <script type=\"text/javascript\" src=\"scripts/formExitControl.js\"></script> \r\n    <script type=\"text/javascript\" src=\"scripts/formUtils.js\"></script>\r\n");
      out.write("\r\n\r\n<style type=\"text/css\">\r\n");
 // Same MSIE 6 test as for the doctype. That agent gets an absolutely placed banner positioned by
 // a CSS expression; others get a fixed banner.
 String sUserAgent = request.getHeader("user-agent"); if (sUserAgent==null) {sUserAgent="";} if (sUserAgent.indexOf("MSIE 6")>=0) {
      out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
      out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");
 
                                                                     } else { 
      out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");
	} 
      out.write("\r\n</style>\r\n");
      out.write("\r\n<div class='popupbanner' style='width:100%'>\r\n    <h1 id=\"title\">");
      out.print(escapeHtml(week.getName()));
      // The 60px spacer keeps the form below the fixed banner. The form posts back to this page
      // and targets the top window.
      out.write("&nbsp;</h1>\r\n</div>\r\n<div style=\"height:60px\" >&nbsp;</div>\r\n        <form id=\"formId\" action=\"editweek.jsp\" method=\"post\" target='_top'>\r\n            ");
      if (enableEncoding) {
      out.write("<span class=\"noprint\">");
      //  t:popup
      TagPopup _jspx_th_t_popup_0 = (TagPopup) _jspx_tagPool_t_popup.get(TagPopup.class);
      boolean _jspx_th_t_popup_0_reused = false;
      try {
        _jspx_th_t_popup_0.setPageContext(_jspx_page_context);
        _jspx_th_t_popup_0.setParent(null);
        _jspx_th_t_popup_0.setTop(5);
        _jspx_th_t_popup_0.setRight(Integer.valueOf( 0));
        int _jspx_eval_t_popup_0 = _jspx_th_t_popup_0.doStartTag();
        // SKIP_BODY omits the body, and EVAL_BODY_INCLUDE writes it straight to out. Any other
        // result buffers it through pushBody, which is popped after the loop.
        if (_jspx_eval_t_popup_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          if (_jspx_eval_t_popup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.pushBody();
            _jspx_th_t_popup_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
            _jspx_th_t_popup_0.doInitBody();
          }
          do {
            out.write("\r\n                <table align=\"right\" style=\"\" >\r\n                    <tr><td><input type=\"submit\" class=\"button\" name=\"update\" id=\"submitBut\" value=\"");
            out.print(lng.get("Save"));
            out.write("\">\r\n                    ");
            // Delete is offered only for a stored week, one with an id above 0.
            if (week.getId() > 0) {
            out.write("\r\n                        ");
        // deleteButton always returns false, so this return is never taken.
        if ( deleteButton(_jspx_th_t_popup_0, _jspx_page_context)) {
            return;
          }
            out.write("\r\n                    ");
            }
            out.write("\r\n                </table>\r\n            ");
            // The body is written again for as long as the tag answers EVAL_BODY_AGAIN.
            int evalDoAfterBody = _jspx_th_t_popup_0.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_t_popup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        // SKIP_PAGE ends the response at once. The handler has not been reused on that path, so
        // the finally releases it.
        if (_jspx_th_t_popup_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return;
        }
        _jspx_tagPool_t_popup.reuse(_jspx_th_t_popup_0);
        _jspx_th_t_popup_0_reused = true;
      } finally {
        if (!_jspx_th_t_popup_0_reused) {
          _jspx_th_t_popup_0.release();
          _jsp_getInstanceManager().destroyInstance(_jspx_th_t_popup_0);
        }
      }
      out.write("</span>");
      }
      // The hidden id tells the next POST whether to insert (0) or to update or delete that week.
      out.write("\r\n            <input type=\"hidden\" name=\"id\" value=\"");
      out.print(week.getId());
      out.write("\">\r\n            <table align=\"center\" class=\"edit\">\r\n                <tr><td>");
      out.print(lng.get("name"));
      // The id initialFocus is what iniPage focuses and what the delete button is pointed at
      // through setNameCtrlId.
      out.write(":<td colspan=\"2\"><input id=\"initialFocus\" name=\"name\" size=\"40\" maxlength=\"40\" value=\"");
      out.print(escapeHtml(week.getName()));
      out.write("\">\r\n                ");

                for (Week.COLUMN c : Week.COLUMN.getDays()) {
                    int tzid = week.getTimeZoneId(c);
                
      out.write("\r\n                <tr><td>");
      out.print(c.getName(lng));
      out.write(":\r\n                <td valign=\"bottom\">");
      //  t:selectTimezone
      SelectTimezone _jspx_th_t_selectTimezone_0 = new SelectTimezone();
      _jsp_getInstanceManager().newInstance(_jspx_th_t_selectTimezone_0);
      _jspx_th_t_selectTimezone_0.setJspContext(_jspx_page_context);
      _jspx_th_t_selectTimezone_0.setName( c.name());
      _jspx_th_t_selectTimezone_0.setEntityId(loggedUser.getCurEntityId());
      _jspx_th_t_selectTimezone_0.setSelectedId(tzid);
      _jspx_th_t_selectTimezone_0.doTag();
      _jsp_getInstanceManager().destroyInstance(_jspx_th_t_selectTimezone_0);
      // The cell id td<name> is where onChangeTZ places the chosen zone's rendering.
      out.write("\r\n                <td height=\"32\" id='td");
      out.print(c.name());
      out.write("'>\r\n                ");
 } 
      out.write("\r\n            </table>\r\n        </form>\r\n        ");

            // One hidden div per time zone of the entity, with id divtz<id>. onChangeTZ reads its
            // inner HTML.
            for (Timezone tz:timezones) {
        
      out.write("\r\n            <div style='visibility:hidden' id='divtz");
      out.print(tz.getId());
      out.write("'>\r\n                <div>");
      //  t:TimeZone
      TimeZone _jspx_th_t_TimeZone_0 = new TimeZone();
      _jsp_getInstanceManager().newInstance(_jspx_th_t_TimeZone_0);
      _jspx_th_t_TimeZone_0.setJspContext(_jspx_page_context);
      _jspx_th_t_TimeZone_0.setTimezone( tz);
      _jspx_th_t_TimeZone_0.doTag();
      _jsp_getInstanceManager().destroyInstance(_jspx_th_t_TimeZone_0);
      out.write("</div>\r\n            </div>\r\n        ");
 } 
      out.write("\r\n    </body>\r\n</html>\r\n");
 } finally { if (con!=null) con.release();}    
      out.write("    \r\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page quietly. For other errors, an uncommitted buffer is
      // cleared so the partial page is dropped, or a committed one is flushed, and then the error
      // goes to handlePageException.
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
      // Runs on every path, including the early returns after redirects.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

/**
 * Escapes the five HTML-special characters, so the result fits in text and in single- or
 * double-quoted attributes. A null value becomes "null" through String.valueOf. For example, a<b"c
 * becomes a&lt;b&quot;c.
 */
private static String escapeHtml(Object value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

/**
 * Writes the delete button as a child of the popup tag, linked to the control with id
 * initialFocus. It always returns false, so the caller never stops the page here.
 */
private boolean deleteButton(javax.servlet.jsp.tagext.JspTag _jspx_th_t_popup_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    _jspx_page_context.getOut();
    //  t:deleteButton
    TagDeleteButton _jspx_th_t_deleteButton_0 = new TagDeleteButton();
    _jsp_getInstanceManager().newInstance(_jspx_th_t_deleteButton_0);
    _jspx_th_t_deleteButton_0.setJspContext(_jspx_page_context);
    _jspx_th_t_deleteButton_0.setParent(_jspx_th_t_popup_0);
    _jspx_th_t_deleteButton_0.setNameCtrlId("initialFocus");
    _jspx_th_t_deleteButton_0.doTag();
    _jsp_getInstanceManager().destroyInstance(_jspx_th_t_deleteButton_0);
    return false;
  }
}
