// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

import java.util.Properties;
import java.util.TimeZone;

/**
 * Localised strings, held in a static table. Substitution replaces {0}, {1}, ... with the
 * arguments in order.
 */
public class LocaleResources {
    static final Properties s_strings = new Properties();

    public static void putString(String key, String value) {
        s_strings.setProperty(key, value);
    }

    /** Returns null when the key is not known. */
    public static String getStringInternal(String key) {
        return key == null ? null : s_strings.getProperty(key);
    }

    /** Returns the key itself, substituted, when the key is not known. */
    public static String getString(String key, ExecutionContext cxt, Object[] args) {
        String value = getStringInternal(key);
        return substituteString(value != null ? value : key, args, cxt);
    }

    public static String substituteString(String text, Object[] args, ExecutionContext cxt) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /** Reads the zone id from the row's lcTimeZone value. */
    public static IdcTimeZone parseTimeZone(Properties props) {
        String id = props.getProperty("lcTimeZone");
        return id == null ? null : new IdcTimeZone(TimeZone.getTimeZone(id));
    }
}
