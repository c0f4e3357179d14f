/*
 * Escapes newlines and single quotes so that text can sit inside the single-quoted JavaScript
 * literal of an alert or confirm call; s must not be null.
 */
package Utils;

public class js {
	public static String format(String s) {
		String s2 = s.replaceAll("\\n", "\\\\n");
		s2 = s2.replaceAll("\\'", "\\\\'");
		return s2;
	}

	public static String alert(String s) {
		return "alert('" + format(s) + "')";
	}

	public static String confirm(String s) {
		return "confirm('" + format(s) + "')";
	}

}
