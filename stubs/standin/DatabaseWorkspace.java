// Stand-in for the content server's database workspace: hands SQL on to an in-process H2 database in Oracle mode.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.jdbc.JdbcManager;
import intradoc.jdbc.JdbcQueryDef;
import intradoc.jdbc.JdbcWorkspace;

/**
 * One connection to {@code jdbc:h2:mem:NAME;MODE=Oracle}; named queries come from a query table
 * ({@code NAME=SQL}, {@code NAME.parameters=binder keys, comma separated}). Oracle's ALL_TABLES and
 * ALL_SEQUENCES are views over H2's information schema.
 */
public class DatabaseWorkspace implements JdbcWorkspace {
    final JdbcManager manager = new JdbcManager("Oracle");
    final Connection connection;

    public DatabaseWorkspace(String name, Properties queries) throws Exception {
        connection = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
        executeSQL("CREATE VIEW IF NOT EXISTS ALL_TABLES AS SELECT TABLE_NAME, TABLE_SCHEMA OWNER FROM INFORMATION_SCHEMA.TABLES");
        executeSQL("CREATE VIEW IF NOT EXISTS ALL_SEQUENCES AS SELECT SEQUENCE_NAME, SEQUENCE_SCHEMA SEQUENCE_OWNER FROM INFORMATION_SCHEMA.SEQUENCES");
        for (Enumeration<?> e = queries.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (!key.endsWith(".parameters")) {
                String params = queries.getProperty(key + ".parameters", "").trim();
                manager.addQueryDef(new JdbcQueryDef(key, queries.getProperty(key), params.length() == 0 ? null : params.split("\\s*,\\s*")));
            }
        }
    }

    public JdbcManager getManager() {
        return manager;
    }

    public Object getManagerObject() {
        return manager;
    }

    public String[] getQueryList() {
        return manager.getQueryNames();
    }

    JdbcQueryDef def(String queryName) throws DataException {
        JdbcQueryDef def = manager.getQueryDef(queryName);
        if (def == null) {
            throw new DataException("Query '" + queryName + "' is not in the query table");
        }
        return def;
    }

    /** The binder values of the query's parameters, in order. */
    static String[] values(JdbcQueryDef def, DataBinder binder) {
        String[] values = new String[def.m_parameters.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = binder.getLocal(def.m_parameters[i]);
        }
        return values;
    }

    public ResultSet createResultSet(String queryName, DataBinder binder) throws DataException {
        JdbcQueryDef def = def(queryName);
        return query(def.m_query, values(def, binder));
    }

    public ResultSet createResultSetSQL(String sql) throws DataException {
        return query(sql);
    }

    /** The rows of sql, its '?' filled with values. */
    synchronized ResultSet query(String sql, String... values) throws DataException {
        try {
            java.sql.PreparedStatement st = prepare(sql, values);
            try {
                java.sql.ResultSet rs = st.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                String[] fields = new String[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = md.getColumnLabel(i + 1);
                }
                DataResultSet result = new DataResultSet(fields);
                while (rs.next()) {
                    Vector<String> row = new Vector<String>();
                    for (int i = 0; i < fields.length; i++) {
                        row.add(rs.getString(i + 1) == null ? "" : rs.getString(i + 1));
                    }
                    result.addRow(row);
                }
                return result;
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw new DataException(e.getMessage());
        }
    }

    java.sql.PreparedStatement prepare(String sql, String... values) throws SQLException {
        java.sql.PreparedStatement st = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            st.setString(i + 1, values[i]);
        }
        return st;
    }

    public long execute(String queryName, DataBinder binder) throws DataException {
        JdbcQueryDef def = def(queryName);
        return update(def.m_query, values(def, binder));
    }

    public long executeSQL(String sql) throws DataException {
        return update(sql);
    }

    /** Runs sql, its '?' filled with values. */
    synchronized long update(String sql, String... values) throws DataException {
        try {
            java.sql.PreparedStatement st = prepare(sql, values);
            try {
                return st.executeUpdate();
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw new DataException(e.getMessage());
        }
    }

    public void beginTran() throws DataException {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new DataException(e.getMessage());
        }
    }

    public void commitTran() throws DataException {
        try {
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new DataException(e.getMessage());
        }
    }

    public void rollbackTran() {
        try {
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            // as the host: a failed rollback leaves the connection as it is
        }
    }

    /**
     * Does nothing in this stub: every query and transaction runs on the single connection the
     * constructor opened, and that connection stays open for the workspace's whole life, whereas
     * the host's workspace gives its connection back to a pool here.
     */
    public void releaseConnection() {
    }
}
