package com.torletec.utils.cache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An instance collection of cache objects for a particular
 * instance of Stellent (e.g. a docbase).
 * Caches can be initialised once and then reused by any entity calling the
 * Cache Manager.
 */
class InstanceCache
{
	/**
	 * Whether logging for the cache objects is enabled
	 */
	private boolean loggingOn   = false;
	/**
	 * Maps a cache name to its MemoryCache.
	 */
	private Hashtable caches    = null; 

/**
* Construct an empty instance cache that can contain multiple
* other caches.
*/
	public InstanceCache()
	{
		caches         = new Hashtable();
	} // end constructor


     /**
      * Initialise all of the defined caches
      */
    public void initialiseAllCaches()
      throws Exception
    {
       	// Caches are rebuilt one at a time. The first failure stops the loop, and caches already
       	// rebuilt stay rebuilt.
       	Enumeration keys = caches.keys();
       	
       	while (keys.hasMoreElements()) {
       		getCache((String)keys.nextElement()).initialise();
       	}
    }

    /**
     * Returns an Enumeration of all the keys stored in the cache
     */
    public Enumeration getAllCacheKeys()
    	throws Exception
    {
    	return caches.keys();	
    }
        
	/**
	 * Retrieve back one of the caches for this hashtable
	 * @param cacheType name of the cache
	 * @return Memory cache object
	 * @throws Exception if no cache with that name is known
	 */
	public MemoryCache getCache(String cacheType) throws Exception
	{
		
		// An unknown name throws rather than returning null.
		MemoryCache cache = (MemoryCache) caches.get(cacheType);
		if (cache == null) {
			throw new Exception("Cache with key " + cacheType + " not known!");
		}
		return cache;					
	} // end getCache

	/**
	 * Method to synchronously register a
	 * named cache object and set its logging to
	 * the logging state of this instance cache.
	 * @param key Name to use for the cache
	 * @param cache cache to register
	 * <br>
	 * @return the cache object.
	 * @throws Exception
	 */
	public synchronized MemoryCache createCache(String key, Object cache)
	  throws Exception
	{
		// An existing name is silently replaced here; duplicate checks happen in
		// CacheManager.addCustomCache. The cache must be a MemoryCache: otherwise the cast below
		// throws ClassCastException, and the entry is left in the table.
		caches.put(key, cache);      	
    	MemoryCache localCache = (MemoryCache)caches.get(key);
    	// The logging state is copied at creation time. A later setLogging does not reach caches
    	// that already exist.
    	localCache.setLogging(loggingOn);
    	return localCache;
	} // end makeCache
	
	/**
	 * Called to see if logging is on
	 */
	public boolean loggingIsOn()
	throws Exception
	{
		return loggingOn;	
	} // end loggingIsOn
	
	
	/**
	 * Provides a way to toggle logging on or off.
	 */
	public void setLogging(boolean state)
	throws Exception
	{
		// Affects only caches created after this call.
		loggingOn = state;	
	} // end setLoggingOn


}; // end InstanceCache
