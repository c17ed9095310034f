// Stand-in for the content server's API, written from this project's callers.
package intradoc.jdbc;

/** A named query: SQL text with a '?' for each parameter, and the binder keys that fill them in order. */
public class JdbcQueryDef {
    public String m_name;
    public String m_query;
    public String[] m_parameters;

    public JdbcQueryDef(String name, String query, String[] parameters) {
        m_name = name;
        m_query = query;
        m_parameters = parameters != null ? parameters : new String[0];
    }
}
