package com.torletec.utils;

import com.torletec.utils.cache.CacheManager;

import java.io.ByteArrayOutputStream;

/**
 * <p>This class provides access to the Stellent in-memory static and dynamic 
 * caches, as well as to custom caches.
 */
public class Cache {

	/**
	 * Initialise the cache manager if no handle is available yet
	 * @param logActivity Whether the cache manager should log its activity
	 * @throws Exception If anything goes wrong with getting the cache handler
	 */
	public static void initialise(boolean logActivity) throws Exception {
		// Any exception from getHandle is taken to mean no manager exists yet. When one already
		// exists it is kept, and logActivity then has no effect.
		try {
			CacheManager.getHandle();
		} catch (Exception ex) {
			CacheManager.initialise(logActivity);
		}
	}
	
	/**
	 * Get a reference to an object passed in, as a ByteArrayOutputStream, stored in the static cache
	 * @param key The desired key
	 * @return A ByteArrayOutputStream containing an in-memory representation of the object
	 * @throws Exception If anything goes wrong with the initialisation of the Cache, or the cast
	 */
	public static ByteArrayOutputStream getStaticValue(String key) throws Exception {
		// A null value passes the cast. Any other value that is not a ByteArrayOutputStream throws
		// ClassCastException.
		return (ByteArrayOutputStream) CacheManager.getHandle().getCache("stellent", "static_objects").get(key);
	}
	
	/**
	 * Get a reference to an object passed in, as a ByteArrayOutputStream, stored in the dynamic cache
	 * @param key The desired key
	 * @return A ByteArrayOutputStream containing an in-memory representation of the object
	 * @throws Exception If anything goes wrong with the initialisation of the Cache, or the cast
	 */
	public static ByteArrayOutputStream getDynamicValue(String key) throws Exception {
		// This uses the same "stellent" region as the static cache; only the cache name differs.
		return (ByteArrayOutputStream) CacheManager.getHandle().getCache("stellent", "dynamic_objects").get(key);
	}
	
	/**
	 * Get a reference to an object cached in a custom cache with the specified key/region
	 * @param key The desired key
	 * @param cacheName The name of the custom cache
	 * @return A custom object 
	 * @throws Exception If anything goes wrong with the initialisation of the Cache
	 */
	public static Object getCustomCacheValue(String key, String cacheName) throws Exception {
		// Custom caches also live in the "stellent" region, and the value is returned uncast.
		return CacheManager.getHandle().getCache("stellent", cacheName).get(key);
	}
	
}
