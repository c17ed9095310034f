package com.torletec.utils.cache;

import com.torletec.utils.Log;
import com.torletec.utils.stellent.LWFacade;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.exolab.castor.mapping.Mapping;

/**
 * Instantiate a Cache Manager for controlling Stellent cache objects
 * in a Java context.
 * <p>
 * The Cache Manager is a Singleton.
 * </p>
 * <p>
 * The Cache Manager holds one or more "Instance Caches", which are logically
 * collated sets of data caches that share the same life-cycle, rebuild and reinitialise requirements.
 * Data caches are specialised instances of MemoryCache type objects.
 * </p>
 * <p>
 * For a simple numbered example: "there can be ONE Cache Manager.
 * <br>This Cache Manager can have many Instance Caches (such as associated with docbases), but 
 * <br>Each Instance Cache can have many MemoryCache objects, but 
 * <br>Each MemoryCache object can only cache ONE type of object.
 * </p>
 * <p> 
 * The naming convention used by the Cache Manager is such that anything in the base cache can be retrieved, so:<br/>
 * getHandle().getCache("cacheName").method() <br/>
 * is the same as:<br/>
 * getHandle().getCache("stellent", "cacheName").method()<br/> 
 * </p>
 * <p> 
 * <b> Notes about the use of MemoryCache Objects:</b><br/> 
 * <p>
 * All objects are stored as a Java Hashtable with two tables maintained in MemoryCache objects.
 * Only one of these is the "live" one. The other is the rebuild target table, and is <b>never</b> used
 * to answer requests.
 * </p>
 * <p>
 * When the cache needs to be reloaded, the rebuild target becomes the live table after processing.
 * </p>
 */
public class CacheManager
{
  /**
   * Singleton state. Both fields are assigned only inside the synchronized initialise.
   */
  private static CacheManager cacheMan        = null;
  private static Hashtable caches             = null;

  // Cache names used by code that is part of the ecsmisc library
  public static final String MAIN_CACHE       = "stellent";
  /**
   * Each of these names is used both as the key in the instance cache and as the cache's own name.
   */
  public static final String DYNAMIC_OBJ      = "dynamic_objects";
  public static final String STATIC_OBJ       = "static_objects";

  private CacheManager()
  {
  }

  /**
   * Initialise the Cache Manager with the default caches, if not already done.
   * @param logging whether the default caches log their operations
   * @return the Cache Manager
   * @throws Exception if the default caches cannot be created
   */
  public static synchronized CacheManager initialise(
      boolean logging)
    throws Exception
  {
    // Later calls return the existing manager and ignore their logging argument.
    if (cacheMan == null) {
      cacheMan = new CacheManager();
      caches   = new Hashtable();

      try
      {
        InstanceCache instanceCache = new InstanceCache();
        instanceCache.setLogging(logging);
        instanceCache.createCache(DYNAMIC_OBJ, new DynamicObjectCache(new LWFacade(), DYNAMIC_OBJ));
        instanceCache.createCache(STATIC_OBJ,  new StaticObjectCache(new LWFacade(), STATIC_OBJ));

        // Commit these caches to the instance cache
        caches.put(MAIN_CACHE, instanceCache);
      }
      catch (Exception e)
      {
        // The rethrown exception carries only the message text of the cause, not its stack trace.
        // The manager is dropped, so a later call tries again.
        cacheMan = null;
        throw new Exception("Failed to initialise CacheManager properly: " + e.getMessage());
      }
    }
    return cacheMan;
  }

  /**
   * Adds a custom cache to the cache manager. 
   * @param cacheName unique name for the cache that's going to be added
   * @param mc the custom memory cache to add to stellent
   * @return boolean true once the cache has been added
   * @throws Exception if not initialised or the name is already in use
   */
  public boolean addCustomCache(String cacheName, MemoryCache mc)
  throws Exception
  {
    // Custom caches always go into the MAIN_CACHE instance cache, never into another docbase.
    InstanceCache instanceCache = (InstanceCache)caches.get(MAIN_CACHE);
    if (instanceCache == null) {
      throw new Exception("CacheManager not yet initialised, initialise first before adding custom caches");
    }
    
    // now check to make sure that the cacheName doesn't already exist
    Enumeration keys = instanceCache.getAllCacheKeys();
    String thisKey = null;
    // Names are compared with equals, so the check is case-sensitive. On a duplicate, the error is
    // logged and thrown, and the existing cache stays registered.
    while (keys.hasMoreElements()) {
      thisKey = (String)keys.nextElement();
      if (thisKey.equals(cacheName)) {
        Log.error("Custom cache with name " + cacheName + " already exists");
        throw new Exception("Custom cache with name " + cacheName + " already exists");
      } // end if
    } // end while     
    
    instanceCache.createCache(cacheName, mc);
    
    // Commit these caches to the instance cache
    caches.put(MAIN_CACHE, instanceCache);
    
    Log.debug("Added custom cache object: " + cacheName);
    return true;
  } // end addCustomCache
  
  
  /** 
   * Adds a dynamic XML object cache as a custom cache. 
   * When receiving a request for an object, the cache
   * retrieves the document content, unmarshals it using the mapping, then returns
   * it.
   * @param cacheName the name to use for this dynamic cache object
   * @param mapping the pre-populated mapping to register with this dynamic cache object
   */
  public boolean addDynamicXMLObjectCache(String cacheName, Mapping mapping)
  throws Exception
  {
  	// A null mapping makes this constructor throw, so nothing is registered.
  	DynamicXMLObjectCache dxc = new DynamicXMLObjectCache(new LWFacade(), cacheName, mapping);
  	return addCustomCache(cacheName, dxc);
  }
  
  
  /**
   * Retrieve the static CacheManager object. Only one can exist at any point in time.
   * Initialise must be called before this method is called.
   * @throws Exception if the CacheManager has not been initialised
   */
  public static CacheManager getHandle()
    throws Exception
  {
    // This fails until initialise has run at least once.
    if (cacheMan == null) {
      throw new Exception("CacheManager not initialised yet");
    }
    return cacheMan;
  }
  
  /**
   * Retrieve a named cache from the main instance cache.
   * @param key the name of the cache
   * @throws Exception
   */
  public MemoryCache getCache(String key)
    throws Exception
  {
  	// Shorthand for a lookup in the MAIN_CACHE instance cache.
  	return getCache(MAIN_CACHE, key);
  }
  
  /**
   * Retrieve a cache type for a docbase. For example,this allows access to
   * the full set of supplementary caches for a docbase
   * @param docbase the name of the docbase to get the cache object from
   * @param key the name of the cache
   * @throws Exception in the event that an error occurs
   */
  public MemoryCache getCache(String docbase, String key)
  throws Exception
  {
    // Get the Instance Cache
  	InstanceCache docCache = getInstanceCache(docbase);
    // Now return the cache from this instance cache
    if (docCache == null) {
    	// An unknown docbase raises an exception here. An unknown cache name raises one from
    	// InstanceCache.getCache.
    	throw new Exception("InstanceCache with key " + docbase + " not known!");
    }
    return docCache.getCache(key);
  }
  
  /**
   * Enumeration object for all the docbases configured in the base caches
   */
  public Enumeration getInstanceCacheKeys()
  {
  	return caches.keys();
  }
  
  /**
   * Retrieve an enumeration object set of cache keys
   * for a docbase. For example,this allows access to
   * the full set of supplementary caches for a docbase
   * @throws Exception 
   */
  public Enumeration getCacheKeys(String docbase)
  throws Exception
  {
    // Get the Instance Cache
  	return (getInstanceCache(docbase)).getAllCacheKeys();
  }
  
  /**
   * Initialise all caches of every instance cache. 
   * @exception Exception if error is detected.
   */
  public void initialiseAllCaches()
    throws Exception
  {
  	// Instance caches are processed one at a time. The first failure stops the loop, so later
  	// instance caches stay unbuilt.
  	Enumeration keys = caches.keys();
  	
  	while (keys.hasMoreElements()) {
  		(getInstanceCache((String)keys.nextElement())).initialiseAllCaches();
  	}
  }
  
  /**
   * Retrieve an Instance Cache from the base caching hashtable
   * @param docbase 
   * <br/>
   * @return the Instance Cache, or null if not known
   */
  protected InstanceCache getInstanceCache(String docbase)
  {
    // Returns null rather than throwing, so callers must check the result.
    return (InstanceCache) caches.get(docbase);
  }
  
  /**
   * Run the Cache Manager diagnostics procedure. This will Log.info out diagnostics information
   * such as the java version, user and default locale.
   * @throws Exception
   */
  public static void runDiagnostics()
  throws Exception
  {
  	Log.info(
      "-- CacheManager Diagnostics ------------------------------------- ");
  	
  	// Any failure, including an Error, is logged and swallowed, so the diagnostics never abort
  	// startup.
  	try{
  		  String jvmVersion = System.getProperty("java.runtime.version");
        Log.info("Using JVM runtime : " + jvmVersion);
        Log.info("Running as user   : " + System.getProperty("user.name"));        

        Locale l = Locale.getDefault();
        Log.info("Default locale is : " + l);
        
        Log.info(
      "-- CacheManager Diagnostics complete ---------------------------- ");
  	}
  	catch(Throwable t){
  		Log.error("CacheManager Diagnostics failure! " + t);
  	}  
  	  	
  } // end runDiagnostics
  
} // end CacheManager
