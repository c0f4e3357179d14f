/*
 * Serves an HTML page that shows one localized message, chosen by the "message" request parameter,
 * under the standard banner. _jspService checks the user-agent for the doctype and resolves the
 * logged user and language. It may switch the current entity, then redirects away when the user is
 * anonymous, lacks the VIEW right, or points at an entity with no organisation. Only after these
 * checks does it write the banner and the escaped message. The expression factory and instance
 * manager are created lazily and shared by all requests; the instance manager creates and destroys
 * the help tag. Errors either clear or flush the buffered output before going to the page context.
 */
package org.apache.jsp;

import Utils.HTML;
import Utils.Language;
import Utils.TheContext;

import app.LoggedUser;
import app.RIGHT;

import data.Entity;
import data.G;
import data.GeneralOptions;

import dbm.Server6000;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

import tag.misc.TagHelp;

public final class message_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {



  /**
   * Right the user must hold for the current entity. Because it is non-null, the access block in
   * _jspService always runs, so every request without a logged user is redirected.
   */
  static final RIGHT rightWanted = RIGHT.VIEW;

  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each included fragment path to a timestamp, as reported through getDependants for the
   * JspSourceDependent contract.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(4);
    _jspx_dependants.put("/WEB-INF/jspf/banner_css.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/banner.jspf", Long.valueOf(1598362281129L));
    _jspx_dependants.put("/WEB-INF/jspf/loggedUser.jspf", Long.valueOf(1598362281139L));
    _jspx_dependants.put("/WEB-INF/jspf/doctype.jspf", Long.valueOf(1598362281129L));
  }

  /**
   * Package and class import sets returned by getPackageImports and getClassImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new java.util.HashSet<java.lang.String>();
    _jspx_imports_packages.add("app");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("data");
    _jspx_imports_packages.add("Utils");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new java.util.HashSet<java.lang.String>();
    _jspx_imports_classes.add("java.util.List");
    _jspx_imports_classes.add("java.util.Vector");
    _jspx_imports_classes.add("java.util.ArrayList");
  }

  /**
   * Both fields are volatile so the double-checked locking in the two getters below publishes a
   * fully built object to other threads.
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
   * Fetched from the servlet context on first call only. The second null check inside the lock
   * stops two racing threads from both assigning.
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
   * Same lazy pattern as the expression factory. The instance is later used to register and
   * release the help tag.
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
  }

  /**
   * Replaces the five HTML-special characters with entities and passes every other character
   * through. Null in gives null out. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and an
   * input of &lt; becomes &amp;lt;.
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void _jspDestroy() {
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    // A throwable stored in the request means this page is handling an error, so status 500 is set
    // before anything is written.
    java.lang.Throwable exception = org.apache.jasper.runtime.JspRuntimeLibrary.getThrowable(request);
    if (exception != null) {
      response.setStatus(500);
    }
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html;charset=utf-8");
      // Session enabled, 8192-byte buffer, autoflush on. Buffering is what lets the catch block
      // discard output that has not yet been committed.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


		// The doctype is written only when the header does not contain "MSIE 6". A missing header
		// becomes "" and so also gets the doctype.
		String userAgent = request.getHeader("user-agent");
		if (userAgent == null) userAgent = "";
		if (userAgent.indexOf("MSIE 6") < 0)
			{
			    out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"  \"http://www.w3.org/TR/html4/loose.dtd\">");

}		out.write('\r');
out.write('\n');
out.write('\r');
out.write('\n');

out.write("\r\n");

// Both stay null on this page. With _pageOnChangeEntity null the banner shows neither entity
// selector nor entity name, and the help tag receives a null href.
String _pageOnChangeEntity=null;
String _help = null; 

out.write("\r\n");

// loggedUser is null for anonymous sessions, so the language falls back to the request locale.
LoggedUser loggedUser  = LoggedUser.get(session); 
Language lng = loggedUser==null ? new Language(request.getLocale()) : loggedUser.getLng();

// Only a positive id changes the logged user's current entity, e.g. entityId=3 while current is 5
// sets 3. Zero or negative sends the user to home.jsp unless common users are allowed. A
// non-numeric value throws NumberFormatException, which the catch block handles.
String sE = request.getParameter("entityId");
if (sE!=null) {
	int entityId = Integer.parseInt(sE);
	if (entityId>0) {
		if (loggedUser != null && loggedUser.getCurEntityId()!=entityId)
			loggedUser.setCurEntityId(entityId);
	}
	else if (!GeneralOptions.isCommonUsersAllowed()) { 
		response.sendRedirect(response.encodeRedirectURL("home.jsp"));
		return;
	}
}



// Anonymous users go to home.jsp with checkaccess set to the URL-encoded URI plus query string.
// For example, /ctx/message.jsp?message=x is encoded so the whole target survives as one
// parameter. Each return ends the page after the redirect.
if (rightWanted!=null) {
	if (loggedUser==null) {
	    String sTarget = request.getRequestURI();
	    if (request.getQueryString() != null) { sTarget += "?" + request.getQueryString(); }
	    String sURL = "home.jsp?checkaccess=" + java.net.URLEncoder.encode(sTarget, "utf-8");
		response.sendRedirect(response.encodeRedirectURL(sURL)); 
		return;
	}
	// Rights are looked up for the current entity, which already reflects any entityId switch
	// above.
	if (!loggedUser.getRights(loggedUser.getCurEntityId()).contains(rightWanted)) {
		response.sendRedirect(response.encodeRedirectURL("home.jsp")); //demand access permission
		return;
	}
}

if (G.isModeEntity() 
	&& G.getOrg(loggedUser.getCurEntityId())==null //trying to deal with entity which doesn't explicitly exist
	&& request.getRequestURI().indexOf("listentities.jsp")<0 
	&& request.getRequestURI().indexOf("editentity.jsp")<0
	&& request.getRequestURI().indexOf("optionchangelogin.jsp")<0) {
		response.sendRedirect(response.encodeRedirectURL("listentities.jsp")); 
		return;
}

// This only starts a test. The banner checks isConnected again further down to decide whether to
// show the disconnected warning.
if (!Server6000.isConnected()) Server6000.triggerConnectionTest(0);

out.write("\r\n<HTML>\r\n<HEAD>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">  \r\n<link href=\"style/daw.css\" rel=\"stylesheet\" type=\"text/css\">\r\n<title>");
out.print(TheContext.getAppName());
out.write(" Message</title>\r\n    <style type=\"text/css\">\r\n    .message {\r\n        text-align: center;\r\n        margin : 2em;\r\n    }\r\n    </style>\r\n</HEAD>\r\n\r\n<BODY>\r\n");
out.write("\r\n\r\n<link rel=\"shortcut icon\" type=\"image/ico\" href=\"images/daw.ico\" />\r\n");
out.write('\r');
out.write('\n');


out.write("\r\n\r\n");
  // Exposes the language object to page-scope expressions under the name "lng".
  pageContext.setAttribute("lng", lng);
  out.write(' ');
out.write('\r');
out.write('\n');


out.write("\r\n\r\n<style type=\"text/css\">\r\n");

// The banner is absolutely positioned with a scroll-tracking CSS expression for MSIE 6, and fixed
// at the top for every other agent.
String sUserAgent = request.getHeader("user-agent");
if (sUserAgent == null) sUserAgent = "";
if (sUserAgent.indexOf("MSIE 6")>=0) {            	

out.write("\r\nbody { background: url(images/pixel.gif) fixed ;background-color: #FFFFFA;}   ");
out.write("\r\n.popupbanner {    \r\n    position:absolute;\r\n    top: expression(body.scrollTop);\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px; \r\n}\r\n");

 } else {

out.write("\r\n.popupbanner {    \r\n    position:fixed;\r\n    top: 0px;\r\n    background-color : #FFFFFA;\r\n    border:none;\r\n    left:0px;\r\n    right:0px;\r\n}\r\n");

}

out.write("\r\n</style>\r\n");
out.write("\r\n <script type=\"text/javascript\" >\r\n     function submitBanner(action) {\r\n        document.getElementById(\"formBannerAction\").value = action;\r\n        document.getElementById(\"formBanner\").submit();\r\n     }\r\n     \r\n     function printFrame() {\r\n        if (parent.frames!=null && parent.frames['framemain']!=null) {\r\n            parent.frames['framemain'].focus();\r\n            parent.frames['framemain'].print();\r\n        }\r\n        else \r\n            window.print();\r\n     }\r\n     \r\n     \r\n");
 // Entities offered in the banner. Config mode lists all entities; otherwise it keeps those whose
 // id is found in the user's id array. binarySearch needs that array sorted ascending. On
 // adminlistdoors.jsp with common users allowed, entity 0 is added first and size is raised by one
 // so the cap still counts every user entity. Example: user ids {2,5} there gives size 3 and the
 // list [entity 0, entity 2, entity 5]. The break stops scanning once size entries are collected.
 List<Entity> entities;
if (loggedUser.isConfigMode()) 
	 entities = G.getEntities(); 
else {
 	int size = loggedUser.getEntities().length;
 	if (GeneralOptions.isCommonUsersAllowed() && request.getRequestURI().indexOf("adminlistdoors.jsp")>=0)
 		entities = new ArrayList<Entity>(++size);
	else 
		entities = new ArrayList<Entity>(size);
	if (GeneralOptions.isCommonUsersAllowed() && request.getRequestURI().indexOf("adminlistdoors.jsp")>=0) {
		Entity fake = G.getEntity(0);
	    entities.add(fake);
	}
	for (Entity e : G.getEntities()) 
	      	if (Arrays.binarySearch(loggedUser.getEntities(), e.getId()) >=0) {
	      	  entities.add(e);
		      if (entities.size()>=size) break;
	      	}
}

out.write("\r\n </script>\r\n<span class=\"noprint\" style=\"margin:0;\">\r\n    <form id=\"formBanner\" name=\"banner\" method=\"post\" action=\"submitBanner\" style='margin:0;' target=\"_top\">\r\n        <div style=\"position:absolute;left:16px;top:40px;color:silver;font-size:xx-small\">");
out.print(TheContext.getAppName());
out.write(" V");
out.print(G.getVersion());
out.write(' ');
out.print(Server6000.getDbmName());
out.write("</div>\r\n        <input type=\"hidden\" name=\"formBannerAction\" id=\"formBannerAction\" value=\"\">\r\n        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class='banner'>\r\n            <tr>\r\n                <td rowspan=\"2\" valign=\"top\">\r\n                    <div align=\"left\"><img src=\"images/daw.png\"></div>\r\n                </td>\r\n                <td width=\"100%\" >                    \r\n                ");
// Always skipped on this page because _pageOnChangeEntity is null.
if (_pageOnChangeEntity!=null) { 
    // More than one entity gives a drop-down that submits the banner on change. Exactly one,
    // outside config mode, shows its name as plain text.
    if (entities.size()>1) { 
out.write("\r\n                        <input type=\"hidden\" name=\"page\" value=\"");
out.print(_pageOnChangeEntity);
out.write("\">\r\n                        <select name='entity' onchange=\"submitBanner('entity')\"  style='margin-left:140px;background-color:#F2F2F8;color:#000066;font-size: 12px;font-weight: bold;font-family: Verdana, Arial, Helvetica, sans-serif;' >\r\n                    ");
 for (Entity e: entities) { 
out.write("\r\n                            <option value=\"");
out.print(e.getId());
out.write("\" ");
// Preselects the option matching the current entity.
out.print(loggedUser.getCurEntityId()==e.getId() ? "selected": "");
out.write(' ');
out.write('>');
out.print(e.getName());
out.write("\r\n                    ");
 } 
out.write("\r\n                        </select>\r\n                    ");
 } 
      else if (entities.size()==1 ) {
      	  	if (!loggedUser.isConfigMode()) { 
out.write("        \r\n                    <span style='line-height:16px;margin-left:10px;color:#F2F2F8;font-size: 16px;font-family: Verdana, Arial, Helvetica, sans-serif;font-style: italic' >\r\n                        ");
out.print(entities.get(0).getName());
out.write("\r\n                    </span>\r\n                    ");
 } 
      } 
} 
if (!Server6000.isConnected()) {
    // Shown when the connection test above has not yet reported a connection.
    out.print("<span style='margin-left:100px;background-color:white;color:red; font-weight:bold; border:1px solid red'>&nbsp;ACCESS CONTROL DISCONNECTED&nbsp;</span>");
} 
out.write("\r\n                    <td colspan=\"2\" valign=bottom nowrap align=\"right\" style=\"color:#F2F2F8; padding-right:4px; \" >\r\n                    ");
out.print(HTML.nowrap(loggedUser.getName())); 
out.write("\r\n                </td>\r\n            </tr>\r\n            <tr><td align='left' class='menu'>\r\n");
// Menu links appear only with a valid password. Config mode shows entities, plus doors if the
// entity list is not empty. Otherwise it shows users, events with the EVENT right, and doors and
// programmation with the VIEW right. Options is added in both modes.
if (loggedUser.isPasswordValid()) {
                if (loggedUser.isConfigMode()) { 
out.write("\r\n                <a href=\"listentities.jsp\" target=\"_top\" class='");
// buttonTitle highlights a link when the request URI contains the given substring. For example
// "entit" matches both listentities.jsp and editentity.jsp.
out.print(request.getRequestURI().indexOf("entit")>=0? "buttonTitle": "");
out.write('\'');
out.write('>');
out.print(lng.get("entities"));
out.write("</a>\r\n           ");
 if (entities.size()>0) { 
out.write("                        \r\n                <a href=\"adminlistdoors.jsp\"target=\"_top\" class='");
out.print(request.getRequestURI().indexOf("adminlistdoors.jsp")>=0 ? "buttonTitle": "");
out.write('\'');
out.write('>');
out.print(lng.get("doors"));
out.write("</a>\r\n            ");
 } 
out.write('\r');
out.write('\n');
 } else { 
out.write("\r\n                <a href=\"listusers.jsp\" target=\"_top\" class='");
out.print(request.getRequestURI().indexOf("tuser")>=0? "buttonTitle": "");
out.write('\'');
out.write('>');
out.print(lng.get("users"));
out.write("</a>\r\n");
               if (loggedUser.checkRight(RIGHT.EVENT)) { 
out.write("\r\n                <a href=\"listevents.jsp\" target=\"_top\" onclick=\"this.style.cursor='wait'\" class='");
out.print(request.getRequestURI().indexOf("listevents.jsp")>=0? "buttonTitle": "");
out.write('\'');
out.write('>');
out.print(lng.get("events"));
out.write("</a>\r\n");
               } 
               if (loggedUser.checkRight(RIGHT.VIEW)) { 
out.write("\r\n                <a href=\"listdoors.jsp\" target=\"_top\" class='");
out.print(request.getRequestURI().indexOf("listdoors.jsp")>=0? "buttonTitle": "");
out.write('\'');
out.write('>');
out.print(lng.get("doors"));
out.write("</a>\r\n");
               } 
               if (loggedUser.checkRight(RIGHT.VIEW)) { 
out.write("\r\n                <a href=\"frameprogrammation.jsp\" target=\"_top\" class='");
out.print(request.getRequestURI().indexOf("blank")>=0? "buttonTitle": "");
out.write('\'');
out.write('>');
out.print(lng.get("programmation"));
out.write("</a>\r\n");
} 
out.write('\r');
out.write('\n');
} 
out.write("\r\n                <a href=\"optionslist.jsp\" target=\"_top\" class='");
out.print(request.getRequestURI().indexOf("option")>=0? "buttonTitle": "");
out.write('\'');
out.write('>');
out.print(lng.get("options"));
out.write("</a>        \r\n");
} 
out.write("\r\n                <td nowrap style=\"color:#F2F2F8;padding-right:10px\" >");
// The administration checkbox appears only for a DBM admin with a valid password. Clicking it
// posts the banner form with action "config".
if (loggedUser.isAdminDbm()
            	&& loggedUser.isPasswordValid()) { 
out.write("\r\n                    <input id='admin' name=config type=checkbox value=\"true\" ");
out.print(loggedUser.isConfigMode()? "checked": "");
out.write(" onclick=\"submitBanner('config')\"><label for=\"admin\">");
out.print(lng.get("Administration"));
out.write("</label>\r\n                ");
 } 
out.write("</td>\r\n                <td align=\"right\" style=\"padding-right:4px\" align=\"bottom\">\r\n                        <table cellspacing=\"0\" cellpadding=\"0\"><tr>\r\n                            <td>");
// Help tag lifecycle: construct, register with the instance manager, set context and attributes,
// run doTag, then destroy. The href is null because _help is never assigned on this page.
TagHelp helpTag = new TagHelp();
_jsp_getInstanceManager().newInstance(helpTag);
helpTag.setJspContext(_jspx_page_context);
helpTag.setHref(_help);
helpTag.setLocale(lng.getLocale().toString());
helpTag.setTarget("help");
helpTag.doTag();
_jsp_getInstanceManager().destroyInstance(helpTag);
out.write("</td>\r\n                            <td style=\"padding-left:4px\"><a class='toolbar' title=\"");
// Print and logout buttons call the two script functions written earlier. The logout title is a
// literal and is not localized.
out.print(lng.get("Print"));
out.write("\" onclick=\"printFrame()\"><img  src='images/print.gif'></a></td>\r\n                            <td style=\"padding-left:4px\"><a class='toolbar' title=\"");
out.print("logout");
out.write("\" onclick=\"submitBanner('logout')\"><img src='images/exit.gif'></a></td>\r\n                        </table>\r\n            </td></tr>\r\n        </table>\r\n</form>\r\n</span>\r\n");
out.write('\r');
out.write('\n');

out.write("\r\n    \r\n    \r\n  <p >&nbsp;</p>\r\n    <p class=\"message\" >");
// The parameter is used as a key into the language table. The looked-up text is entity-escaped, so
// any markup in it is displayed as text rather than rendered.
out.print(escapeHtml(lng.get(request.getParameter("message"))));
out.write("</p>\r\n</BODY>\r\n</HTML>\r\n");
	} catch (java.lang.Throwable t) {
		// SkipPageException is ignored. Otherwise, output already committed is flushed and
		// uncommitted output is discarded. IOExceptions during that are swallowed before the page
		// context handles the throwable. Without a page context it is wrapped in a
		// ServletException.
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
		// Runs on every exit, including the early returns after redirects, so the page context is
		// always released.
		_jspxFactory.releasePageContext(_jspx_page_context);
	}
}
}
