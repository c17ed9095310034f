// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc.model.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oracle.stellent.ridc.model.DataBinder;

/** Dates travel as UTC text, "yyyy-MM-dd HH:mm:ssZ" with a literal Z. */
public class DataObjectEncodingUtils {
    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss'Z'";

    private static SimpleDateFormat format() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.setLenient(false);
        return sdf;
    }

    public static String encodeDate(Date date) {
        return format().format(date);
    }

    /** Null for a null, blank or unreadable value. */
    public static Date decodeDate(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        try {
            return format().parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Tells the server that dates in this binder use the encoding above, in UTC. */
    public static void addLocaleInfo(DataBinder binder) {
        binder.putLocal("blDateFormat", DATE_PATTERN + "!tUTC");
        binder.putLocal("UserTimeZone", "UTC");
    }
}
