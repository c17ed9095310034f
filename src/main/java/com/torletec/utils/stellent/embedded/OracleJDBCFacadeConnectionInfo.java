/*
 * Holds the settings of one connection pool as plain strings: a cache name, a connect string, the
 * credentials and three size limits. Every field starts null and changes only through its setter,
 * so a reader must allow for null on any value that was never set. Nothing here checks the values,
 * or checks the limits against one another.
 */
package com.torletec.utils.stellent.embedded;

/**
 * OracleJDBCFacadeConnectionInfo
 * 
 * Connection details for one custom connection pool, as read from the environment by
 * OracleJDBCFacade. The limits are kept as the strings read from the environment.
 * 
 */
public class OracleJDBCFacadeConnectionInfo {

   private String cacheName = null;
   private String connectString = null;
   private String userName = null;
   private String password = null;
   /**
    * Kept as text. Nothing here parses it, so a non-numeric or negative value reaches the reader
    * unchanged, and the same holds for the minimum and initial limits.
    */
   private String maxLimit = null;
   private String minLimit = null;
   private String initialLimit = null;

   public String getCacheName() {
      return cacheName;
   }

   public void setCacheName(String cacheName) {
      this.cacheName = cacheName;
   }

   public String getConnectString() {
      return connectString;
   }

   public void setConnectString(String connectString) {
      this.connectString = connectString;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public String getMaxLimit() {
      return maxLimit;
   }

   public void setMaxLimit(String maxLimit) {
      this.maxLimit = maxLimit;
   }

   public String getMinLimit() {
      return minLimit;
   }

   public void setMinLimit(String minLimit) {
      this.minLimit = minLimit;
   }

   public String getInitialLimit() {
      return initialLimit;
   }

   public void setInitialLimit(String initialLimit) {
      this.initialLimit = initialLimit;
   }
}
