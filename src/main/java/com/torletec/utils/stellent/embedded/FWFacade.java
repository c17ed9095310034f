/*
 * Wraps database queries, updates, transactions and Oracle sequence and table checks in one of
 * three modes, chosen by the constructor. Given a provider name, it takes that provider's
 * workspace and shares a per-provider queue with every other facade on the same name. In that mode
 * beginTransaction waits its turn, and commit or rollback hands the turn on. Given a workspace, it
 * uses it directly with no queue; given a workspace and a pool id, every call goes to an
 * OracleJDBCFacade instead. The static dbType is shared by all instances and decides isOracle,
 * which the sequence and table helpers require.
 */
package com.torletec.utils.stellent.embedded;

import com.torletec.utils.Log;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.jdbc.JdbcManager;
import intradoc.provider.Provider;
import intradoc.provider.Providers;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

public class FWFacade {

    private Workspace ws = null;
    /**
     * True only in provider mode; it gates queueing, dequeueing and the release of the connection
     * on finalize.
     */
    private boolean providerPassed = false;
    private boolean inTransaction = false;
    private String providerName = null;
    /**
     * checkWorkspace inspects the database type only while this is null.
     */
    private static String databaseType = null;
    // Default database type
    private static String dbType = "Oracle"; //$NON-NLS-1$
    private final static String DB_ORA = "Oracle"; //$NON-NLS-1$
    private final static String DB_MSSQL = "Microsoft"; //$NON-NLS-1$
    private final static String DB_OTHER = "Other"; //$NON-NLS-1$
    /**
     * Shared per provider name through providerQueues; null outside provider mode, so the queue
     * code runs only when providerPassed is true.
     */
    private LinkedList transQueue;
    /**
     * Maps each provider name to its transaction queue; access is synchronized on the map itself.
     */
    private static Hashtable providerQueues = new Hashtable();

    /**
     * Set only by the pool constructor; when it is non-null, every operation is delegated to it
     * and ws is not used.
     */
    private OracleJDBCFacade oraFacade = null;


    public FWFacade(final String provName) throws Exception {
        Log.debug("FWFacade constructor: Provider " + provName + " passed"); //$NON-NLS-1$ //$NON-NLS-2$
        providerName = provName;

        if (providerName == null || providerName.length() == 0) {
            throw new Exception("You must specify a provider name"); //$NON-NLS-1$
        }

        final Provider provider = Providers.getProvider(providerName);
        if (null == provider) {
            throw new Exception("The provider '" + providerName + "' does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (!provider.isProviderOfType("database")) { //$NON-NLS-1$
            throw new Exception("The provider '" + providerName + "' is not for a database."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        ws = (Workspace)provider.getProvider();
        checkWorkspace();
        providerPassed = true;

        // Looking up and creating the queue under the map lock means two facades built at once for
        // one provider share one list rather than each creating its own.
        synchronized (providerQueues) {
            if (!providerQueues.containsKey(providerName)) {
                transQueue = new LinkedList();
                providerQueues.put(providerName, transQueue);
            } else {
                transQueue = (LinkedList)providerQueues.get(providerName);
            }
        }
    }


    /**
     * Workspace mode has no queue, so transactions here are not ordered against other facades.
     */
    public FWFacade(final Workspace workspace) throws Exception {

        Log.debug("FWFacade constructor: No provider passed"); //$NON-NLS-1$
        ws = workspace;
        checkWorkspace();
    }


    /**
     * Pool mode skips checkWorkspace and leaves ws null, so every method below must take the
     * oraFacade branch. It also forces the shared dbType to Oracle.
     */
    public FWFacade(final Workspace workspace, final String poolId) throws Exception {

        Log.debug("FWFacade constructor: Oracle poolId " + poolId + " passed"); //$NON-NLS-1$ //$NON-NLS-2$
        oraFacade = new OracleJDBCFacade(workspace, poolId);
        dbType = FWFacade.DB_ORA;
    }


    /**
     * Appends under the list's own lock, the same lock that every removal and position check uses.
     */
    private void queueTrans(final FWFacade fwFacade) {
        synchronized (transQueue) {
            transQueue.addLast(fwFacade);
        }
    }


    /**
     * In provider mode this facade joins the queue and polls every 5 ms until it is at the head.
     * Transactions on one provider therefore start one at a time in arrival order. A failed begin,
     * commitTransaction or rollbackTransaction removes the entry, so an unfinished transaction
     * holds back every later one.
     */
    public void beginTransaction() throws DataException {
        try {

            if (providerPassed) {
                // The reported position is the queue size before appending, which becomes this
                // facade's index. With two facades already waiting it reports 2, and it proceeds
                // after both have committed or rolled back.
                Log.debug("Queueing Transaction : " + Integer.toHexString(hashCode()) + ". You are position " + Integer.toString(transQueue.size()) + " in the " + providerName + " queue"); //$NON-NLS-1$ //$NON-NLS-2$
                queueTrans(this);

                while (!canTransactionProceed()) {
                    try {
                        // Polls rather than waiting on the list. An interrupt is only printed and
                        // the loop carries on, so the loop ends only once this facade reaches the
                        // head.
                        Thread.sleep(5);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // If this throws, the catch below removes the facade from the head of the queue.
                ws.beginTran();
            } else {

                if (null != oraFacade) {
                    oraFacade.beginTransaction();
                } else {
                    ws.beginTran();
                }
            }

            // Set only after the begin call succeeds, so a failed begin leaves the facade
            // reporting no transaction.
            inTransaction = true;
            Log.debug("Transaction begun : " + Integer.toHexString(hashCode())); //$NON-NLS-1$
        } catch (final DataException e) {
            Log.error("Transaction begin failed [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            if (providerPassed) {
                synchronized (transQueue) {
                    transQueue.remove(this);
                }
            }
            throw e;
        }
    }


    /**
     * Reads the index under the list lock, and only the head, index 0, may proceed.
     */
    private boolean canTransactionProceed() {
        final int queuePos;
        synchronized (transQueue) {
            queuePos = transQueue.indexOf(this);
        }
        if (queuePos == 0) {
            Log.debug("Transaction from " + providerName + " queue proceeding:" + Integer.toHexString(hashCode())); //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        }

        return false;
    }


    /**
     * Throws for a null workspace. While databaseType is null it asks the workspace's JdbcManager
     * for the database type. Oracle sets dbType; SQL Server or anything else records a non-Oracle
     * dbType and throws, so the constructor fails for those databases.
     */
    private void checkWorkspace() throws Exception {
        if (ws == null) {
            throw new Exception("Passed workspace object is not initialised"); //$NON-NLS-1$
        }

        if (null == databaseType) {
            final JdbcManager mgr = (JdbcManager)ws.getManagerObject();

            if (!mgr.isOracle()) {
                if (mgr.isSqlServer()) {
                    dbType = FWFacade.DB_MSSQL;
                    throw new Exception("This class does not support database type " + dbType); //$NON-NLS-1$
                } else {
                    dbType = FWFacade.DB_OTHER;
                    throw new Exception("This class does not support database type " + mgr.getDBType()); //$NON-NLS-1$
                }
            }

            dbType = FWFacade.DB_ORA;
        }

        Log.debug("Facade created against database " + FWFacade.dbType); //$NON-NLS-1$
    }


    /**
     * The finally block clears inTransaction and, in provider mode, removes the facade from its
     * queue even when the commit throws, so the next queued transaction can start.
     */
    public void commitTransaction() throws DataException {
        try {
            if (null != oraFacade) {
                oraFacade.commitTransaction();
            } else {
                ws.commitTran();
                Log.debug("Transaction from " + providerName + " queue commited:" + Integer.toHexString(hashCode())); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (final DataException e) {
            Log.error("Transaction commit failed [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            throw e;
        } finally {
            inTransaction = false;
            if (providerPassed) {
                synchronized (transQueue) {
                    transQueue.remove(this);
                    Log.debug("Transaction queue " + providerName + " is now " + Integer.toString(transQueue.size())); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }


    /**
     * In workspace mode the rows are copied into a fresh DataResultSet; in pool mode the set from
     * OracleJDBCFacade is returned as it is. If the query throws, the debug log in finally reports
     * 0 rows from the still-empty set.
     */
    public DataResultSet createResultSet(final String queryName, final DataBinder binder) throws DataException {

        DataResultSet d = new DataResultSet();

        try {
            if (null != oraFacade) {
                d = oraFacade.createResultSet(queryName, binder);
            } else {
                d.copy(ws.createResultSet(queryName, binder));
            }
        } catch (final DataException e) {
            Log.error("Failed to execute query '" + queryName + "' [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            throw e;
        } finally {
            Log.debug("Executed query [rtn:" + d.getNumRows() + "] '" + queryName + "' [Trans:" + inTransaction + "] " + binder.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return d;
    }


    /**
     * Both keys and values are cast to String during conversion, so a map holding any other type
     * throws ClassCastException.
     */
    public DataResultSet createResultSet(final String queryName, final Hashtable data) throws DataException {
        return createResultSet(queryName, hashtableToBinder(data));
    }


    /**
     * Raw SQL form of createResultSet, with the same copy, delegation and logging behaviour.
     */
    public DataResultSet createResultSetSQL(final String query) throws DataException {
        DataResultSet d = new DataResultSet();

        try {
            if (null != oraFacade) {
                d = oraFacade.createResultSetSQL(query);
            } else {
                d.copy(ws.createResultSetSQL(query));
            }
        } catch (final DataException e) {
            Log.error("Failed to create result set on query '" + query + "' [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            throw e;
        } finally {
            Log.debug("Executed SQL query [rtn:" + d.getNumRows() + "] '" + query + "' [Trans:" + inTransaction + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return d;
    }


    /**
     * A cache size of -1 adds no cache clause, leaving the database default in place.
     */
    public void createSequence(final String key) throws DataException {
        createSequence(key, -1);
    }


    /**
     * Builds Oracle CREATE SEQUENCE text that counts from 1 by 1 up to 99999999999. A cacheSize of
     * 0 appends NOCACHE, and any other value except -1 is appended as CACHE n; for example, key
     * ORDER_SEQ with 20 ends in MINVALUE 1 CACHE 20. Failures are logged and rethrown.
     */
    public void createSequence(final String key, final int cacheSize) throws DataException {

        String sql = "CREATE SEQUENCE " + key + " INCREMENT BY 1 START WITH 1 " + //$NON-NLS-1$ //$NON-NLS-2$
                "MAXVALUE 99999999999 MINVALUE 1"; //$NON-NLS-1$

        if (cacheSize != -1) {
            if (cacheSize == 0) {
                sql += " NOCACHE"; //$NON-NLS-1$
            } else {
                sql += " CACHE " + Integer.toString(cacheSize); //$NON-NLS-1$
            }
        }

        try {
            Log.debug("Attempting to create new counter on key '" + key + "'"); //$NON-NLS-1$ //$NON-NLS-2$

            if (null != oraFacade) {
                oraFacade.executeSQL(sql);
            } else {
                ws.executeSQL(sql);
            }

            Log.debug("Created counter on key '" + key + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (final DataException e) {
            Log.error("Failed to create counter on key '" + key + "' " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            throw e;
        }
    }


    /**
     * Throws before executing on non-Oracle. Returns true when the drop ran, which DDL reports as
     * an update count of 0. Failures are logged and rethrown.
     */
    public boolean dropSequence(final String key) throws Exception {

        long rtn = 0;
        final String sql = "drop sequence " + key; //$NON-NLS-1$

        if (!isOracle()) {
            throw new Exception("dropSequence method only supports Oracle databases"); //$NON-NLS-1$
        }

        try {
            if (null != oraFacade) {
                rtn = oraFacade.executeSQL(sql);
            } else {
                // Goes through this class's executeSQL, which adds the shared error and debug
                // logging.
                rtn = executeSQL(sql);
            }
        } catch (final Exception e) {

            Log.warn("Sequence drop request for sequence '" + key + "' [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            throw e;
        }

        return rtn == 0;
    }


    /**
     * Returns the update count from the workspace or the pool facade; the log in finally shows -1
     * when the call threw.
     */
    public long execute(final String queryName, final DataBinder binder) throws DataException {

        long rtn = -1;
        try {
            if (null != oraFacade) {
                rtn = oraFacade.execute(queryName, binder);
            } else {
                rtn = ws.execute(queryName, binder);
            }
        } catch (final DataException e) {
            Log.error("Failed to execute query '" + queryName + "' [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            throw e;
        } finally {
            Log.debug("Executed query [rtn:" + rtn + "] '" + queryName + "' [Trans:" + inTransaction + "] " + binder.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return rtn;
    }


    /**
     * Converts the map the same way as the query form of createResultSet before executing.
     */
    public long execute(final String queryName, final Hashtable data) throws DataException {
        return execute(queryName, hashtableToBinder(data));
    }


    /**
     * Runs raw SQL and returns its update count, with -1 in the debug log when it throws.
     */
    public long executeSQL(final String query) throws DataException {

        long rtn = -1;

        try {
            if (null != oraFacade) {
                rtn = oraFacade.executeSQL(query);
            } else {
                rtn = ws.executeSQL(query);
            }
        } catch (final DataException e) {
            Log.error("Failed to create result set on query '" + query + "' [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            throw e;
        } finally {
            Log.debug("Executed SQL query [rtn:" + rtn + "] '" + query + "' [Trans:" + inTransaction + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return rtn;
    }


    @Override
    protected void finalize() throws java.lang.Throwable {

        try {
            // Only provider-mode facades release their connection when collected; the other modes
            // release only through releaseConnection.
            if (providerPassed && null != ws) {
                ws.releaseConnection();
            }
        } catch (final Exception e) {

            // Intentionally suppressed error
        } finally {
            super.finalize();
        }
    }


    public String getProviderName() {
        return providerName;
    }


    /**
     * Copies each entry into the binder's local values, skipping any null key or value.
     */
    private DataBinder hashtableToBinder(final Hashtable data) {
        final DataBinder binder = new DataBinder();
        final Enumeration keys = data.keys();

        while (keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            if (null != key) {
                final String value = (String)data.get(key);
                if (null != value) {
                    binder.putLocal(key, value);
                }
            }
        }

        return binder;
    }


    /**
     * Compares references. This works because dbType only ever holds these constants, and the
     * literal Oracle is interned to the same object as DB_ORA.
     */
    public boolean isMsSQL() {
        return FWFacade.dbType == FWFacade.DB_MSSQL;
    }


    public boolean isOracle() {
        return FWFacade.dbType == FWFacade.DB_ORA;
    }


    /**
     * In pool mode the call is only logged. Otherwise an open transaction is rolled back first,
     * which also frees this facade's queue slot, and then the workspace connection is released.
     */
    public void releaseConnection() {

        if (null != oraFacade) {
            Log.debug("Release connection called on OraFacade '" + oraFacade.getPoolId() + "', ignoring"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {

            if (inTransaction) {
                Log.error("releaseConnection Called within a transaction! Rolling back transaction first"); //$NON-NLS-1$
                rollbackTransaction();
            }

            ws.releaseConnection();
        }

        Log.debug("Released Connection"); //$NON-NLS-1$
    }


    /**
     * Declares no checked exception. The finally block clears inTransaction and dequeues the
     * facade whether or not the rollback succeeds, and the debug line is written only on success.
     */
    public void rollbackTransaction() {
        try {
            if (null != oraFacade) {
                oraFacade.rollbackTransaction();
            } else {
                ws.rollbackTran();
            }

            Log.debug("Transaction rolled back"); //$NON-NLS-1$
        } finally {
            inTransaction = false;
            if (providerPassed) {
                synchronized (transQueue) {
                    transQueue.remove(this);
                }
            }
        }
    }


    /**
     * Works on Oracle only, and other databases throw. The name must match the stored value
     * exactly, and Oracle stores unquoted names in upper case, so a sequence created as my_seq is
     * found with MY_SEQ. The result is true only for exactly one row, so a name seen in two
     * visible schemas gives false; query errors are logged and rethrown.
     */
    public boolean sequenceExists(final String key) throws Exception {
        boolean exists = false;
        String sql = null;

        if (isOracle()) {

            // Quotes are doubled so the key stays inside the SQL literal
            sql = "select sequence_name from all_sequences where sequence_name = '" + String.valueOf(key).replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$
            try {
                final DataResultSet d = createResultSetSQL(sql);
                if (null != d && d.getNumRows() == 1) {
                    exists = true;
                }
            } catch (final Exception e) {
                Log.warn("Sequence exists check returning false for sequence '" + key + "' [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                throw e;
            }
        } else {
            throw new Exception("sequenceExists method only supports Oracle databases"); //$NON-NLS-1$
        }

        return exists;
    }


    /**
     * Follows the same rules as sequenceExists, checked against all_tables: Oracle only, exact
     * match, and true only when one row comes back.
     */
    public boolean tableExists(final String tableName) throws Exception {
        boolean exists = false;
        String sql = null;

        if (isOracle()) {

            // Quotes are doubled so the table name stays inside the SQL literal
            sql = "select table_name from all_tables where table_name = '" + String.valueOf(tableName).replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$
            try {

                final DataResultSet d = createResultSetSQL(sql);
                if (null != d && d.getNumRows() == 1) {
                    exists = true;
                }
            } catch (final Exception e) {
                Log.warn("Table exists check returning false for table '" + tableName + "' [" + e.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                throw e;
            }
        } else {
            throw new Exception("tableExists method only supports Oracle databases"); //$NON-NLS-1$
        }

        return exists;
    }


    public boolean isInTransaction() {
        return inTransaction;
    }
}
