/*
 * Reads settings from the naming environment under java:/comp/env and falls back to other values
 * when a name is not bound.
 */
package Utils;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

public class TheContext {

	public static String get(String param) {
		try {
			Context ctxNaming = new InitialContext();
			return (String) ctxNaming.lookup("java:/comp/env/" + param);
		} catch (NamingException e) {
		}
		return null;
	}

	public static String getAppDirectory(ServletContext sc) {
		String appDirectory;
		try {
            Context ctxNaming = new InitialContext();
			return (String) ctxNaming.lookup("java:/comp/env/appDirectory");
		} catch (NamingException e) {
		}
		// If no appDirectory is bound, the servlet context's real path is tried, then the
		// catalina.base system property.
		appDirectory = null;
		if (sc != null)
			appDirectory = sc.getRealPath(".");
		if (appDirectory == null)
			appDirectory = System.getProperty("catalina.base");
		return appDirectory;
	}
	
	static String appName;

	public static String getAppName() {
		try {
			if (appName == null) {
				Context ctxNaming = new InitialContext();
				appName = (String) ctxNaming.lookup("java:/comp/env/appName");
			}
		} catch (NamingException e) {
			// A failed lookup caches this default too, so later calls don't retry the lookup.
			appName = "DinAccessWeb";
		}
		return appName;
	}
}
