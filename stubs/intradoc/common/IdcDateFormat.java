// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date pattern as callers pass it, e.g. "dd/MM/yyyy {H:mm:ss [zzz]}!tEurope/London": the braces
 * and square brackets mark optional parts and are dropped, and a trailing "!t" names the time
 * zone. What is left is a java.text.SimpleDateFormat pattern.
 */
public class IdcDateFormat {
    private String m_simplePattern;
    private TimeZone m_timeZone = TimeZone.getDefault();

    public IdcDateFormat() {
    }

    public void init(String pattern) throws ParseStringException {
        initWithDefaultTimezone(pattern, TimeZone.getDefault());
    }

    public void initWithDefaultTimezone(String pattern, TimeZone defaultZone) throws ParseStringException {
        if (pattern == null) {
            throw new ParseStringException("No date pattern given");
        }
        TimeZone zone = defaultZone != null ? defaultZone : TimeZone.getDefault();
        String p = pattern;
        int bang = p.indexOf('!');
        if (bang >= 0) {
            String options = p.substring(bang);
            p = p.substring(0, bang);
            int t = options.indexOf("!t");
            if (t >= 0) {
                String id = options.substring(t + 2);
                int end = id.indexOf('!');
                zone = TimeZone.getTimeZone(end >= 0 ? id.substring(0, end) : id);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c != '{' && c != '}' && c != '[' && c != ']') {
                sb.append(c);
            }
        }
        String simple = sb.toString().trim();
        try {
            new SimpleDateFormat(simple);
        } catch (IllegalArgumentException e) {
            throw new ParseStringException("Invalid date pattern '" + pattern + "': " + e.getMessage());
        }
        m_simplePattern = simple;
        m_timeZone = zone;
    }

    public String toSimplePattern() {
        return m_simplePattern;
    }

    public String format(Date date) {
        return format(date, null);
    }

    public String format(Date date, IdcTimeZone zone) {
        SimpleDateFormat sdf = new SimpleDateFormat(m_simplePattern);
        sdf.setTimeZone(zone != null && zone.m_timeZone != null ? zone.m_timeZone : m_timeZone);
        return sdf.format(date);
    }
}
