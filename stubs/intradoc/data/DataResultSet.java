// Stand-in for the content server's API, written from this project's callers.
package intradoc.data;

import java.util.Properties;
import java.util.Vector;

/** A result set held in memory. The cursor starts on the first row. */
public class DataResultSet implements ResultSet {
    protected Vector<String> m_fields = new Vector<String>();
    protected Vector<Vector<?>> m_rows = new Vector<Vector<?>>();
    protected int m_currentRow = 0;

    public DataResultSet() {
    }

    public DataResultSet(String[] fields) {
        for (String field : fields) {
            m_fields.add(field);
        }
    }

    public void addRow(Vector row) {
        m_rows.add(row);
    }

    /** Replaces fields and rows with those of rs, which is read from its first row. */
    public void copy(ResultSet rs) {
        m_fields = new Vector<String>();
        m_rows = new Vector<Vector<?>>();
        m_currentRow = 0;
        if (rs == null) {
            return;
        }
        int n = rs.getNumFields();
        for (int i = 0; i < n; i++) {
            m_fields.add(rs.getFieldName(i));
        }
        for (boolean more = rs.first(); more; more = rs.next()) {
            Vector<String> row = new Vector<String>(n);
            for (int i = 0; i < n; i++) {
                row.add(rs.getStringValue(i));
            }
            m_rows.add(row);
        }
    }

    public boolean isEmpty() {
        return m_rows.isEmpty();
    }

    public int getNumRows() {
        return m_rows.size();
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

    public int getNumFields() {
        return m_fields.size();
    }

    public String getFieldName(int index) {
        return m_fields.get(index);
    }

    public String getStringValue(int index) {
        if (!isRowPresent()) {
            return null;
        }
        Vector<?> row = m_rows.get(m_currentRow);
        if (index < 0 || index >= row.size()) {
            return null;
        }
        Object value = row.get(index);
        return value == null ? null : value.toString();
    }

    /** The current row as field name to value; empty when there is no current row. */
    public Properties getCurrentRowProps() {
        Properties props = new Properties();
        if (isRowPresent()) {
            for (int i = 0; i < m_fields.size(); i++) {
                String value = getStringValue(i);
                if (value != null) {
                    props.setProperty(m_fields.get(i), value);
                }
            }
        }
        return props;
    }
}
