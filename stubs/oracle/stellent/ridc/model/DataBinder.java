// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.stellent.ridc.model.impl.DataObjectImpl;

/** Local values, named result sets and files to send with a request. */
public class DataBinder {
    protected DataObject m_localData = new DataObjectImpl();
    protected Map<String, DataResultSet> m_resultSets = new LinkedHashMap<String, DataResultSet>();
    protected Map<String, File> m_files = new LinkedHashMap<String, File>();

    public DataBinder() {
    }

    public void putLocal(String key, String value) {
        m_localData.put(key, value);
    }

    public String getLocal(String key) {
        return m_localData.get(key);
    }

    public DataObject getLocalData() {
        return m_localData;
    }

    public void addResultSet(String name, DataResultSet rs) {
        m_resultSets.put(name, rs);
    }

    public DataResultSet getResultSet(String name) {
        return m_resultSets.get(name);
    }

    public Set<String> getResultSetNames() {
        return m_resultSets.keySet();
    }

    /** The file must exist as a plain file. */
    public void addFile(String name, File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("No file to add as '" + name + "': " + file);
        }
        m_files.put(name, file);
    }

    public Map<String, File> getFiles() {
        return m_files;
    }
}
