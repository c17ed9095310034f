package com.torletec.utils;

import com.torletec.utils.audit.Services;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

/**
 * Workspace PreService Filter - Filter executed BEFORE service executes.
 * <p>Adds extra info to the logger
 *
 * @see intradoc.shared.FilterImplementor
 */
public class PreServiceFilter implements FilterImplementor {

	/** Extra Local Fields included in reporting? */
    public static boolean extraToLogLocal = false;
    public static String [] extraParamsLocal = null;
    /** Extra Environment Fields included in reporting? */
    public static boolean extraToLogEnvironment = false;
    public static String [] extraParamsEnvironment = null;

    /**
     * Sets the local binder fields added to the log thread id
     */
    public static void setExtraParamsLocal(String [] s) {
    	// The flag is derived here so that doFilter skips the loop for a null or empty array.
    	// Assign the arrays only through these setters to keep the flag in step.
    	extraParamsLocal = s;
    	if (extraParamsLocal != null && extraParamsLocal.length > 0) {
    		extraToLogLocal = true;
    	} else {
    		extraToLogLocal = false;
    	}
    }

    /**
     * Sets the environment fields added to the log thread id
     */
    public static void setExtraParamsEnvironment(String [] s) {
    	extraParamsEnvironment = s;
    	if (extraParamsEnvironment != null && extraParamsEnvironment.length > 0) {
    		extraToLogEnvironment = true;
    	} else {
    		extraToLogEnvironment = false;
    	}
    }

    /**
     * Concrete implementation of doFilter
     *
     * @param ws the workspace (not used)
     * @param b the data binder
     * @param cxt the execution context
     */
    public int doFilter(Workspace ws, DataBinder b, ExecutionContext cxt) throws DataException, ServiceException {
    	String ver = SystemUtils.getProductVersion();
    	if (ver != null) {
			b.putLocal("csVersion", SystemUtils.getProductVersion());
			// Any version not starting with "7", including an empty string, is marked as
			// isOracleUCM.
			if (ver.indexOf("7") != 0) {
				b.putLocal("isOracleUCM", "1");
			}
    	}

    	// Local values come first, then environment values, joined by ":". For example, locals
    	// "12" and "ABC" give "12:ABC".
    	String ndc = null;
    	if (extraToLogLocal) {
        	for (int i = 0;i < extraParamsLocal.length;i++) {
        		if (i == 0) {
        			ndc = b.getLocal(extraParamsLocal[i]);
        		} else {
        			ndc = ndc + ":" + b.getLocal(extraParamsLocal[i]);
        		}
        	}
    	}

    	if (extraToLogEnvironment) {
        	for (int i = 0;i < extraParamsEnvironment.length;i++) {
        		if (i == 0 && !extraToLogLocal) {
        			ndc = b.getEnvironmentValue(extraParamsEnvironment[i]);
        		} else {
        			ndc = ndc + ":" + b.getEnvironmentValue(extraParamsEnvironment[i]);
        		}
        	}
    	}

    	if (Services.AUDIT_SERVICE_CALL) {
    		// Record the service start time on the binder:
    		long tStamp = System.currentTimeMillis();
    		b.putLocal("ecsTS", String.valueOf(tStamp));
    	}

    	// The thread id is set when a configured field has a value, else the thread's earlier id is removed.
    	if (ndc != null) {
    		Log.setThreadId(ndc);
    	} else {
    		Log.removeThreadId();
    	}

    	// Returning 0 lets the service carry on.
    	return 0;
    }


}
