/*
 * Translates message keys through a resource bundle, using a locale picked from a fixed set of
 * allowed languages. The allowed language codes are read once from the naming context into a
 * shared static list, and its first entry is the default. Each constructor goes through init,
 * which falls back to that default and loads the bundle. get looks a key up, retries with the
 * first letter's case flipped, and otherwise returns the key itself with underscores shown as
 * spaces.
 */
package Utils;

import Utils.log.Debug;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Language {

    public static Locale getDefaultLocale() {
        // Computed once from the first entry of the shared list, e.g. "en" when the fallback list
        // is used.
        if (defaultLocale == null) {
            getAvailableISOLanguages();
            defaultLocale = new Locale(availableISOLanguages.get(0)); // the
                                                                      // first one
        }
        return defaultLocale;
    }

    static String sBundle = "app.DawLng";
    private static Locale defaultLocale = null;
    Locale locale;
    ResourceBundle res;


    void init(Locale loc) {

        // A locale whose language is not allowed is replaced, e.g. "de" with the fallback list
        // gives "en".
        if (loc == null || !availableISOLanguages.contains(loc.getLanguage()))
            loc = getDefaultLocale();

        locale = loc;
        try {
            res = ResourceBundle.getBundle(sBundle, loc);
        } catch (MissingResourceException e) {
            Debug.log(e.getLocalizedMessage());
        }
    }

    public Language(Locale locale) {
        init(locale);
    }

    public Language(Enumeration<Locale> enumeration) {
        if (enumeration != null) {
            // Takes the first locale, in the order given, whose language is allowed.
            for (Locale ll : Collections.list(enumeration)) {
                if (availableISOLanguages.contains(ll.getLanguage())) {
                    init(ll);
                    return;
                }
            }
        }
        init(null);
    }

    public Language(String localename) {
        if (localename == null)
            init(null);
        else
            init(new Locale(localename));
    }

    public Language() {
        init(null);
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Flips the case of the first character only; non-letters and empty or null strings come back
     * unchanged.
     */
    String alternFirstLetter(String s) {
        if (s != null && s.length() > 0) {
            char c1 = s.charAt(0);
            if (Character.isUpperCase(c1)) {
                return Character.toLowerCase(c1)
                        + (s.length() > 0 ? s.substring(1) : "");
            }
            if (Character.isLowerCase(c1)) {
                return Character.toUpperCase(c1)
                        + (s.length() > 0 ? s.substring(1) : "");
            }
        }
        return s;
    }

    String upperFirstLetter(String s) {
        if (s != null && s.length() > 0) {
            char c1 = s.charAt(0);
            if (Character.isLowerCase(c1)) {
                return Character.toUpperCase(c1)
                        + (s.length() > 0 ? s.substring(1) : "");
            }
        }
        return s;
    }

    public String get(String key, boolean bVerbose) {

        if (key == null)
            return null;

        // use of MissingResourceException() to allow lower and upper first
        // letters for a same word


        if (res != null) {
            try {
                String str = res.getString(key);
                // An empty translation counts as missing and falls through to the key text,
                // without trying the flipped key.
                if (str.length() > 0) {
                    return str;
                }
            } catch (MissingResourceException ex1) {
                // E.g. key "save" is missing but "Save" maps to "Enregistrer": the result is
                // "enregistrer", matching the case of the key asked for.
                try {
                    String s2 = alternFirstLetter(key);
                    String str = res.getString(s2);
                    if (str.length() > 0) {
                        return alternFirstLetter(str);
                    }
                } catch (MissingResourceException ex2) {
                    if (bVerbose)
                        Debug.debug(ex1.getLocalizedMessage());
                }
            }
        }

        // E.g. "Start_date" becomes "Start date".
        return key.replace('_', ' ');
    }

    public String getAsIs(String key) {
        return get(key, true);
    }

    public String get(String key) {
        // Capitalizes the key's first letter before lookup, so "day" and "Day" find the same
        // entry.
        return get(upperFirstLetter(key), true);
    }

    public String getTitle(String key) {
        return get(key);
    }

    static Vector<String> availableISOLanguages;

    static {
        availableISOLanguages = getAvailableISOLanguages();
    }

    public static Vector<String> getAvailableISOLanguages() {
        if (availableISOLanguages != null)
            return availableISOLanguages;

        StringTokenizer st;

        availableISOLanguages = new Vector<String>(4, 1);

        try {
            Context ctxNaming = new InitialContext();
            String contextLng = (String) ctxNaming
                    .lookup("java:/comp/env/language");

            // Codes may be separated by whitespace or commas.
            st = new StringTokenizer(contextLng, " \t\n\r\f,");
            while (st.hasMoreTokens()) {
                availableISOLanguages.add(st.nextToken());
            }
        } catch (NamingException e) {
            // Used when the naming lookup fails.
            availableISOLanguages.add("en");
            availableISOLanguages.add("fr");
            availableISOLanguages.add("nl");
            availableISOLanguages.add("da");
        }
        return availableISOLanguages;
    }

    public String getNumberOfDays(int nn) { return getNumberAndUnity(nn, "Day"); }

    public String getNumberAndUnity(int nn, String key) {
        // Zero, one and negative counts take the singular key; e.g. 3 with "Day" gives "3 " plus
        // get("Days").
        if (nn <= 1) {
            return nn + " " + get(key);
        }
        return nn + " " + get(key + 's');
    }
}
