/*
 * Runs as a start-up filter: prints a banner, resolves the log4j config path from server
 * configuration and publishes it as a JVM system property, then reads further environment values
 * and sets static switches on LWFacade, PreServiceFilter, Zipper and Services that later calls
 * read. Each setting is logged both to standard output and through Log or FWLog. Because
 * LOG_PROPERTY_NAME is a compile-time constant, reading it does not load Log, so the property is
 * set before this method's first Log.info call.
 */
package com.torletec.utils;

import com.torletec.utils.audit.Services;
import com.torletec.utils.cache.CacheManager;
import com.torletec.utils.stellent.LWFacade;
import com.torletec.utils.stellent.embedded.FWLog;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.IOException;

public class StartCheck implements FilterImplementor {

	/** The copyright message used in the banner */
	private static final String COPYRIGHT_STATEMENT = "ECSBaseUtils Copyright(C) 2006-2011 Northwind Widgets Group.  All rights reserved.";

	/** The idc.bin.dir system property of the appserver instance for UCM */
	   public static final String IDC_BIN_DIR = "idc.bin.dir";
	   private static final String INTRADOC_DIR = "IntradocDir";


	/**
	 * The workspace, binder and context are not read; every input comes from SharedObjects
	 * environment values and JVM system properties, and the method always returns 0.
	 */
	public int doFilter(Workspace ws, DataBinder data,
			ExecutionContext cxt) throws DataException, ServiceException {

		// Always true; passed unchanged to CacheManager.initialise below.
		boolean logging = true;
		System.out.println("ECSBaseUtils Version " + Globals.getECSBaseUtilsRelease() + ": Running start check");
        System.out.println(COPYRIGHT_STATEMENT);


			// The path is tried as given, then relative to the idc.bin.dir property, then relative
			// to IntradocDir. For example, "conf/log4j.properties" with idc.bin.dir "/srv/bin"
			// becomes "/srv/bin/conf/log4j.properties". A found path replaces s with its canonical
			// form. A path that exists as given, or one that is never found, is kept as written.
			String s = SharedObjects.getEnvironmentValue(Log.LOG_PROPERTY_NAME);
			if (s != null && s.length() > 0) {
				System.out.println("ECSBaseUtils: Pulled " + Log.LOG_PROPERTY_NAME + " from idc (component) configuration");
				File f = new File(s);
				if (!f.exists()) {
					System.out.println("ECSBaseUtils: Cannot directly resolve file with path " + s);
					String t = System.getProperty(IDC_BIN_DIR) + "/" + s;
					f = new File(t);
					if (f.exists()) {
						try {
							s = f.getCanonicalPath();
						} catch (IOException e) {}
					} else {
						System.out.println("ECSBaseUtils: Cannot resolve file with path " + t);
						t = SharedObjects.getEnvironmentValue(INTRADOC_DIR) + "/" + s;
						f = new File(t);
						if (f.exists()) {
							try {
								s = f.getCanonicalPath();
							} catch (IOException e) {}
						} else {
							System.out.println("ECSBaseUtils: Cannot resolve file with path " + t);
						}
					}
				}
				System.out.println("ECSBaseUtils: Setting JVM system property '" + Log.LOG_PROPERTY_NAME + "' to '" + s + "'");
				// This runs before the first Log call below, so if Log has not been loaded
				// elsewhere, its static initialiser reads this resolved path instead of the
				// default file name.
				System.setProperty(Log.LOG_PROPERTY_NAME, s);
			}
		Log.info("ECCSBaseUtils Version " + Globals.getECSBaseUtilsRelease());
        Log.info(COPYRIGHT_STATEMENT);




        // Content Server 11g always uses the RIDC libraries; earlier
        // versions only when USE_RIDC_LIBRARY=1 is configured:
        s = SystemUtils.getProductVersion();
        // A null product version skips both the RIDC choice and its message. Any version starting
        // with "11" forces RIDC whatever USE_RIDC_LIBRARY says.
        if (s != null) {
        	String reason = "USE_RIDC_LIBRARY=1 to force use of RIDC libraries";
        	if (s.startsWith("11")) {
        		reason = "Running UCM 11g - forcing use of RIDC libraries";
        		LWFacade.useIdcServerBean(false);
        	} else {
	        	s = SharedObjects.getEnvironmentValue("USE_RIDC_LIBRARY");
	        	if (s != null && s.equals("1")) {
	        		LWFacade.useIdcServerBean(false);
	                reason = "USE_RIDC_LIBRARY=1 set in configuration, defaulting to RIDC libraries";
	        	}
        	}
            Log.info(reason);
            System.out.println("ECSBaseUtils: " + reason);
        }

        s = SharedObjects.getEnvironmentValue("IntradocServerPort");
        Log.info("Content Server instance port confirmed as " + s);
        // The port is overridden only when it is non-empty and differs from LWFacade.DEFAULT_PORT;
        // otherwise LWFacade keeps its own default.
        if (s != null && s.length() > 0 && !s.equals(LWFacade.DEFAULT_PORT)) {
        	Log.info("Updating default port for LWFacade calls to " + s);
        	LWFacade.setServerPort(s);
        }

        String s2 = "";
        s = SharedObjects.getEnvironmentValue("IdcCommandServerHost");
        if (s != null && s.length() > 0 && !s.equals(LWFacade.DEFAULT_SERVER)) {
        	s2 = "Updating default host for LWFacade calls to IdcCommandServerHost of " + s;
        	LWFacade.setServerHost(s);
        } else {
            s2 = "Using default host of " + LWFacade.DEFAULT_SERVER + " for LWFacade calls";
        }
        Log.info(s2);
        System.out.println("ECSBaseUtils: " + s2);


    	// s still holds IdcCommandServerHost here. Only null selects the HttpServerAddress
    	// message, so an empty value takes the second branch.
    	if (s == null) {
    		s2 = "The HttpServerAddress (" + SharedObjects.getEnvironmentValue("HttpServerAddress") + ") will be used for command callbacks";
    	} else {
    		s2 = "The IdcCommandServerHost (" + s + ") will be used for command callbacks";
    	}
        Log.info(s2);
        System.out.println("ECSBaseUtils: " + s2);

        try {
        	// Initialise the cache at start-up
            Log.info("Initialising ECSBaseUtils Cache");
        	// Any exception from cache set-up is printed and logged but not rethrown, so the rest
        	// of start-up still runs.
        	CacheManager.initialise(logging);
        } catch (Exception e) {
        	System.out.println(e.getMessage());
            Log.error(e.getMessage(), e);
        }



    	// A separate override sets extra information to be logged
    	// against the thread on the Log:
    	s = SharedObjects.getEnvironmentValue("ECS_LOG_OUTPUT_EXTRA_LOCAL");
		if (s != null && s.length() > 0) {
			// A value such as "dID,dDocName" becomes two field names, and PreServiceFilter joins
			// their binder values with ":" into each request's thread log id. Spaces around commas
			// are kept as part of the names.
			PreServiceFilter.setExtraParamsLocal(s.split(","));
	        FWLog.info("Log4j logging configured [ECS_LOG_OUTPUT_EXTRA_LOCAL] to add extra LOCAL service parameter info for fields - " + s);
		} else {
	        FWLog.info("To add extra fields to the Log4j logging set parameter ECS_LOG_OUTPUT_EXTRA_LOCAL with the binder field name(s). To add multiple fields comma delimit.");
		}

    	s = SharedObjects.getEnvironmentValue("ECS_LOG_OUTPUT_EXTRA_ENVIRONMENT");
		if (s != null && s.length() > 0) {
			PreServiceFilter.setExtraParamsEnvironment(s.split(","));
	        FWLog.info("Log4j logging configured [ECS_LOG_OUTPUT_EXTRA_ENVIRONMENT] to add extra ENVIRONMENT parameter info for fields - " + s);
		} else {
	        FWLog.info("To add extra fields to the Log4j logging set parameter ECS_LOG_OUTPUT_EXTRA_ENVIRONMENT with the binder field name(s). To add multiple fields comma delimit.");
		}

    	s = SharedObjects.getEnvironmentValue("ECS_ZIP_DEFAULT_COMPRESSION_LEVEL");
    	// -1 marks an unset or unparseable value and falls outside the 0–9 range checked below.
    	// For example, "abc" stays -1 and "12" parses but is out of range; both produce the
    	// warning. "6" replaces Zipper.DEFAULT_COMPRESSION_LEVEL.
    	int compLevel = -1;
    	if (s != null) {
    		try {
    			compLevel = Integer.parseInt(s);
    		} catch(NumberFormatException eat) {}
    	}

    	if (s == null) {
        	FWLog.info("ECS_ZIP_DEFAULT_COMPRESSION_LEVEL not defined, using default of " + Zipper.DEFAULT_COMPRESSION_LEVEL);
    	} else {
    		if (compLevel < 0 || compLevel > 9) {
    			FWLog.warn("ECS_ZIP_DEFAULT_COMPRESSION_LEVEL is not a valid integer, using default of " + Zipper.DEFAULT_COMPRESSION_LEVEL);
    		} else {
    			Zipper.DEFAULT_COMPRESSION_LEVEL = compLevel;
    			FWLog.info("ECS_ZIP_DEFAULT_COMPRESSION_LEVEL set to " + compLevel);
    		}
    	}

	// Is service call auditing required?
	    String serviceAudit = SharedObjects.getEnvironmentValue("ECS_LOG_OUTPUT_SERVICE_AUDIT");
	    // The sub-options are read only when this value is exactly "1". Each Services flag is only
	    // ever set to true here, never back to false.
	    if (serviceAudit ==  null) {
	    	  FWLog.info("ECS_LOG_OUTPUT_SERVICE_AUDIT not defined, service requests will not be audited");
	    } else if (!serviceAudit.equals("1")) {
	    	  FWLog.warn("ECS_LOG_OUTPUT_SERVICE_AUDIT not set to 1, service requests will not be audited [" + serviceAudit + "]");
	    } else {
			  Services.AUDIT_SERVICE_CALL = true;
		      FWLog.info("ECS_LOG_OUTPUT_SERVICE_AUDIT set, service requests will be audited by com.torletec.utils.audit.Services");

		      serviceAudit = SharedObjects.getEnvironmentValue("ECS_LOG_INCLUDE_SERVICE_AUDIT_TIME_IN_HEADER");
		      if (serviceAudit != null && serviceAudit.equals("1")) {
				  Services.AUDIT_SERVICE_TIME_IN_HTTP_HEADER = true;
			      FWLog.info("ECS_LOG_INCLUDE_SERVICE_AUDIT_TIME_IN_HEADER set, UCM Service execution time will be included in the HTTP response header [Service-Time]");
		      } else {
			      FWLog.info("Set ECS_LOG_INCLUDE_SERVICE_AUDIT_TIME_IN_HEADER=1 to set UCM Service execution time in HTTP response header");
		      }

		      serviceAudit = SharedObjects.getEnvironmentValue("ECS_LOG_RESTRICT_SERVICE_AUDIT_TO_SS");
		      if (serviceAudit != null && serviceAudit.equals("1")) {
				  Services.AUDIT_SS_ONLY = true;
			      FWLog.info("ECS_LOG_RESTRICT_SERVICE_AUDIT_TO_SS set, only Site Studio page requests will be audited by com.torletec.utils.audit.Services");
		      } else {
			      FWLog.info("Set ECS_LOG_RESTRICT_SERVICE_AUDIT_TO_SS=1 to restrict com.torletec.utils.audit.Services audit to Site Studio page requests only");
		      }

	    }

		System.out.println("ECSBaseUtils: started");
		Log.info("ECSBaseUtils: started");

	    return 0;
	   }

}
