// Stand-in for the content server's API, written from this project's callers.
package intradoc.jdbc;

import java.util.Hashtable;

/** Knows the database type and the named query definitions of a workspace. */
public class JdbcManager {
    protected String m_dbType;
    protected Hashtable<String, JdbcQueryDef> m_queries = new Hashtable<String, JdbcQueryDef>();

    public JdbcManager(String dbType) {
        m_dbType = dbType;
    }

    public void addQueryDef(JdbcQueryDef def) {
        m_queries.put(def.m_name, def);
    }

    /** Returns null for an unknown name. */
    public JdbcQueryDef getQueryDef(String name) {
        return name == null ? null : m_queries.get(name);
    }

    public String[] getQueryNames() {
        return m_queries.keySet().toArray(new String[0]);
    }

    public String getDBType() {
        return m_dbType;
    }

    public boolean isOracle() {
        return m_dbType != null && m_dbType.toLowerCase().startsWith("oracle");
    }

    public boolean isSqlServer() {
        return m_dbType != null && (m_dbType.toLowerCase().startsWith("microsoft") || m_dbType.toLowerCase().startsWith("mssql"));
    }
}
