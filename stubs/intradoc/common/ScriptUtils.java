// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts script argument values. Dates given as text are read as "yyyy-MM-dd HH:mm:ss" (or just
 * "yyyy-MM-dd") or as milliseconds since 1970.
 */
public class ScriptUtils {
    public static String getDisplayString(Object value, ExecutionContext cxt) {
        return value == null ? "" : value.toString();
    }

    public static long getLongVal(Object value, ExecutionContext cxt) throws ServiceException {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String s = value.toString().trim();
        if (s.length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ServiceException("Not an integer: '" + s + "'");
        }
    }

    public static Date getDateVal(Object value, ExecutionContext cxt) throws ServiceException {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            return new Date(Long.parseLong(s));
        } catch (NumberFormatException e) {
            // not milliseconds, try the text forms
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                sdf.setLenient(false);
                return sdf.parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new ServiceException("Not a date: '" + s + "'");
    }
}
