package com.torletec.utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * This class facilitates connections to SQL databases by taking the
 * connection parameters.
 * 
 */
public class DBConnection
{
  /* A default driver if none is supplied */
  public final static String DEFAULT_DRIVER = "com.internetcds.jdbc.tds.Driver";
  /**
   * Null until init succeeds, and close and executeSelect depend on it.
   */
  private Connection connection = null;

  /**
   * Default Constructor
   */
  public DBConnection()
  {
  }
  
  /**
   * Connect the supplied connection string to SQL server - uses DEFAULT_DRIVER
   * to establish the connection
   * @param connectionStr - JDBC connection string (e.g. jdbc:odbc:myDatabase or jdbc:myDatabase:SID)
   * @param userName - database username
   * @param password - database password
   * @return Returns a connection object if the connection is successful, otherwise
   *         throws an exception.
   * @throws Exception - any exception that occurred
   */
  public Connection init(String connectionStr, String userName, String password) throws Exception
  {
  	// DEFAULT_DRIVER must be on the classpath, or Class.forName throws ClassNotFoundException.
  	return init(connectionStr, userName, password, DEFAULT_DRIVER);
  }
  
  /**
   * Connect the supplied connection to the SQL server using the supplied driver and URL
   * This makes it possible to use other drivers besides the default driver
   * @param connectionStr - JDBC connection string (e.g. jdbc:odbc:myDatabase or jdbc:myDatabase:SID)
   * @param userName - database username
   * @param password - database password
   * @param dbDriver - A String to override the default database driver
   * @return Returns a connection object if the connection is successful, otherwise
   *         throws an exception.
   * @throws Exception - any exception that occurred
   */
  public Connection init(String connectionStr, String userName, String password, String dbDriver) throws Exception
  {
    // Load the database driver
    Class.forName(dbDriver);

    // Open a database connection using the JDBC driver.
    connection = DriverManager.getConnection(connectionStr, userName, password);
    
    return connection;
  }
  
  /**
   * Close the database connection
   */
  public void close()
  {
    try
    {
      // Calling close before init fails here, and that failure is only logged as a warning.
      connection.close();
    }
    catch (Exception e)
    {
      Log.warn("Exception when closing connection " + e.getMessage(), e);
    }
  }
  
  /**
   * Execute a stored procedure, handling return values
   * @param statement - the SQL string to run
   * @return Returns a resultSet object containing any results returned
   *         by the procedure
   * @throws Exception - if an error occurs during execution
   */
  public ResultSet executeSelect(String statement) throws Exception
  {
    ResultSet rs = null;
    
    // prepareCall is used so the statement can be a stored procedure call such as "{call
    // proc(?)}".
    CallableStatement callableStatement = connection.prepareCall(statement);
    
    rs = callableStatement.executeQuery();
    
    ResultSetMetaData rsmd = rs.getMetaData();
    
    // By convention, a first column named "ret" (in any case) marks an error row, with the code in
    // column 1 and the message in column 2.
    if (rsmd.getColumnName(1).equalsIgnoreCase("ret"))
    {
      // This moves the cursor past the error row, so the caller receives the result set already
      // positioned on it. It assumes at least one row exists.
      rs.next();
      
      int ret = rs.getInt(1);
      String errMessage = rs.getString(2);
      
      // Log the error returned by the procedure
      Log.debug("SPWrapper: Error occurred. ret=" + ret + " msg=" + errMessage);
    }

    // The caller owns the returned result set, and the statement is left open with it.
    return rs;
  }  
}
