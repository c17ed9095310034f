// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc.model;

import java.util.ArrayList;
import java.util.List;

import oracle.stellent.ridc.model.impl.DataObjectImpl;

/** Described fields and rows, each row a DataObject keyed by field name. */
public class DataResultSet {

    public static class Field {
        /** The order is relied on by callers that map ordinals to type codes 1 to 7. */
        public enum Type {
            BOOLEAN, CHAR, INT, FLOAT, DATE, STRING, BINARY
        }

        protected String m_name;
        protected Type m_type = Type.STRING;
        protected boolean m_fixedLen = false;
        protected int m_maxLen = 0;

        public Field(String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }

        public Type getType() {
            return m_type;
        }

        public void setType(Type type) {
            m_type = type;
        }

        public boolean isFixedLen() {
            return m_fixedLen;
        }

        public void setFixedLen(boolean fixedLen) {
            m_fixedLen = fixedLen;
        }

        public int getMaxLen() {
            return m_maxLen;
        }

        public void setMaxLen(int maxLen) {
            m_maxLen = maxLen;
        }
    }

    protected List<Field> m_fields = new ArrayList<Field>();
    protected List<DataObject> m_rows = new ArrayList<DataObject>();

    public DataResultSet() {
    }

    public List<Field> getFields() {
        return m_fields;
    }

    public void setFields(List<Field> fields) {
        m_fields = new ArrayList<Field>(fields);
    }

    public List<DataObject> getRows() {
        return m_rows;
    }

    /** Values in field order; each is kept as its text (null stays null). */
    public void addRow(List<String> values) {
        List<?> list = values;
        DataObject row = new DataObjectImpl();
        for (int i = 0; i < m_fields.size(); i++) {
            Object value = i < list.size() ? list.get(i) : null;
            row.put(m_fields.get(i).getName(), value == null ? null : value.toString());
        }
        m_rows.add(row);
    }
}
