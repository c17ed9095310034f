package com.torletec.utils.cache;

import com.torletec.utils.stellent.LWFacade;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Keys are content names (dDocName strings); values are the raw content bytes held in a
 * ByteArrayOutputStream.
 */
class DynamicObjectCache extends DynamicSessionedMemoryCache
{
	public DynamicObjectCache(LWFacade login, String name)
	{
		super(login, name);
	}
	
	protected void populateCache() throws Exception
	{
		// dynamic caches aren't pre-populated, they just grow on demand
	}
	
	protected boolean isStale(Object key, Date lastUpdateTime) throws Exception
	{
		// Key must be a String. Staleness compares the content's release date with the insert
		// time.
		return isKeyStale((String) key, lastUpdateTime);
	}
	
	/**
	 * Pull content from source for a cache population
	 */
	protected Object retrieveToCache(Object key) throws Exception
	{
		ByteArrayOutputStream baos = null;
		
		/* Check class of key object is a String */
		if (!(key instanceof String))
		{
			throw new Exception("Passed key was not of expected type of String");
		}
		else
		{
			String contentId = (String) key;
			LWFacade lwf = new LWFacade();
			// retrieve the latest version of this content
			baos = lwf.getLatestContent(contentId);
			
			// add to this cache before returning the data
			super.put(key, baos);
			
			return baos;
		}
	}
}
