package com.torletec.utils.cache;

import com.torletec.utils.Log;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The actual Cache object used by the InstanceCache object. This
 * keeps the cached data in two tables called:
 * <ul>
 * <li><b>cachedData[ONE|TWO]</b> - primary data tables</li>
 * </ul>
 * <p>
 * In a rebuild, the other table is the one populated. This then becomes
 * the live table.
 * </p>
 */ 
public abstract class MemoryCache
{
  /**
   * Shared by all caches and used only to tell instances apart in logs and dumps.
   */
  private static int cacheNumber              = 1;
  /**
   * True only while initialise runs. While it is set, get starts no nested rebuild, the rebuilding
   * thread's get fetches no missing objects, and put writes only the backing table.
   */
  private boolean rebuildingCache             = false;
  private int cacheInstance                   = 0;
  private String cacheName                    = "";
  private int cacheRefresh                    = 0;
  private long cacheRefreshTime               = 0;
  private long lastCacheRefreshTime           = 0;
  private long cacheMaxObjectSize             = 0;
  private long cacheCurrentSize               = 0;
  /**
   * useCacheTwo decides which table is live. Each table also stores its own insert-time table
   * under the key "CACHE_LOAD_TIMINGS".
   */
  private Hashtable cachedDataOne             = new Hashtable();
  private Hashtable cachedDataTwo             = new Hashtable();
  private boolean useCacheTwo                 = false;
  private boolean firstInitialise             = true;
  private boolean loggerOn                    = false;
  
  /**
   * Construct a MemoryCache object with no implied name, giving it
   * the next cache instance number.
   */
  protected MemoryCache()
  {
    // For example, the first cache built gets 1 and the second gets 2.
    cacheInstance = cacheNumber++;
  } // end MemoryCache.Constructor
  
  /**
   * Construct a MemoryCache object with a given cache name
   * @param name Name to give this cache object
   */
  protected MemoryCache(String name)
  {
    this();
    cacheName = name;
  } // End MemoryCache.Constructor
 
  /**
   * Turn logging on or off for this cache object.
   * 
   * @param loggingOn if true cause log operation, otherwise
   *        no logging.
   */
  public void setLogging(boolean loggingOn)
  {
    loggerOn = loggingOn;
  } // end setLogging
  
  /**
   * Method to refresh the cache and add all the known entries
   * into the cache. First clears out old records in the backing
   * cache, adds the new entries, then moves the backing cache to
   * be the live cache. On the first initialise the now backing cache
   * is re-populated with the same data so that things are synchronised.
   *
   * <br/>
   * @exception Exception if any error occurs during commit
   */
  public synchronized void initialise()
    throws Exception
  {
    try {
       	rebuildingCache = true;
       	log("initialise");
       	// Remove all the entries from the backing cache
       	Hashtable backupCache = getBackupCacheData();
       	// Clearing also drops the backing table's CACHE_LOAD_TIMINGS entry, so insert times start
       	// afresh.
       	backupCache.clear();
       	
       	// Execute "per-table" specific method to load
       	// the backing cache with data.
        populateCache();
        
        // The backing cache is now populated, so
        // switch it to be the live cache.
        makeBackupLive();
        
        // Slow operation, do this once only after a new cache created
        if (firstInitialise) {
          // After the swap, backupCache still refers to the now-live table, and getBackupCacheData
          // returns the other table. Values are copied by reference, so both tables share the same
          // objects, including the timings table.
          firstInitialise = false;
          Hashtable liveCache = backupCache;
          backupCache = getBackupCacheData();
          Enumeration values = liveCache.elements();               
          Enumeration keys   = liveCache.keys();
          // Now populate
          while (keys.hasMoreElements()) {
          	// Keys and values are paired by walking the two enumerations in step.
          	backupCache.put(keys.nextElement(), values.nextElement());
          }
        }
        
       	lastCacheRefreshTime = System.currentTimeMillis();
     	// force reset of the cache timeout
     	setCacheTimeout(cacheRefresh);
   } finally { 
        // This reset also runs if populateCache throws. In that case the tables are not swapped,
        // but the backing table has already been cleared.
        rebuildingCache = false;
   }
  } // end initialise
  
  /**
   * Cache type specific method to populate the requested cache
   * with entries. Called during cache initialise after the cache has
   * been cleared.
   * @throws Exception
   */
  protected abstract void populateCache()
  	throws Exception;
  
  /**
   * Method to retrieve an data item for the hashtable. If this does not exist,
   * then the data is retrieved and added to the cache.
   * @param key
   * @throws Exception
   */
  protected abstract Object retrieveToCache(Object key)
    throws Exception;

  /**
   * Determines if the cached object under the passed key is stale.
   * 
   * @param key this is the key to the cached entry that is being considered to be stale
   * @param insertTime the time this object was inserted into the cache
   * @throws Exception
   */
  protected abstract boolean isStale(Object key, Date insertTime)
  throws Exception;
  
  /**
   * Sets the amount of time, in seconds, between cache rebuilds.
   * A value of less than 1 indicates that the cache won't be
   * reloaded
   * @param seconds time period till reload
   */
  public void setCacheTimeout(int seconds)
    throws Exception
  {
  	// only reset the time if the value is > 0
  	if (seconds > 0) {
  		if (cacheRefresh !=  seconds) {
  			cacheRefresh = seconds;
  		}
    	// For example, 300 seconds sets the next refresh to now plus 300000 ms. The multiplication
    	// is int arithmetic, so values above 2147483 seconds wrap before being added.
    	cacheRefreshTime = System.currentTimeMillis() + (cacheRefresh * 1000);
  	} else {
  		// no refresh to do
  		cacheRefresh     = 0;
  		// Zero means "never": get skips rebuilds and getNextCacheTimeout returns null.
  		cacheRefreshTime = 0;
  	}
  } // end refreshTimeout

  /**
   * Retrieve the amount of time, in seconds, between cache
   * rebuilds.
   * @return int value of seconds between each rebuild
   */
  public int getTimeoutInterval()
    throws Exception
  {
    return cacheRefresh;
  } // end getTimeoutInterval

  /**
   * Retrieve the date and time of the next time this
   * cache will be reloaded.
   * @return java.util.Date Date and time of the next rebuild
   */
  public Date getNextCacheTimeout()
  {
  	// if cacheRefreshTime is 0 it isn't ever going to be refreshed
  	if (cacheRefreshTime == 0) {
  		return null;
  	} else {
    	return new Date(cacheRefreshTime);  		
  	}
  } // end nextCacheTimeout

  /**
   * Put an entry into the cache, recording its insert time. While
   * rebuilding only the backing cache is written, otherwise both.
   */  
  public synchronized Object put(Object key, Object value)
    throws Exception
  {
    // While rebuilding, only the backing table is written, so the value becomes visible after the
    // swap. Otherwise both tables are written, each with its own insert time.
    Hashtable backupCache = getBackupCacheData();
    if (rebuildingCache) {
      Hashtable cacheTimes = getCacheTimerTable(backupCache);
      cacheTimes.put(key, new Date());
      return backupCache.put(key, value);
    } else {
      Hashtable cacheTimes = getCacheTimerTable(backupCache);
    
      // Now, we are not rebuilding a cache, so we need to
      // add the object to the backing cache as well as the live cache.
      cacheTimes.put(key, new Date());
      backupCache.put(key, value);
      
      // now set the item to the current cache entry.
      Hashtable cached     = getLiveCacheData();
      log("put(" + key + ")");
      cacheTimes = getCacheTimerTable(cached);
      cacheTimes.put(key, new Date());
      return cached.put(key, value);
    }
  } // end put

  /**
   * Return the insert time Hashtable of the given cache. In the event that one does not
   * exist, it is created and returned.
   * @param cache
   * @throws Exception
   */
  public Hashtable getCacheTimerTable(Hashtable cache)
  	throws Exception
  {
    // The reserved key lives inside the data table itself. It counts toward size() and is listed
    // by dump, and a caller key of the same string would collide with it.
    Hashtable timings = (Hashtable)cache.get("CACHE_LOAD_TIMINGS");
    if (timings == null) {
      timings = new Hashtable();
      cache.put("CACHE_LOAD_TIMINGS", timings);
    }
    return timings;
  } // end getCacheTimerTable

  /**
   * Retrieve a Stellent cache object by name
   */  
  public Object get(Object key)
    throws Exception
  {
    Object result = null;
    
    // An overdue refresh rebuilds the cache on the calling thread. The check is skipped while
    // rebuilding, so populateCache can call get without recursing.
    if ( ((cacheRefreshTime != 0) && (cacheRefreshTime < System.currentTimeMillis()))
        && (! rebuildingCache)) {
      initialise();      
    } // end if
          
    Hashtable cache = getLiveCacheData();
  
    if (cache.containsKey(key)) {
      // key is in the cache, hand back
      // entry from the cache
      Date insertDate = (Date)getCacheTimerTable(cache).get(key);
      // A stale entry is not removed. The result stays null, and the object is fetched again
      // below.
      if (! isStale(key, insertDate)) {
      	// Not stale, so return the object	
        result = cache.get(key);
      } // end stale check 
    } // end cache check
    
    // Object not found in cache, so try to retrieve it,
    // unless this thread is building the cache.
    if (result == null) {
      // During a rebuild, a missing or stale object raises an exception on the rebuilding thread,
      // which holds the lock, instead of being fetched. Other threads fetch it.
      if (rebuildingCache && Thread.holdsLock(this)) {
        throw new Exception("Object not found in cache and currently building new cache");
      }
      // Sets the key and value in the cache
      result = retrieveToCache(key);
    } // end Check for entry in cache
    cacheCurrentSize = cache.size();

    log("get(" + key + ")");
    return result;
  } // end get

  /**
   * Returns the current live data cache (one or two, whichever)
   */
  private Hashtable getLiveCacheData()
  {
    if (useCacheTwo) {
      return cachedDataTwo;
    } else {
      return cachedDataOne;
    } // end ifs
  } // end getLiveCacheData
  
  /**
   * Returns the current backup cache data. This is the cache
   * not being used to answer requests at this point in time.
   */
  private Hashtable getBackupCacheData()
  {
    if (! useCacheTwo) {
      return cachedDataTwo;
    } else {
      return cachedDataOne;
    } // end ifs
  } // end getBackupCacheData
  
  /**
   * Switches the backup cache to be the live cache
   */
  private void makeBackupLive()
  {
    if (useCacheTwo) {
      useCacheTwo = false;
    } else {
      useCacheTwo = true;
    }
  } // end makeBackupLive
  
  /**
   * Returns the name of the cached object set that this
   * cache object represents.
   * @return String
   */
  public String getCacheName()
  {
    return cacheName;
  } // end getCacheName
  
  /**
   * Returns an object dump string of this object.
   * @return String
   */
  public String dump() 
    throws Exception
  {
    StringBuffer sb = new StringBuffer(200);
    sb.append(
        "** Cache >" + cacheName + "< Dump @ " + 
        new java.util.Date(System.currentTimeMillis()) + "\n"
        +
        "*  Cache Instance     " + cacheInstance + "\n"
        +
        "*  Cache Class Name   " + getClass().getName() + "\n"
        +
        "*  Logging On?        " + loggerOn + "\n");
    if (lastCacheRefreshTime != 0) {
    	sb.append("*  Last Cache Refresh " + (new Date(lastCacheRefreshTime)) + "\n");
    } else {
    	sb.append("*  Last Cache Refresh NEVER RUN\n");   	
    } 
    if (cacheRefreshTime != 0) {
      sb.append("*  Next Cache Refresh " + 
    		  (new Date(cacheRefreshTime)) + "\n");
    } else {
    	sb.append("*  Next Cache Refresh NOT SET\n");   	
    }
   	// True when table one is the live table.
   	sb.append("*  Primary cache is Cache Table One? " + (!useCacheTwo) + "\n");
    
    Hashtable cache = getLiveCacheData();
    // Stays true until the first initialise gets past populateCache.
    if (firstInitialise) {
    	sb.append("*  Cache initialised? NO\n");
    } else {
    	sb.append("*  Cache initialised? YES\n");
    }
    sb.append("*  Objects in cache : " + cache.size() + "\n");
    if (cache.size() > 0) {
    	Object keys[] = cache.keySet().toArray();
    	for (int i = 0; i < keys.length; i++) {
        // Values are printed with toString, and the timings table is listed among them.
        sb.append("*    [" + i + "] Key: " + keys[i].toString() + "  Value: " + cache.get(keys[i]).toString() + "\n");
    	}
    }
    sb.append("** Cache >" + cacheName + "< Dump End **");
    
    return sb.toString();
  } // end dump
  
  protected void log(String s)
  {
  	if (loggerOn) {
  		Log.debug("Cache: (" + cacheName + ":" + cacheInstance + ") " + s);
  	}  	
  } // end log
} // end MemoryCache
