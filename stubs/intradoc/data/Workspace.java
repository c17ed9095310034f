// Stand-in for the content server's API, written from this project's callers.
package intradoc.data;

/** A database connection that runs named queries (with binder values) and plain SQL. */
public interface Workspace {
    ResultSet createResultSet(String queryName, DataBinder binder) throws DataException;

    ResultSet createResultSetSQL(String sql) throws DataException;

    long execute(String queryName, DataBinder binder) throws DataException;

    long executeSQL(String sql) throws DataException;

    void beginTran() throws DataException;

    void commitTran() throws DataException;

    void rollbackTran();

    void releaseConnection();

    Object getManagerObject();

    String[] getQueryList();
}
