package com.torletec.utils.cache;

import com.torletec.utils.stellent.LWFacade;

import idcbean.data.LWDataBinder;
import idcbean.data.LWResultSet;

import java.util.Date;

/**
 * A memory cache that retrieves its objects on demand using a LWFacade object.
 * <p/>
 * What needs to be done is:<br/>
 * <ol>
 * <li>implement a isStale() method to decide when an object is deemed to be stale.</li>
 * <li>implement a retrieveToCache method to retrieve new objects from the source
 *     that are not found in the cache</li>
 * </ol> 
 */
abstract class DynamicSessionedMemoryCache
  extends MemoryCache
{
  /**
   * Must be non-null for getSession to succeed. After a successful call it refers to the newly
   * created facade.
   */
  protected LWFacade login      = null;
    
  /**
   * Construct a Dynamic Memory Cache object with the passed login
   * @param login 
   */
  public DynamicSessionedMemoryCache(LWFacade login)
  {
    super();
    this.login = login;
  } // end DynamicMemoryCache
    
  /**
   * Construct a Dynamic Memory Cache object with the passed
   * login and cache name.
   * @param login 
   * @param cacheName Name for this cache object
   */
  public DynamicSessionedMemoryCache(LWFacade login, String cacheName)
  {
    super(cacheName);
    this.login = login;
  } // end DynamicMemoryCache

  /**
   * Populate the cache on initialisation.
   * @throws Exception
   */
  protected abstract void populateCache()
  throws Exception;
    
  /**
   * Retrieve an object from source for caching. What objects
   * these are is implementation specific.
   * 
   * @param key the key generated for the object this is to be generated from
   * @throws Exception
   */
  protected abstract Object retrieveToCache(Object key)
    throws Exception;
  
  /**
   * Retrieve an LWFacade object required for retrieving data
   * @throws Exception
   */
  protected LWFacade getNewSession()
    throws Exception
  {
    // Delegates to getSession, so every call builds a fresh LWFacade.
    return getSession();
  } // end initialiseSession
  
  /**
   * Retrieve a new LWFacade object required for retrieving data
   * @throws Exception if no login object is set
   */
  protected LWFacade getSession()
    throws Exception
  {
    // Only a null login is rejected. A non-null login is always replaced, never reused.
    if (login == null) {
  	  throw new Exception("Login object is null, cannot get session");
    }
    login = null;
    login = new LWFacade();
    return login;
  } // end getSession

  /**
   * Set a new LWFacade object required for retrieving data
   */
  protected void setLogin(LWFacade login)
  {
    this.login = login;
  } // end setLogin

  /** 
   * Identify if the object has expired.
   * 
   * @throws Exception
   * 
   */
  protected abstract boolean isStale(Object key, Date insertTime)
    throws Exception;
  
  /**
   * Identify if the given document has been updated since it was
   * put in the cache. Returns true if the release date is missing or
   * later than the insert time, false otherwise or if the document is not found.
   */
  protected boolean isKeyStale(String key, Date insertTime)
  throws Exception
  {
  	boolean retVal = false;
  	
  	// The cached instance can be stale because the underlying
    // document has been updated. If so, it needs to be pulled
    // out again and re-marshalled.

    LWDataBinder binder = new LWDataBinder();
    // Queries LAST_UPDATE_TIME for the document. Only the first row of rsUpdateTime is examined.
    binder.putLocal("IsJava", "1");
    binder.putLocal("IdcService", "LAST_UPDATE_TIME");
    binder.putLocal("dDocName", key);

    // The check uses its own new facade, not the stored login.
    LWFacade lwf = new LWFacade();
    LWResultSet rs = lwf.executeService(binder, "rsUpdateTime");
    rs.first();
    if (rs.isRowPresent()) {
      Date d = rs.getDateValue(rs.getFieldIndex("dReleaseDate"));
      // A row with no release date counts as stale, so the entry is reloaded. For example, a
      // release at 10:05 against an insert at 10:00 is stale. Equal times are not stale, because
      // after is strict.
      if ((d == null) || (d.after(insertTime))) {
        retVal = true;
      }
      log("Stale check on key " + key + 
      		" returned [" + retVal + "] updated " + d + " against cache insert time of " + insertTime);
      return retVal;
    } else {
      // not found in source, treat the entry as not stale
      return false;
    }
  } // end isKeyStale

  
} // end DynamicSessionedMemoryCache
