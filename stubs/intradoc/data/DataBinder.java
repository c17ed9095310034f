// Stand-in for the content server's API, written from this project's callers.
package intradoc.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import standin.HdaForm;

/**
 * A service request or response: local values, the request's environment, named result sets and
 * the temporary files to remove when the request ends. Its text form is standin.HdaForm.
 */
public class DataBinder {
    public Vector m_tempFiles = new Vector();

    protected Properties m_localData = new Properties();
    protected Properties m_environment = new Properties();
    protected Map<String, ResultSet> m_resultSets = new LinkedHashMap<String, ResultSet>();

    public DataBinder() {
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

    public Object removeLocal(String key) {
        return m_localData.remove(key);
    }

    public Properties getLocalData() {
        return m_localData;
    }

    public void setLocalData(Properties localData) {
        m_localData = localData != null ? localData : new Properties();
    }

    public String getEnvironmentValue(String key) {
        return m_environment.getProperty(key);
    }

    public void setEnvironmentValue(String key, String value) {
        m_environment.setProperty(key, value);
    }

    /** Returns the result set that was stored under the name before, if any. */
    public ResultSet addResultSet(String name, ResultSet rs) {
        return m_resultSets.put(name, rs);
    }

    public ResultSet getResultSet(String name) {
        return m_resultSets.get(name);
    }

    public Enumeration getResultSetList() {
        return new Vector<String>(m_resultSets.keySet()).elements();
    }

    public void addTempFile(String path) {
        m_tempFiles.add(path);
    }

    /** The JVM's temporary directory, ending in a separator. */
    public static String getTemporaryDirectory() {
        String dir = System.getProperty("java.io.tmpdir");
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /** Reads a binder in its text form, adding its locals and result sets to this one. */
    public void receive(BufferedReader reader) throws IOException {
        HdaForm form = HdaForm.read(reader);
        m_localData.putAll(form.local);
        for (Map.Entry<String, HdaForm.Table> entry : form.resultSets.entrySet()) {
            HdaForm.Table table = entry.getValue();
            DataResultSet drs = new DataResultSet(table.fields.toArray(new String[0]));
            for (List<String> row : table.rows) {
                drs.addRow(new Vector<String>(row));
            }
            m_resultSets.put(entry.getKey(), drs);
        }
    }
}
