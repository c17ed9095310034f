// Stand-in for the content server's API, written from this project's callers.
package idcbean.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import standin.HdaForm;

/** Local values and named result sets of a request or response. Its text form is standin.HdaForm. */
public class LWDataBinder {
    protected Properties m_localData = new Properties();
    protected Map<String, LWResultSet> m_resultSets = new LinkedHashMap<String, LWResultSet>();

    public LWDataBinder() {
    }

    public String getLocal(String key) {
        return m_localData.getProperty(key);
    }

    /** A null value removes the key. */
    public void putLocal(String key, String value) {
        if (value == null) {
            m_localData.remove(key);
        } else {
            m_localData.setProperty(key, value);
        }
    }

    /** The local value, else the value in the current row of the first result set that has the field. */
    public String get(String key) {
        String value = getLocal(key);
        if (value != null) {
            return value;
        }
        for (LWResultSet rs : m_resultSets.values()) {
            if (rs.getFieldIndex(key) >= 0 && rs.isRowPresent()) {
                return rs.getStringValue(key);
            }
        }
        return null;
    }

    public Properties getLocalData() {
        return m_localData;
    }

    public void addResultSet(String name, LWResultSet rs) {
        m_resultSets.put(name, rs);
    }

    public LWResultSet getResultSet(String name) {
        return m_resultSets.get(name);
    }

    /** The result set names. */
    public Enumeration getResultSetList() {
        return new Vector<String>(m_resultSets.keySet()).elements();
    }

    /** Reads a binder in its text form, adding its locals and result sets to this one. */
    public void receive(BufferedReader reader) throws IOException {
        HdaForm form = HdaForm.read(reader);
        m_localData.putAll(form.local);
        for (Map.Entry<String, HdaForm.Table> entry : form.resultSets.entrySet()) {
            HdaForm.Table table = entry.getValue();
            Vector<LWFieldInfo> fields = new Vector<LWFieldInfo>();
            for (int i = 0; i < table.fields.size(); i++) {
                LWFieldInfo fi = new LWFieldInfo();
                fi.m_name = table.fields.get(i);
                fields.add(fi);
            }
            Vector<Vector<String>> rows = new Vector<Vector<String>>();
            for (List<String> row : table.rows) {
                rows.add(new Vector<String>(row));
            }
            LWResultSet rs = new LWResultSet();
            rs.init(fields, rows);
            m_resultSets.put(entry.getKey(), rs);
        }
    }
}
