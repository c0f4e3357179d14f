/*
 * Converts between the six supported language codes, their numeric codes, and java.util.Locale.
 */
package dbm;

import java.util.Locale;

/**
 * Language Code of supported language on DBMobile
 */
public enum DBM_LNG {
    en(0),
    fr(1),
    nl(2),
    da(3),
    de(4),
    it(5);

    int num;

    DBM_LNG(int num) {
        this.num = num;
    }

    /**
     * Unmatched codes fall back to English; 4 yields de.
     */
    public static Locale getLocale(int codeDbm) {
        for (DBM_LNG l : DBM_LNG.values()) {
            if (l.num == codeDbm) {
                return new Locale(l.name());
            }
        }
        //default: english
        return new Locale("en");
    }

    public static int getDbmValue(Locale locale) {
        // valueOf throws IllegalArgumentException for unlisted languages such as es.
        DBM_LNG d = DBM_LNG.valueOf(locale.getLanguage());
        return d.num;
    }
}
