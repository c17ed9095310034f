/*
 * Manages named Oracle connection caches described by environment values and runs named or raw SQL
 * through them, with optional explicit transactions. A static initializer reads the pool list into
 * pool details once per class load. getDataSource later turns one pool's details into an
 * OracleDataSource registered with the Oracle connection cache manager, shared by every instance.
 * Each instance binds one data source and a workspace; each query method takes a connection from
 * getConnection, runs one statement and hands it to releaseConnection, which closes it only when
 * no transaction is open. Between beginTransaction and commitTransaction or rollbackTransaction
 * every call reuses one connection; outside a transaction execute and executeSQL commit each
 * statement themselves.
 */
package com.torletec.utils.stellent.embedded;

import com.torletec.utils.Log;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.shared.SharedObjects;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

/**
 * OracleJDBCFacade
 * 
 * This class is an custom JDBC facade class for Oracle JDBC pooled connections. It exists to supplement the Stellent
 * "data" functionality by providing ability to access alternative database connection pools as defined by the runtime
 * environment.
 * 
 */
public class OracleJDBCFacade {

   /**
    * Pool id to the OracleDataSource built for it, filled lazily by getDataSource and read by
    * dumpConnectionPoolDetails; being static, it is shared by all instances in the class loader.
    */
   private static Hashtable pooledDataSources = new Hashtable();
   /**
    * Pool id to connection details, filled only by the static initializer; a name missing here
    * makes getDataSource throw.
    */
   private static Hashtable poolDetails = new Hashtable();
   /**
    * Connection kept open while inTransaction is true; getConnection hands it back instead of
    * taking a new one from the pool.
    */
   private Connection mTransactionConnection;
   private OracleDataSource mDataSource = null;
   /**
    * Set by beginTransaction and cleared by either commit path or rollback; while it is true
    * releaseConnection leaves connections open, so the transaction connection survives across
    * calls.
    */
   private boolean inTransaction = false;
   public Workspace m_workspace;

   /**
    * initialize custom connection pools based on environment configuration.
    */
   static {
      /*
       * Initialize additional connection pools based on the following environment values:
       * ECS_CONN_POOL_LIST = Comma delimited string of connection pool ids. ECS_CONN_POOL_STRING_{pool_id} =
       * JDBC connection string for pool id. ECS_CONN_POOL_USER_{pool_id} = Username for
       * the pool id. ECS_CONN_POOL_PWD_{pool_id} = Password for the pool id.
       * ECS_CONN_POOL_MAX_LIMIT_{pool_id} = Value for max limit in pool.
       * ECS_CONN_POOL_MIN_LIMIT_{pool_id} = Value for min limit in pool. ECS_CONN_POOL_INITIAL_LIMIT_{pool_id} =
       * Value for initial limit in pool.
       */

      String poolsList = SharedObjects.getEnvironmentValue("ECS_CONN_POOL_LIST");
      // With a null or empty list no pool details are stored, so every later getDataSource call
      // throws.
      if (poolsList != null && poolsList.length() != 0) {
         // Ids are split on commas without trimming, so "A, B" yields the ids "A" and " B", and
         // the second looks up environment keys containing a space.
         String[] pools = poolsList.split(",");
         for (int i = 0; i < pools.length; i++) {
            String cPool = pools[i];

            // The limits are kept as the raw environment strings and are handed unparsed to the
            // cache manager when the pool is first used.
            OracleJDBCFacadeConnectionInfo connectionInfo = new OracleJDBCFacadeConnectionInfo();
            connectionInfo.setCacheName(cPool);
            connectionInfo.setConnectString(SharedObjects.getEnvironmentValue("ECS_CONN_POOL_STRING_" + cPool));
            connectionInfo.setUserName(SharedObjects.getEnvironmentValue("ECS_CONN_POOL_USER_" + cPool));
            connectionInfo.setPassword(SharedObjects.getEnvironmentValue("ECS_CONN_POOL_PWD_" + cPool));
            connectionInfo.setMaxLimit(SharedObjects.getEnvironmentValue("ECS_CONN_POOL_MAX_LIMIT_" + cPool));
            connectionInfo.setMinLimit(SharedObjects.getEnvironmentValue("ECS_CONN_POOL_MIN_LIMIT_" + cPool));
            connectionInfo.setInitialLimit(SharedObjects.getEnvironmentValue("ECS_CONN_POOL_INITIAL_LIMIT_" + cPool));

            // A duplicate id in the list replaces the earlier entry, so only the last one counts.
            poolDetails.put(cPool, connectionInfo);
            FWLog.info("Set pool " + cPool + " from [ECS_CONN_POOL_LIST]");
         }
      } else {
         FWLog.info("No custom connection pools configured [ECS_CONN_POOL_LIST]");
      }

   }

   public Workspace getWorkspace() {
      return m_workspace;
   }

   /**
    * Constructor
    * 
    * @param workSpace
    *          the workspace used to resolve named queries
    * @param dataSourceName
    *          the name of the configured connection pool
    * @throws Exception
    *           error if no connection details exist for the pool or the data source cannot be created
    */
   public OracleJDBCFacade(Workspace workSpace, String dataSourceName) throws Exception {
      // The workspace is set first; if getDataSource throws, construction fails and no instance
      // exists for an unknown pool.
      setWorkspace(workSpace);
      mDataSource = getDataSource(dataSourceName);
   }

   public Workspace getM_workspace() {
      return m_workspace;
   }

   /**
    * The workspace set here is what JdbcUtils.getSQL uses to resolve named queries in
    * createResultSet and execute.
    */
   public void setWorkspace(Workspace mWorkspace) {
      this.m_workspace = mWorkspace;
   }

   /**
    * Returns the OracleDataSource for the named pool, creating it from the configured pool details on first use.
    * 
    * @param dataSourceName
    *          The name of the data source to be created
    * @return OracleDataSource
    * @throws Exception
    *           if there any issues during initialization
    */
   public static synchronized OracleDataSource getDataSource(String dataSourceName) throws Exception {
      OracleDataSource ods = null;

      // The method is synchronized on the class, so the check below and the put after creation
      // happen together and two callers asking for the same new pool cannot both build and
      // register a cache.
      if (poolDetails.containsKey(dataSourceName)) {
         if (!pooledDataSources.containsKey(dataSourceName)) {
            ods = initializeConnectionCache((OracleJDBCFacadeConnectionInfo) poolDetails.get(dataSourceName));
            if (ods == null) {
               Log.error("Error, no datasource found for pool " + dataSourceName);
               throw new Exception("Error, no datasource found for pool " + dataSourceName);
            } else {
               pooledDataSources.put(dataSourceName, ods);
            }
         } else {
            ods = (OracleDataSource) pooledDataSources.get(dataSourceName);
         }
         return ods;
      } else {
         FWLog.error("No connection details found for " + dataSourceName);
         throw new Exception("No connection details found for " + dataSourceName);
      }
   }

   private static OracleDataSource initializeConnectionCache(OracleJDBCFacadeConnectionInfo connectionInfo)
            throws Exception {
      OracleDataSource ods = null;
      // The guard returns null for a pool that already has a data source; getDataSource checks the
      // same map first, so from there a new data source is always built.
      if (!pooledDataSources.containsKey(connectionInfo.getCacheName())) {
         try {

            ods = new OracleDataSource();

            // Set the relevant attributes of the datasource.
            Log.info("Setting connect string for " + connectionInfo.getCacheName() + " to "
                     + connectionInfo.getConnectString());
            ods.setURL(connectionInfo.getConnectString());

            Log.info("Setting user name for" + connectionInfo.getCacheName() + " to "
                     + connectionInfo.getUserName());
            ods.setUser(connectionInfo.getUserName());

            Log.info("Setting password for " + connectionInfo.getCacheName());
            ods.setPassword(connectionInfo.getPassword());

            // Caching is enabled and the cache name set before createCache registers this data
            // source under that name; getPoolId later reads the name back for log text.
            ods.setConnectionCachingEnabled(true);
            Log.info("Setting connection cache name to " + connectionInfo.getCacheName());
            ods.setConnectionCacheName(connectionInfo.getCacheName());

            OracleConnectionCacheManager connMgr = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
            java.util.Properties properties = new java.util.Properties();
            // Properties.setProperty rejects a null value with a NullPointerException, so a
            // missing MIN, MAX or INITIAL limit value makes pool creation fail through the generic
            // catch below.
            properties.setProperty("MinLimit", connectionInfo.getMinLimit());
            properties.setProperty("MaxLimit", connectionInfo.getMaxLimit());
            properties.setProperty("InitialLimit", connectionInfo.getInitialLimit());
            Log.info("Registering cache " + connectionInfo.getCacheName() + " with connection manager");
            connMgr.createCache(connectionInfo.getCacheName(), ods, properties);

         } catch (SQLException ex) {
            Log.error("SQL Error while Instantiating Connection Cache : \n" + ex.toString(), ex);
            throw new Exception("SQL Error while Instantiating Connection Cache : \n" + ex.toString(), ex);
         } catch (Exception ex) {
            Log.error("Error while Instantiating Connection Cache : \n" + ex.toString(), ex);
            throw new Exception("Exception : \n" + ex.toString(), ex);
         }
      }

      return ods;
   }

   /**
    * getConnection returns the transaction connection when one is open; otherwise it takes a new
    * pooled connection, the private commit then throws "not in transaction", and its finally block
    * closes that connection again.
    */
   public void commitTransaction() throws DataException {
      try {
         commitTransaction(getConnection(), false);
      } catch (SQLException e) {
         Log.error("Error commiting transaction. Bad Connection");
      }
   }

   /**
    * Returns null if reading the cache name fails; the value is used only in log and exception
    * text.
    */
   public String getPoolId() {
      String cacheName = null;
      try {
         cacheName = mDataSource.getConnectionCacheName();
      } catch (SQLException e) {

      }

      return cacheName;
   }

   /**
    * implicit is true only for the automatic commit after execute or executeSQL outside a
    * transaction, which lets that call pass the guard below.
    */
   private void commitTransaction(Connection conn, boolean implicit) throws DataException {
      String methodName = "commitTransaction";
      long start = System.currentTimeMillis();

      if (!inTransaction && !implicit)
         throw new DataException("Cannot commit, not in transaction [" + getPoolId() + "]");

      try {
         conn.commit();
         Log.debug("Transaction Ended [" + methodName + "]" + " [Pool: " + getPoolId() + "]");
      } catch (SQLException e) {
         throw new DataException("Error commiting transaction in pool id : " + getPoolId() + " [implicit="
                  + implicit + "] :" + e.getMessage(), e);
      } finally {
         Log.debug("[" + methodName + "]" + " [Pool: " + getPoolId() + "]" + " [Duration "
                  + Long.toString(System.currentTimeMillis() - start) + "ms]");
         // The flag is cleared before releaseConnection, since release skips closing while
         // inTransaction is true; even a failed commit ends the transaction and closes its
         // connection.
         inTransaction = false;
         releaseConnection(conn);
      }
   }

   /* open a transaction */
   public void beginTransaction() throws DataException {
      Log.debug("Pool " + getPoolId() + " transaction opened");

      // Nested transactions are refused; commit or roll back first.
      if (inTransaction) {
         throw new DataException("Error Transaction already open [" + getPoolId() + "]");
      } else {
         Connection conn;
         try {
            // inTransaction is still false here, so getConnection takes a new pooled connection
            // with auto-commit off, which then serves every call until the transaction ends.
            conn = getConnection();
         } catch (SQLException e) {
            Log.error("Pool " + getPoolId() + "Error starting transaction. Bad Connection");
            throw new DataException("Pool " + getPoolId() + "Error starting transaction. Bad Connection");
         }
         mTransactionConnection = conn;
         inTransaction = true;
      }

   }

   /**
    * The SQL text comes from JdbcUtils.getSQL using the workspace and binder, and the rows are
    * read into a DataResultSet by JdbcUtils.copy before the ResultSet and statement are closed.
    */
   public DataResultSet createResultSet(String queryName, DataBinder binder) throws DataException {
      String methodName = "createResultSet";
      long start = System.currentTimeMillis();

      DataResultSet d = new DataResultSet();
      Connection conn = null;
      try {
         conn = getConnection();
         Statement stmt = conn.createStatement();

         String query = JdbcUtils.getSQL(m_workspace, queryName, binder);
         Log.debug("Executing query " + query);
         ResultSet rs = stmt.executeQuery(query);
         d = JdbcUtils.copy(rs);
         rs.close();
         stmt.close();

         Log.debug("Executed query '" + queryName + "' [Trans:" + inTransaction + "] [Binder:" + binder.toString() + "]"
                  + " [Pool: " + getPoolId() + "]");

      } catch (SQLException e) {
         throw new DataException("Error in " + methodName, e);

      } finally {
         Log.debug("[" + methodName + "]" + " [Pool: " + getPoolId() + "]" + " [Duration "
                  + Long.toString(System.currentTimeMillis() - start) + "ms]");
         // Reads never commit; outside a transaction the connection is closed here, inside one it
         // stays open for the next call.
         releaseConnection(conn);

      }
      return d;
   }

   public DataResultSet createResultSet(String queryName, Hashtable data) throws DataException {
      return createResultSet(queryName, hashtableToBinder(data));
   }

   /**
    * Keys and values are cast to String, so a Hashtable holding other types fails with a
    * ClassCastException; each pair is put as a local binder value.
    */
   private DataBinder hashtableToBinder(Hashtable h) {

      DataBinder binder = new DataBinder();

      Enumeration e = h.keys();
      while (e.hasMoreElements()) {
         String key = (String) e.nextElement();
         if (key != null) {
            String value = (String) h.get(key);
            if (value != null) {
               binder.putLocal(key, value);
            }
         }

      }

      return binder;
   }

   /**
    * Runs the query text exactly as given, with no named-query lookup or binder, and returns the
    * copied rows.
    */
   public DataResultSet createResultSetSQL(String query) throws DataException {
      String methodName = "createResultSetSQL";
      long start = System.currentTimeMillis();

      DataResultSet d = new DataResultSet();
      Connection conn = null;
      try {
         conn = getConnection();
         Statement stmt = conn.createStatement();
         Log.debug("Executing query " + query);
         ResultSet rs = stmt.executeQuery(query);
         d = JdbcUtils.copy(rs);
         Log.debug("Executed SQL query [rtn:" + d.getNumRows() + "] '" + query + "' [Trans:" + inTransaction + "]");
         rs.close();
         stmt.close();

      } catch (SQLException e) {
         throw new DataException("Error in " + methodName, e);

      } finally {
         Log.debug("[" + methodName + "]" + " [Pool: " + getPoolId() + "]" + " [Duration "
                  + Long.toString(System.currentTimeMillis() - start) + "ms]");
         releaseConnection(conn);

      }
      return d;
   }

   /**
    * Does nothing while a transaction is open, so callers may call it after every statement.
    * Otherwise it closes the connection, which for a cached connection hands it back to the pool,
    * and clears the stored transaction connection.
    */
   public void releaseConnection(Connection conn) {
      if (!inTransaction && conn != null) {
         try {
            conn.close();
            conn = null;
            mTransactionConnection = null;
         } catch (SQLException e) {
            Log.error("Error closing connection");

         } catch (Exception ex) {
            Log.error("Error in releaseConnection, " + ex.getMessage(), ex);
         }
      }
   }

   /**
    * Creates a sequence with the database default cache setting.
    * 
    * @param key
    *          the sequence name
    * @throws DataException
    */
   public void createSequence(String key) throws DataException {
      // -1 is the marker for "add no cache clause", leaving the cache setting to the database.
      createSequence(key, -1);
   }

   public void createSequence(String key, int cacheSize) throws DataException {
      String sql = "CREATE SEQUENCE " + sequenceIdentifier(key) + " INCREMENT BY 1 START WITH 1 "
               + "MAXVALUE 99999999999 MINVALUE 1";

      // For example cacheSize 0 appends " NOCACHE", 20 appends " CACHE 20", and -1 adds nothing;
      // any other value is appended as it is.
      if (cacheSize != -1) {
         if (cacheSize == 0) {
            sql = sql + " NOCACHE";
         } else {
            sql = sql + " CACHE " + Integer.toString(cacheSize);
         }
      }

      Log.debug("Attempting to create new counter on key '" + key + "'");
      // Runs through executeSQL, so outside a transaction the statement is committed at once.
      executeSQL(sql);
      Log.debug("Created counter on key '" + key + "'");

   }

   public boolean dropSequence(String key) throws Exception {

      long rtn = 0;
      String sql = "drop sequence " + sequenceIdentifier(key);
      try {
         rtn = executeSQL(sql);
      } catch (Exception e) {
         Log.warn("Sequence drop request for sequence '" + key + "' [" + e.getMessage() + "]");
         throw e;
      }

      // DDL reports an update count of 0, so a completed drop returns true. A failed drop throws
      // instead of returning false.
      if (rtn == 0)
         return true;
      return false;
   }

   /**
    * Checks that the sequence name is an optionally schema-qualified Oracle identifier, each part either nonquoted or
    * enclosed in double quotes.
    */
   private static String sequenceIdentifier(String key) throws DataException {
      // A part is a letter followed by letters, digits, "_", "$" or "#", or any text without a
      // double quote inside double quotes; so "APP.SEQ_1" and "\"my seq\"" pass, while "1SEQ" or
      // "A;B" throw.
      String part = "(?:\\p{L}[\\p{L}\\p{N}_$#]*|\"[^\"]+\")";
      if (key == null || !key.matches(part + "(?:\\." + part + ")?")) {
         throw new DataException("Invalid sequence name '" + key + "'");
      }
      return key;
   }

   /**
    * Returns the update count of one named statement, built from the workspace and binder in the
    * same way as createResultSet.
    */
   public long execute(String queryName, DataBinder binder) throws DataException {
      String methodName = "execute";
      long start = System.currentTimeMillis();

      long rtn = -1;
      Connection conn = null;
      try {
         conn = getConnection();
         Statement stmt = conn.createStatement();
         String query = JdbcUtils.getSQL(m_workspace, queryName, binder);
         Log.debug("Executing query " + query);
         rtn = stmt.executeUpdate(query);
         Log.debug("Executed query [rtn:" + rtn + "] '" + queryName + "' [Trans:" + inTransaction + "] "
                  + " [AutoCommit:" + conn.getAutoCommit() + " [Binder:" + binder.toString() + "] [Pool: " + getPoolId() + "]");

         // Inside a transaction the commit is left to commitTransaction; outside one the statement
         // is committed here because getConnection turned auto-commit off.
         if (rtn > -1 && !inTransaction) {
            // With implicit=true the not-in-transaction guard is skipped, and commitTransaction
            // also releases the connection before the finally block below releases it again.
            commitTransaction(conn, true);
            Log.debug("Implicit Commit [Pool: " + getPoolId() + "]");
         }
         stmt.close();
      } catch (SQLException e) {
         throw new DataException("Error in " + methodName, e);

      } finally {
         Log.debug("[" + methodName + "]" + " [Pool: " + getPoolId() + "]" + " [Duration "
                  + Long.toString(System.currentTimeMillis() - start) + "ms]");
         releaseConnection(conn);
      }
      return rtn;
   }

   /**
    * Get a connection. If the facade is in transaction then use the existing transaction connection. If not in
    * transaction then take a new connection from the pool with auto-commit disabled.
    * 
    * @return the connection, or null if no data source is set
    * @throws SQLException
    */
   private Connection getConnection() throws SQLException {
      String methodName = "getConnection";
      long start = System.currentTimeMillis();

      Connection conn = null;
      try {
         if (inTransaction) {
            Log.debug("Returning connection within transaction: #" + mTransactionConnection.hashCode());
            conn = mTransactionConnection;
         } else {
            if (mDataSource != null) {
               conn = mDataSource.getConnection();
               // Auto-commit is turned off on every pooled connection, so a write outside a
               // transaction becomes durable only through the implicit commit in execute or
               // executeSQL.
               conn.setAutoCommit(false);
               Log.debug("Returning connection from pool: #" + conn.hashCode());
            }
         }

      } finally {
         Log.debug("[" + methodName + "]" + " [Pool: " + getPoolId() + "]" + " [Duration "
                  + Long.toString(System.currentTimeMillis() - start) + "ms]");
      }
      return conn;
   }

   public long execute(String queryName, Hashtable data) throws DataException {
      return execute(queryName, hashtableToBinder(data));
   }

   /**
    * Runs raw SQL as an update and returns its count; like execute, it commits on its own only
    * outside a transaction.
    */
   public long executeSQL(String query) throws DataException {
      String methodName = "executeSQL";
      long start = System.currentTimeMillis();

      long rtn = -1;
      Connection conn = null;

      try {
         conn = getConnection();
         Statement stmt = conn.createStatement();
         Log.debug("Executing query " + query);
         rtn = stmt.executeUpdate(query);
         Log.debug("Executed SQL query [rtn:" + rtn + "] '" + query + "' [Trans:" + inTransaction + "]" + " [Pool: "
                  + getPoolId() + "]");

         if (rtn > -1 && !inTransaction) {
            commitTransaction(conn, true);
            Log.debug("Implicit commit [Trans:" + inTransaction + "]" + " [Pool: " + getPoolId() + "]");
         }
         stmt.close();
      } catch (SQLException e) {
         throw new DataException("Error in executeSQL", e);

      } finally {
         Log.debug("[" + methodName + "]" + " [Pool: " + getPoolId() + "]" + " [Duration "
                  + Long.toString(System.currentTimeMillis() - start) + "ms]");
         releaseConnection(conn);
      }
      return rtn;
   }

   /**
    * Rolls back only when a transaction is open, using the transaction connection from
    * getConnection; failures are logged, not thrown, and the finally block clears the flag before
    * release so the connection is closed.
    */
   public void rollbackTransaction() {
      Connection conn = null;
      try {
         if (inTransaction) {
            conn = getConnection();
            conn.rollback();
         }
      } catch (SQLException e) {
         Log.error("Error rolling back transaction in pool id : " + getPoolId() + ":" + e.getMessage());

      } finally {
         inTransaction = false;
         releaseConnection(conn);
      }
   }

   /**
    * The match on sequence_name is exact and case-sensitive, and exactly one row is required, so a
    * name present in two visible schemas returns false. Errors from the query are logged and
    * rethrown, not turned into false.
    */
   public boolean sequenceExists(String key) throws Exception {

      boolean exists = false;
      String sql = null;

      // escape quotes so the name cannot break out of the string literal
      sql = "select sequence_name from all_sequences where sequence_name = '"
               + String.valueOf(key).replace("'", "''") + "'";

      try {

         DataResultSet d = createResultSetSQL(sql);
         if (d != null && d.getNumRows() == 1)
            exists = true;

         return exists;

      } catch (Exception e) {
         Log.warn("Sequence exists check returning false for sequence '" + key + "' [" + e.getMessage() + "]");
         throw e;

      }
   }

   /**
    * Same check as sequenceExists against all_tables: one matching row means true, and a name
    * found in two schemas gives false.
    */
   public boolean tableExists(String tableName) throws Exception {

      boolean exists = false;
      String sql = null;

      // escape quotes so the name cannot break out of the string literal
      sql = "select table_name from all_tables where table_name = '"
               + String.valueOf(tableName).replace("'", "''") + "'";

      try {

         DataResultSet d = createResultSetSQL(sql);
         if (d != null && d.getNumRows() == 1)
            exists = true;

         return exists;

      } catch (Exception e) {
         Log.warn("Table exists check returning false for table '" + tableName + "' [" + e.getMessage() + "]");
         throw e;
      }
   }

   /**
    * Lists only pools whose data source getDataSource has already built, not every pool in the
    * configuration; lines end with an HTML break plus a carriage return so the text can be shown
    * in a page.
    */
   public static String dumpConnectionPoolDetails() throws SQLException {
      StringBuffer s = new StringBuffer();
      String nl = "<br/>\r";
      String breakLine = "=======================================" + nl;
      s.append("ECS OracleJDBC Connection Pools" + nl);
      s.append("Number of configured pools: " + pooledDataSources.size() + nl);
      Enumeration pools = pooledDataSources.keys();
      while (pools.hasMoreElements()) {
         String pool = (String) pools.nextElement();
         s.append(nl);
         s.append("Connection Pool: " + pool + nl);
         s.append(breakLine);
         OracleDataSource o = (OracleDataSource) pooledDataSources.get(pool);
         if (o != null) {
            s.append("Database name: " + o.getDatabaseName() + nl);
            s.append("JDBC driver  : " + o.getDriverType() + nl);
            s.append("URL          : " + o.getURL() + nl);
            s.append("User         : " + o.getUser() + nl);

            Properties p = o.getConnectionProperties();
            if (p != null) {
               Enumeration e = p.keys();
               while (e.hasMoreElements()) {
                  String property = (String) e.nextElement();
                  s.append(property + " : " + p.getProperty(property) + nl);
               }

            }

         }

         s.append(breakLine);
         // The counts come from the cache manager by pool name and are -1 when the manager raises
         // an SQLException.
         s.append("Pool " + pool + " available connections :" + Integer.toString(getAvailableConnections(pool)));
         s.append(nl);
         s.append("Pool " + pool + " total connections :" + Integer.toString(getCacheSize(pool)));
         s.append(nl);

      }
      Log.info(s.toString());
      return s.toString();
   }

   /**
    * Returns -1 when the cache manager raises an SQLException, after printing the stack trace.
    */
   public static int getAvailableConnections(String dataSourceName) {
      int retval = -1;
      try {
         OracleConnectionCacheManager connMgr = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
         retval = connMgr.getNumberOfAvailableConnections(dataSourceName);
      } catch (SQLException e) {
         e.printStackTrace();
      }
      return retval;
   }

   /**
    * Total is active plus available, so 3 active and 2 available give 5; -1 is returned if either
    * call raises an SQLException.
    */
   public static int getCacheSize(String dataSourceName) {
      int retval = -1;
      try {
         OracleConnectionCacheManager connMgr = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
         retval = connMgr.getNumberOfActiveConnections(dataSourceName)
                  + connMgr.getNumberOfAvailableConnections(dataSourceName);
      } catch (SQLException e) {
         e.printStackTrace();
      }
      return retval;
   }

}
