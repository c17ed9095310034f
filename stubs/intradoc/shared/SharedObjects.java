// Stand-in for the content server's API, written from this project's callers.
package intradoc.shared;

import java.util.Hashtable;
import java.util.Properties;

import intradoc.data.DataResultSet;

/** The server's configuration values and shared tables, held statically. */
public class SharedObjects {
    static final Properties s_environment = new Properties();
    static final Hashtable<String, DataResultSet> s_tables = new Hashtable<String, DataResultSet>();

    public static String getEnvironmentValue(String key) {
        return key == null ? null : s_environment.getProperty(key);
    }

    public static void putEnvironmentValue(String key, String value) {
        s_environment.setProperty(key, value);
    }

    /** Returns null for an unknown table. */
    public static DataResultSet getTable(String name) {
        return name == null ? null : s_tables.get(name);
    }

    public static void putTable(String name, DataResultSet table) {
        s_tables.put(name, table);
    }
}
