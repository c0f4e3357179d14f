/*
 * Serves the page that shows, creates, updates or deletes one Timezone record of the logged user's
 * current entity. A request first passes a method check, then the login, entity and access checks,
 * and then opens a per-user database connection. A POST with id 0 inserts a record, and a POST
 * with a stored id updates or deletes it. Every POST ends in a redirect to the programming frame,
 * so the result is shown by a later GET. A GET renders a form whose script lets the user paint 96
 * quarter-hour slots with the mouse and puts them into a hidden field on submit; users without the
 * PROG right get the same form disabled.
 */
package org.apache.jsp;

import Utils.Connection;
import Utils.DinecException;
import Utils.Language;
import Utils.Parse;

import app.LoggedUser;
import app.RIGHT;

import data.G;
import data.GeneralOptions;
import data.Timezone;

import dbm.Server6000;

import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import tag.misc.TagDeleteButton;
import tag.misc.TagPopup;
import tag.misc.TimeZone;

public final class edittimezone_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  
    /**
     * Right the user must hold on the current entity to see the page at all. Because it is a
     * non-null constant, the access check below always runs, and any request that passes it has a
     * logged user.
     */
    static final RIGHT rightWanted=RIGHT.VIEW;

  /**
   * A null input returns null. Each of < > & " ' becomes an entity, so a"b<c comes out as
   * a&#34;b&lt;c. This makes the result usable in element text and in quoted attribute values.
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
    // Sized 16 chars above the input so a few entities fit before the builder grows; each entity
    // adds 3 or 4 chars over the one char it replaces.
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&#34;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
    

  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each fragment path this page includes to a long value; getDependants hands the map to the
   * Jasper runtime.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Filled once in the static block and returned as they are by getPackageImports and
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
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("java.sql.ResultSet");
    _jspx_imports_classes.add("java.sql.Statement");
  }

  /**
   * Pool of TagPopup handlers, created in _jspInit and released in _jspDestroy; a request borrows
   * one handler and gives it back after doEndTag.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_tag_TagPopup_right_top_nobody;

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
   * Lazy creation with double-checked locking: the field is volatile, so a thread that sees it
   * non-null also sees a fully built factory, and the lock is taken only on first use.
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
   * Same lazy, double-checked creation, for the instance manager that injects and destroys the
   * simple tags below.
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

  public void _jspInit() {
    _jspx_tagPool_tag_TagPopup_right_top_nobody = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_tag_TagPopup_right_top_nobody.release();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD are served; any other method gets 405 unless the request is an error
    // dispatch, which is let through whatever its method.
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
      // Page context with a session, an 8192-byte output buffer and auto-flush; the outer finally
      // releases this same context.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      java.lang.String sUserAgent = request.getHeader("user-agent");
      if (sUserAgent==null)
          sUserAgent = "";
      // A missing header has just been made empty, so the null test always holds; only agents
      // whose string contains MSIE 6 get no doctype.
      if (sUserAgent != null && sUserAgent.indexOf("MSIE 6")<0) {
          out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");
      }
      out.write('\r');
      out.write('\n');
      out.write('\n');
      out.write('\n');
// Null when nobody is logged in; the language then falls back to the request locale.
LoggedUser loggedUser = LoggedUser.get(session);
Language lng = loggedUser==null?new Language(request.getLocale()):loggedUser.getLng();
String sEntityId = request.getParameter("entityId");
if (sEntityId!=null){
    // A non-numeric entityId throws NumberFormatException here, which reaches the catch at the end
    // and is handled as a page exception.
    int iEntityId = Integer.parseInt(sEntityId);
    // A positive id switches the logged user's current entity. Zero or a negative id means shared
    // users, who are sent home when the general options disallow them.
    if (iEntityId>0){
        if (loggedUser!=null && loggedUser.getCurEntityId()!=iEntityId)        
            loggedUser.setCurEntityId(iEntityId);
    }
    else {
        if (!GeneralOptions.isCommonUsersAllowed()){  // ==0 users partages non autorisees 
            response.sendRedirect(response.encodeRedirectURL("home.jsp"));
            return;            
        }
    }
}
//----- check access
if (rightWanted!=null) {
    // Anonymous users are sent home with the full target in checkaccess; for
    // /app/edittimezone.jsp?id=3 the parameter becomes %2Fapp%2Fedittimezone.jsp%3Fid%3D3.
    if (loggedUser==null) {
        String sTarget = request.getRequestURI();
        if (request.getQueryString()!=null )
          sTarget += "?"+request.getQueryString();
        String sURL = "home.jsp?checkaccess="+URLEncoder.encode(sTarget,"utf-8");
        response.sendRedirect(response.encodeRedirectURL(sURL));
        return;
    }
    else if (!loggedUser.getRights(loggedUser.getCurEntityId()).contains(rightWanted)) {
        response.sendRedirect(response.encodeRedirectURL("home.jsp"));
        return;
    }
}
// In entity mode, a current entity with no organisation sends the user to the entity list, except
// on the three pages listed. loggedUser is non-null here because of the check above.
if (G.isModeEntity()&&G.getOrg(loggedUser.getCurEntityId())==null){
    if (request.getRequestURI().indexOf("listentities.jsp")<0
        &&request.getRequestURI().indexOf("editentity.jsp")<0
        &&request.getRequestURI().indexOf("optionchangelogin.jsp")<0){
        response.sendRedirect(response.encodeRedirectURL("listentities.jsp"));
        return;        
    }
}
// Only starts a connection test and goes on rendering; the page does not wait for the result.
if (!Server6000.isConnected()){
    Server6000.triggerConnectionTest(0);
}
      out.write('\n');

    Connection con = null;
    try {
        // Connection opened in the name of the logged user. The finally at the end of this block
        // gives it back, including on every early redirect.
        con = G.getDB6000().getConnection(loggedUser.getName());
        // An id of 0 stands for a timezone that is not stored yet.
        final int id = Parse.getInt(request.getParameter("id"));
        boolean enableEncoding = true;
        // Without the PROG right the page is read only: the form is rendered disabled and any POST
        // becomes a redirect to the GET view, so nothing is written.
        if (!loggedUser.getRights(loggedUser.getCurEntityId()).contains(RIGHT.PROG)){
            enableEncoding = false; 
            if (request.getMethod().equals("POST")){     // si seulement en lecture et tentative submit -> seulement read only
                // Only ?id= is URL-encoded, so the whole inner URL stays inside the select
                // parameter: for id 7 the target is
                // frameprogrammation.jsp?select=edittimezone.jsp%3Fid%3D7.
                response.sendRedirect("frameprogrammation.jsp?select=edittimezone.jsp"+URLEncoder.encode("?id=","utf-8") +id);
                return;                                 // l'appel se fera en get et ne sera pas capte ici car read only
            }            
        }
        Timezone timezone=null;
        if (id==0){        // pas encore connu -> new
            if (request.getMethod().equals("POST")){
                // Stores the posted fields under the current entity. The redirect to the new id
                // then reloads the page by GET, so a browser refresh does not post again.
                timezone = Timezone.insert(con, request,loggedUser.getCurEntityId());                                       // on a le timezone -> l'enregistrer
                response.sendRedirect("frameprogrammation.jsp?select=edittimezone.jsp"+URLEncoder.encode("?id=","utf-8")+timezone.getId());    // nouvelle page en get
                return;                                                                                     // sans parametres
            }
            else{
                // Empty record used only to render a blank form on GET.
                timezone = new Timezone();
            }            
        }
        else {
            timezone=Timezone.get(con,id);
            if (timezone==null){
                throw new DinecException("Timezone "+id + " not found");
            }
            // A timezone that belongs to another entity is neither shown nor changed; the user is
            // sent back to the frame with no selection.
            if (timezone.getEntityId()!=loggedUser.getCurEntityId()){
                response.sendRedirect("frameprogrammation.jsp");
                return;
            }
            // The submit button named update or a delete button decides the action; a POST with
            // neither only reloads the page by GET.
            if (request.getMethod().equals("POST")){
                if (request.getParameter("update")!=null){
                    timezone.update(con,request,loggedUser);
                }
                else if (request.getParameter("delete")!=null){
                    // After a delete there is no id left to show, so the redirect drops the select
                    // parameter.
                    timezone.delete(con,loggedUser);
                    response.sendRedirect("frameprogrammation.jsp");
                    return;
                }
                response.sendRedirect("frameprogrammation.jsp?select=edittimezone.jsp"+URLEncoder.encode("?id=","utf-8")+timezone.getId());    // nouvelle page en get
                return;                                                                                     // sans parametres
            }
        }
        if (timezone==null)
            throw new DinecException("Timezone "+id + " not found");
        out.write('\n');
        out.write('\n');
        // Exposes the language to expressions and tags under the name lng.
        pageContext.setAttribute("lng", lng);
        out.write(" \n<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n        <link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\n        <title>");
        // The entity name is escaped because it goes into the title text; the translated label
        // after it is written as it stands.
        out.print( escapeHtml(G.getEntity(loggedUser.getCurEntityId()).getName()));
        out.write(':');
        out.print( lng.get("daily_time_zone"));
        out.write("</title>\n        <script type=\"text/javascript\" src=\"scripts/framecontrol.js\"></script> \n        ");
        out.write("<script type=\"text/javascript\" src=\"scripts/format.js?1\"></script>\r\n<script type=\"text/javascript\">\r\nsTimeNotValid = '");
        out.print( lng.get("Invalid_time"));
        out.write("';\r\nsDateNotValid = '");
        out.print( lng.get("Invalid_date"));
        out.write("\';         ");
        out.write("\r\nsValueNotValid = '");
        out.print( lng.get("Invalid_value"));
        out.write("';\r\nhSymbol = '");
        out.print( lng.get("h"));
        out.write("'\r\n</script>\r\n\r\n");
        // setModified writes to the hidden modified input only on the first change, after which
        // isModified returns true and the later calls do nothing.
        out.write("        \n        <script type=\"text/javascript\">\n            \n            var mouseButton=0;   \n            var oMouseTime;\n            var oRowSlots;\n            var modified = false;\n            function setModified()\n            {\n                if (!isModified()) {\n                    document.getElementById(\"modified\").value = \"true\";     // pour que formExitControl voie le changement (");
        out.write(")\n                    modified = true;\n                }\n            }\n            function isModified()\n            {\n                return modified;\n            }\n            LBUTTON=1;\n            RBUTTON=2;           \n            function iniPage () {\n                ");
// Read-only users get every control in the form disabled; others get focus on the name input, the
// element with id initialFocus.
if (!enableEncoding){
        out.write("\n                    enableDiv(\"formId\", false);\n                ");
} else{
        out.write("\n                    ctrl = document.getElementById('initialFocus');\n                    if (ctrl!=null){\n                        ctrl.focus();\n                        setNotEmpty(ctrl);\n                    }\n                ");
}
        out.write("\n                oMouseTime = document.getElementById('mousetime');\n                oRowSlots = document.getElementById(\"rowSlots");
        // The slot row and hidden input ids carry the timezone id, so the script finds the
        // elements of this record; for a new record both ids end in 0.
        out.print(timezone.getId());
        out.write("\");\n                oRowSlots.onmousedown  = onStartDraw;\n                oRowSlots.onmouseover  = onDrawSlot;\n                oRowSlots.onmousemove = function (event) {return false;}    // IE évite curseur drag drop interdit\n                document.onmouseup  = function (event) {mouseButton=0;return false;}\n                document.oncontextmenu = function (event) {mouseButton=0;return false;}\n                document.onmousedown = isTargetHTMLInputElement;// evite de sélectionner sous FF - pas IE \n                document.onmousemove = isTargetHTMLInputElement;// evite de sélectionner sous IE - pas FF\n            }\n            /** returm true if the event's target is an INPUT element\n            */            \n            function isTargetHTMLInputElement(e) \n            {\n                var obj =  e ? e.target : window.event.srcElement;\n                return (obj!=null && obj.tagName==\"INPUT\");\n            }\n            function onDrawSlot(e)\n            {\n                var obj =  e ? e.target : window.event.srcElement;\n");
        // Each of the 96 cells is a quarter hour: cell 37 gives hh = floor(37/96*24) = 9 and mm =
        // (37%4)*15 = 15, shown as 09:15 next to the cursor.
        out.write("                if (obj==null) {\n                    return ;\n                }\n                var img=null;\n                var td=null;\n                if ( obj.tagName==\"TD\")\t{\n                    td = obj;\n                    if (obj.firstChild.tagName==\"IMG\") \n                        img = obj.firstChild;\n                }\n                else if ( obj.tagName==\"IMG\")\t{\n                        img = obj;\n                        td= img.parentNode;\n                }\n                if (td!=null){\n                    var cells = oRowSlots.cells;\n                    for  ( i=0; i<96; i++) {\n                        if (cells[i] == td) {\n                            var hh = Math.floor(i/96*24);\n                            var mm = (i%4)*15;\n                            oMouseTime.style.marginLeft = (cells[i].offsetLeft)+\"px\";\n                            oMouseTime.innerHTML = '<img src=\"images/cursortz.gif\">' +(hh<10?'0':'')+hh+':'+(mm<10?'0':'')+mm;\n                        }\n                    }\n                }\n");
        // Dragging with the left button paints cells with slot.gif, and any other button clears
        // them to pixel.gif. On submit, mysubmit writes nothing unless a cell changed; otherwise
        // it writes a list such as [false,true,...] of 96 entries into the hidden inputSlots
        // field.
        out.write("                if (mouseButton==0){\n                    return ;\n                }\n                if (img==null)\n                      return;\n                setModified();\n                if (mouseButton == LBUTTON)\n                    img.src = 'images/slot.gif';\n                else\n                    img.src = 'images/pixel.gif';\n                return ;\n            }\n            function onStartDraw(e)\n            {        \n                var event = window.event!=null ? window.event : e;\n                if (event.button == 0 || event.button == 1) \n                    mouseButton = LBUTTON;\n                else \n                    mouseButton = RBUTTON;\n                onDrawSlot(e);\n                return false;\n            }\n            function mysubmit ()\n            {\n                if (!isModified())\n                    return;\n                var cells = oRowSlots.cells;\n                var s = \"[\";\n                for  ( i=0; i<96; i++) {\n                    if (i>0)\n                        s+=',';\n");
        out.write("                    s += (cells[i].firstChild.src.indexOf('slot.gif')>0?'true':'false');                    \n                }\n                s+=']';\n                document.getElementById('inputSlots");
        out.print(timezone.getId());
        out.write("').value=s;                \n            }\n        </script>\n    </head>\n    <body onload=\"iniPage()\"> \n    <script type=\"text/javascript\" src=\"scripts/formExitControl.js\"></script> \n    <script type=\"text/javascript\" src=\"scripts/formUtils.js\"></script>\n        <div class='popupbanner' style='width:100%'>\n            ");
        out.write("\r\n\r\n<style type=\"text/css\">\r\n");
java.lang.String  sUserAgent__ = request.getHeader("user-agent");
if (sUserAgent__==null)
    sUserAgent__ = "";
// MSIE 6 gets an absolutely placed banner kept at the scroll offset by a CSS expression; other
// agents get a fixed banner.
if (sUserAgent__.indexOf("MSIE 6")>=0){
    out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
    out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");
}
else {
    out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");
}
        out.write("\r\n</style>\r\n");
        out.write("\n            <h1 id=\"title\">");
        // The name is escaped here and again in the input value below, since it is user-entered
        // text.
        out.print( escapeHtml(timezone.getName()));
        out.write("&nbsp;</h1>\n        </div>\n        <div style=\"height:60px\" >&nbsp;</div> \n        <form id=\"formId\" action=\"edittimezone.jsp\" method=\"post\" onsubmit=\"mysubmit()\" target=\"_top\">\n            ");

// The Save and delete buttons are rendered only for users who may edit.
if (enableEncoding) {

            out.write("<span class=\"noprint\">");
            //  tag:popup
            TagPopup _jspx_th_tag_TagPopup_0 = (TagPopup) _jspx_tagPool_tag_TagPopup_right_top_nobody.get(TagPopup.class);
            boolean _jspx_th_tag_TagPopup_0_reused = false;
            try {
              _jspx_th_tag_TagPopup_0.setPageContext(_jspx_page_context);
              _jspx_th_tag_TagPopup_0.setParent(null);
              _jspx_th_tag_TagPopup_0.setTop(5);
              _jspx_th_tag_TagPopup_0.setRight(new java.lang.Integer(0));
              int _jspx_eval_tag_TagPopup_0 = _jspx_th_tag_TagPopup_0.doStartTag();
              // SKIP_BODY writes no body, and EVAL_BODY_INCLUDE writes it straight to the page.
              // Any other result buffers the body in a pushed BodyContent, which popBody removes
              // after the loop.
              if (_jspx_eval_tag_TagPopup_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                if (_jspx_eval_tag_TagPopup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                  out = _jspx_page_context.pushBody();
                  _jspx_th_tag_TagPopup_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                  _jspx_th_tag_TagPopup_0.doInitBody();
                }
                do {
                  out.write("\n                    <table align=\"right\" style=\"\" >\n                        <tr><td><input type=\"submit\" class=\"button\" name=\"update\" id=\"submitBut\" value=\"");
                  out.print( lng.get("Save"));
                  out.write("\">\n                        ");
 // Delete is offered only for a stored timezone; a new one has nothing to delete.
 if (timezone.getId()>0) {
                          out.write("\n                        <td>");
                          //  tag:deleteButton
                          TagDeleteButton _jspx_th_tag_CmdButton_0 = new TagDeleteButton();
                          _jsp_getInstanceManager().newInstance(_jspx_th_tag_CmdButton_0);
                          _jspx_th_tag_CmdButton_0.setJspContext(_jspx_page_context);
                          _jspx_th_tag_CmdButton_0.setParent((javax.servlet.jsp.tagext.JspTag) _jspx_th_tag_TagPopup_0);
                          // Passes the id of the name input to the delete button.
                          _jspx_th_tag_CmdButton_0.setNameCtrlId("initialFocus");
                          _jspx_th_tag_CmdButton_0.doTag();
                          _jsp_getInstanceManager().destroyInstance(_jspx_th_tag_CmdButton_0);
                          out.write("\n                        ");
}
                          out.write("\n                    </table>\n            ");
                  // The body is written again for as long as doAfterBody returns EVAL_BODY_AGAIN.
                  int evalDoAfterBody = _jspx_th_tag_TagPopup_0.doAfterBody();
                  if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
                if (_jspx_eval_tag_TagPopup_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                  out = _jspx_page_context.popBody();
                }
              }
              // SKIP_PAGE ends the request here; the finally blocks still return the handler, the
              // connection and the page context.
              if (_jspx_th_tag_TagPopup_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
              }
              _jspx_tagPool_tag_TagPopup_right_top_nobody.reuse(_jspx_th_tag_TagPopup_0);
              _jspx_th_tag_TagPopup_0_reused = true;
            } finally {
              if (!_jspx_th_tag_TagPopup_0_reused) {
                _jspx_th_tag_TagPopup_0.release();
                _jsp_getInstanceManager().destroyInstance(_jspx_th_tag_TagPopup_0);
              }
            }
            out.write("</span>");
}

            // The id posted back picks the branch on the next request: 0 inserts, and any other
            // value updates or deletes that record.
            out.write("\n            <input type=\"hidden\" name=\"id\" value=\"");
            out.print(timezone.getId() );
            out.write("\">             \n            <input type=\"hidden\" name=\"modified\" id=\"modified\" value=\"false\">             \n            <table align=\"center\" class=\"edit\">\n            <tr><td>");
            out.print( lng.get("name"));
            // Shows the current name, at most 40 chars, escaped for the attribute.
            out.write(":<td><input id=\"initialFocus\" name=\"name\" size=\"40\" maxlength=\"40\" value=\"");
            out.print( escapeHtml(timezone.getName()) );
            out.write("\">\n            <tr><td colspan=\"2\"  style='padding-left:35px'><br>\n            <table cellspacing=\"0\" cellpadding=\"0\">\n                <tr><td align=\"left\" id='tdtz'>\n                ");
            //  tag:TimeZone
            TimeZone _jspx_th_tag_TimeZone_0 = new TimeZone();
            _jsp_getInstanceManager().newInstance(_jspx_th_tag_TimeZone_0);
            _jspx_th_tag_TimeZone_0.setJspContext(_jspx_page_context);
            // Renders the slots of this timezone in edit mode.
            _jspx_th_tag_TimeZone_0.setTimezone(timezone);
            _jspx_th_tag_TimeZone_0.setEdit(true);
            _jspx_th_tag_TimeZone_0.doTag();
            _jsp_getInstanceManager().destroyInstance(_jspx_th_tag_TimeZone_0);
            out.write("\n                <tr align=\"left\"><td width=\"420\" height=\"15\"><span id='mousetime' style=\"font-size:x-small;\"></span></td></tr>\n            </table>\n            </table>\n        </form>\n    </body>\n</html>\n");
        } finally {
            // Released on every path, including the redirects and exceptions above.
            if (con!=null) { con.release(); }
        }

      out.write("    \n");
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page without an error page. Any other throwable first restores
      // the page writer, because out may still be a pushed body buffer. The output is then flushed
      // if the response is already committed, or discarded so the error page starts clean.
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
      // Runs on every path, including the early returns.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

}
