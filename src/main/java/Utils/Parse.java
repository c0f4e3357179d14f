/*
 * Converts request strings to numbers or booleans, returning a default instead of throwing when
 * the text is null or can't be parsed.
 */
package Utils;

public class Parse {
	
	public static int getInt(String strValue) {
		return getInt(strValue, 0);
	}

	public static int getInt(String strValue, int nDefault) {
		if (strValue == null)
			return nDefault;
		try {
			// E.g. " 12" or "1.5" fail to parse and yield nDefault.
			return Integer.parseInt(strValue);
		} catch (NumberFormatException nfex) {
			return nDefault;
		}
	}

	public static long getLong(String strValue) {
		if (strValue == null)
			return 0;
		try {
			return Long.parseLong(strValue);
		} catch (NumberFormatException nfex) {
			return 0;
		}
	}
	
	public static boolean getBoolean(String strValue, boolean bDefault) {
		if (strValue == null)
			return bDefault;
		try {
			// Any text other than "true", ignoring case, gives false and not bDefault.
			return Boolean.parseBoolean(strValue);
		} catch (NumberFormatException nfex) {
			return bDefault;
		}
	}
}
