package com.torletec.utils.cache;

import com.torletec.utils.stellent.LWFacade;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Memory cache holding the latest content of content items keyed by their
 * content ID. Cached entries are never treated as stale.
 */
class StaticObjectCache extends SessionedMemoryCache {

    /**
     * Only the facade and cache name are passed on; nothing is loaded until a key is requested.
     */
    public StaticObjectCache(LWFacade f, String name) {
        super(f, name);
    }

    /* (non-Javadoc)
	 * @see com.torletec.utils.cache.SessionedMemoryCache#populateCache()
	 */
    @Override
    protected void populateCache() throws Exception {
        // nothing is preloaded, entries are added on demand

    }

    /* (non-Javadoc)
	 * @see com.torletec.utils.cache.SessionedMemoryCache#isStale(java.lang.Object, java.util.Date)
	 */
    @Override
    protected boolean isStale(Object key, Date d) throws Exception {
        // cached objects are never refreshed
        return false;
    }

    /* (non-Javadoc)
	 * @see com.torletec.utils.cache.SessionedMemoryCache#retrieveToCache(java.lang.Object)
	 */
    @Override
    protected Object retrieveToCache(Object key) throws Exception {
        ByteArrayOutputStream baos = null;
        if (key instanceof String) {
            String contentId = (String) key;
            // The fetched content is stored under the same content ID, so later lookups of that
            // key can be served from memory.
            baos = this.login.getLatestContent(contentId);
            super.put(key, baos);
        } else {
            // Non-String keys fail here rather than being converted.
            throw new Exception("Passed key was not of expected type of String");
        }
        return baos;
    }

}
