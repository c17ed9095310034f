// Stand-in for the content server's API, written from this project's callers.
package intradoc.jdbc;

import intradoc.data.DataBinder;
import intradoc.data.DataException;

public class JdbcQueryUtils {
    /**
     * Fills each '?' of the query with the next parameter's binder value as a quoted SQL string
     * (quotes doubled). A parameter missing from the binder is a DataException.
     */
    public static String buildQuery(JdbcQueryDef def, DataBinder binder, JdbcWorkspace ws, JdbcManager manager) throws DataException {
        StringBuilder sql = new StringBuilder();
        int param = 0;
        String query = def.m_query;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c != '?') {
                sql.append(c);
                continue;
            }
            if (param >= def.m_parameters.length) {
                throw new DataException("Query '" + def.m_name + "' has more '?' than parameters");
            }
            String name = def.m_parameters[param++];
            String value = binder.getLocal(name);
            if (value == null) {
                throw new DataException("Query '" + def.m_name + "' needs the value '" + name + "'");
            }
            sql.append('\'').append(value.replace("'", "''")).append('\'');
        }
        return sql.toString();
    }
}
