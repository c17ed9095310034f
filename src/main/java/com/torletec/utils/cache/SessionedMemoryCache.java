package com.torletec.utils.cache;

import com.torletec.utils.stellent.LWFacade;

/**
 * Same session handling as DynamicSessionedMemoryCache, without the release-date staleness check.
 */
abstract class SessionedMemoryCache extends MemoryCache
{
	/** Reference to the Stellent session */
	protected LWFacade login = null;
	
	public SessionedMemoryCache(LWFacade login)
	{
		this.login = login;
	}
	
	public SessionedMemoryCache(LWFacade login, String name)
	{
		super(name);
		this.login = login;
	}
	
	/**
	 * Implementation method to populate the cache on startup (optional)
	 */
	protected abstract void populateCache() throws Exception;
	
	/**
	 * Implementation method to act on an object to be pulled into cache
	 * 
	 * @param key The object key
	 * @return The cache-ready object to be cached
	 * @throws Exception
	 */
	protected abstract Object retrieveToCache(Object key) throws Exception;
	
	/**
	 * Reset and retrieve a new session
	 *  
	 * @return LWFacade instance ready for immediate use
	 */
	protected LWFacade getNewSession() throws Exception
	{
		// Each call replaces the held facade with a new LWFacade, and throws if no facade was ever
		// set.
		return getSession();
	}
	
	/**
	 * Retrieve the set Stellent session
	 * 
	 * @return A LWFacade instance
	 */
	protected LWFacade getSession() throws Exception
	{
		/* A session can only be renewed if a login object has been set */
		if (login == null)
		{
			throw new Exception("Login object is null, cannot get session");
		}
		else
		{
			/* Reset the Stellent Session prior to allocating the new facade */
			login = null;
			
			/* Create a new Stellent facade */
			login = new LWFacade();
		}
		
		return login;
	}
	
	/**
	 * Protected method to set the login object externally
	 * 
	 * @param login The Stellent facade to use
	 */
	protected void setLogin(LWFacade login)
	{
		// Passing null makes later getSession calls throw.
		this.login = login;
	}
}
