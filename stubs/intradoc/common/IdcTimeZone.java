// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

import java.util.TimeZone;

public class IdcTimeZone {
    final TimeZone m_timeZone;

    public IdcTimeZone(TimeZone timeZone) {
        m_timeZone = timeZone;
    }
}
