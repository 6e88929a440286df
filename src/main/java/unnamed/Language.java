/*
 * Keeps the interface language as static state: the list of language codes and names comes from a
 * resource map, the current code is picked by detectLanguage or setLanguage, and setLanguage loads
 * that language's string table from a resource file. translate looks up text in that table, so
 * loadLanguageList must run before detectLanguage and setLanguage, and setLanguage before
 * translate.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class Language {
    public static String[] languages;

    public static String[] languageCodes;

    /**
     * Replaced as a whole by each loadStrings call; translate reads it.
     */
    private static Hashtable strings = null;
    private static String currentLanguage;

    public static void loadLanguageList() {
        final MapFileReader loader = new MapFileReader().load("/langlist.txt");
        // The two arrays are parallel: languages holds the codes that are matched and stored, and
        // languageCodes holds the matching values from the map file.
        languages = loader.keys;
        languageCodes = loader.values;
    }

    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    public static String getLanguageCode() {
        String lang = currentLanguage;
        // Only the part before '_' is kept and lowercased; for example, "PT_BR" gives "pt".
        final int i = lang.indexOf('_');
        if (-1 != i) {
            lang = lang.substring(0, i);
        }
        return lang.toLowerCase();
    }

    public static String detectLanguage() {
        // A missing locale property becomes an empty string, which matches no code, so the first
        // language is chosen.
        String langSystem = System.getProperty("microedition.locale");
        if (null == langSystem) {
            langSystem = "";
        }
        langSystem = langSystem.toUpperCase();
        // The first listed code that appears anywhere in the uppercased locale wins; for example,
        // "en-US" becomes "EN-US" and matches "EN".
        for (int i = 0; i < languages.length; ++i) {
            if (-1 != langSystem.indexOf(languages[i])) {
                return languages[i];
            }
        }
        return languages[0];
    }

    public static boolean isCisRegion(String lang) {
        // True when the code contains RU or TT anywhere, or equals UA, AD or BE exactly.
        if ((-1 == lang.indexOf("RU"))
                && (-1 == lang.indexOf("TT"))
                && !"UA".equals(lang)
                && !"AD".equals(lang)
                && !"BE".equals(lang)) {
            return false;
        }
        return true;
    }

    public static void setLanguage(String language) {
        String lang = languages[0];
        // An unknown code falls back to the first language in the list.
        for (int i = 0; i < languages.length; ++i) {
            if (languages[i].equals(language)) {
                lang = languages[i];

                break;
            }
        }
        currentLanguage = lang;
        loadStrings(lang);

        // If the chosen language loads no strings, the English table is loaded, while
        // currentLanguage keeps the chosen code.
        if (strings.isEmpty()) {
            loadStrings("EN");
        }
    }

    private static void loadStrings(String language) {
        InputStream stream = null;
        try {
            // The table is replaced before reading, so a read failure leaves it empty or partly
            // filled; any exception ends loading quietly.
            strings = new Hashtable();
            stream = strings.getClass().getResourceAsStream("/" + language + ".lng");
            DataInputStream dis = new DataInputStream(stream);
            // The format is a signed 16-bit count followed by that many key and value pairs in
            // DataInput's modified UTF-8.
            final int count = dis.readShort();
            for (int i = 0; i < count; ++i) {
                final String key = dis.readUTF();
                final String value = dis.readUTF();
                strings.put(key, value);
            }
            dis.close();
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    public static String translate(String text) {
        if (null == text) {
            return null;
        }
        // Text without a translation is returned unchanged.
        final String translated = (String) strings.get(text);
        if (null == translated) {
            return text;
        } else {
            return translated;
        }
    }

    public static String translateWithDots(String text) {
        return translate(text) + "...";
    }

}
