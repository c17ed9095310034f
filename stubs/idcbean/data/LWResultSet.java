// Stand-in for the content server's API, written from this project's callers.
package idcbean.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/** Rows of values under described fields, read through a cursor that starts on the first row. */
public class LWResultSet {
    protected Vector<LWFieldInfo> m_fields = new Vector<LWFieldInfo>();
    protected Vector<Vector> m_rows = new Vector<Vector>();
    protected int m_currentRow = 0;

    public LWResultSet() {
    }

    /** fields holds LWFieldInfo, rows holds a Vector of values per row, in field order. */
    public void init(Vector fields, Vector rows) {
        m_fields = new Vector<LWFieldInfo>(fields);
        m_rows = new Vector<Vector>(rows);
        m_currentRow = 0;
    }

    public int getNumFields() {
        return m_fields.size();
    }

    public int getNumRows() {
        return m_rows.size();
    }

    public String getFieldName(int index) {
        return m_fields.get(index).m_name;
    }

    /** Returns -1 for an unknown name. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < m_fields.size(); i++) {
            if (m_fields.get(i).m_name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Copies the named field's description into info; false when there is no such field. */
    public boolean getLWFieldInfo(String name, LWFieldInfo info) {
        int index = getFieldIndex(name);
        if (index < 0) {
            return false;
        }
        LWFieldInfo f = m_fields.get(index);
        info.m_name = f.m_name;
        info.m_index = index;
        info.m_type = f.m_type;
        info.m_isFixedLen = f.m_isFixedLen;
        info.m_maxLen = f.m_maxLen;
        return true;
    }

    public boolean first() {
        m_currentRow = 0;
        return isRowPresent();
    }

    public boolean next() {
        if (m_currentRow < m_rows.size()) {
            m_currentRow++;
        }
        return isRowPresent();
    }

    public boolean isRowPresent() {
        return m_currentRow < m_rows.size();
    }

    /** The current row itself, or null when there is none. */
    public Vector getRow() {
        return isRowPresent() ? m_rows.get(m_currentRow) : null;
    }

    /** A copy of the current row's values; empty when there is no current row. */
    public List getAllValues() {
        Vector row = getRow();
        return row == null ? new Vector() : new Vector(row);
    }

    public String getStringValue(int index) {
        Vector row = getRow();
        if (row == null || index < 0 || index >= row.size()) {
            return null;
        }
        Object value = row.get(index);
        return value == null ? null : value.toString();
    }

    public String getStringValue(String name) {
        return getStringValue(getFieldIndex(name));
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" (a trailing Z means UTC, otherwise the JVM's zone) or
     * "yyyy-MM-dd"; null for a blank or unreadable value.
     */
    public Date getDateValue(int index) {
        String s = getStringValue(index);
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        s = s.trim();
        boolean utc = s.endsWith("Z");
        if (utc) {
            s = s.substring(0, s.length() - 1);
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setLenient(false);
            if (utc) {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try {
                return sdf.parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** The current row as field name to value; empty when there is no current row. */
    public Properties getCurrentRowProps() {
        Properties props = new Properties();
        for (int i = 0; i < m_fields.size(); i++) {
            String value = getStringValue(i);
            if (value != null) {
                props.setProperty(getFieldName(i), value);
            }
        }
        return props;
    }
}
