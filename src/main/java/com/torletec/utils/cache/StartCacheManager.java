/*
 * Starts the cache layer when the filter runs. doFilter first creates the CacheManager singleton,
 * then rebuilds every registered cache, and it reports each step to both standard output and the
 * log. Any failure is logged with its stack trace and rethrown as a ServiceException. harness
 * initialises each docbase's STATIC_OBJ cache and then reads from it.
 */
package com.torletec.utils.cache;

import com.torletec.utils.Log;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

public class StartCacheManager 
  implements FilterImplementor
{
	  public int doFilter(Workspace ws, 
                        DataBinder data, 
                        ExecutionContext cxt)
    	throws DataException, 
    	       ServiceException
    {
		  System.out.println("ECSBaseUtils CacheManager: Initialising");
		  // This one flag gates the diagnostics and also sets the logging state handed to the
		  // default caches.
		  boolean logging = false; // print_out diagnostics to log file
      try {
        if (logging) {
          CacheManager.runDiagnostics();
        }
      } catch (Exception e) {
        System.out.println("CacheManager diagnostics failed with error" + e.getMessage());
      }

      try
      {
        // Initialise the Cache Manager instance
        log("Attempting to initialise Cache Manager");
        // If a manager already exists, initialise returns it without rebuilding anything. If
        // creation fails, the manager is reset, so a later call tries again.
        CacheManager.initialise(logging);
        log("Cache Manager initialised");
        // Populate each instance cache with all the data
        log("Pre-populating all caches");
        log("Initialising caches for instance");
        // This must follow initialise, because getHandle throws while no manager exists. Each
        // MemoryCache fills its backing table and then swaps that table live.
        CacheManager.getHandle().initialiseAllCaches();
        log("All caches initialised");
        log("Startup of CacheManager complete");
      }
      catch(Throwable t)
      {
        // The stack trace is written to a string so that it lands in the same error entry as the
        // message.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        Log.error("Startup of Cache Manager failed with error " + t.getMessage() + 
                   "\r\n" + sw.toString());

        Log.error("<Emergency> Failed to initialise Caches");
        // Any failure is rethrown as a ServiceException, with the failure as its cause.
        throw new ServiceException("Startup of Cache Manager failed with error " + t.getMessage(), t);
      }
      System.out.println("ECSBaseUtils: started");

      return CONTINUE;
    } // end doFilter
	  
	  private void log(String s)
	  {
	  	System.out.println("Cache: " + s);
		  Log.info(s);	  	
	  }
	  
	  /**
	   * Initialises each docbase's STATIC_OBJ cache and reads from it.
	   */
	  public static void harness()
	  throws Exception
	  {
      boolean logging = true; // enable cache logging
			// The key enumeration comes from the manager returned here. The shown code adds only
			// the main cache key to it.
			Enumeration docbases = CacheManager.initialise(logging).getInstanceCacheKeys();
			while (docbases.hasMoreElements()) {
				String docbase = (String)docbases.nextElement();
				CacheManager cm = CacheManager.getHandle();
				cm.getCache(docbase, CacheManager.STATIC_OBJ).initialise();
				// A missing key falls through to the cache's retrieveToCache.
				cm.getCache(docbase, CacheManager.STATIC_OBJ).get("key");
			}
	  }
}
