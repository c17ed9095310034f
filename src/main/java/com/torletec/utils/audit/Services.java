package com.torletec.utils.audit;

import com.torletec.utils.Log;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Audit filter that writes one pipe-separated line per service call while AUDIT_SERVICE_CALL is
 * set. It always returns CONTINUE, so it never stops the service.
 */
public class Services
	implements FilterImplementor
{
	public static boolean AUDIT_SERVICE_CALL = false;
	public static boolean AUDIT_SS_ONLY		 = false;
	public static boolean AUDIT_SERVICE_TIME_IN_HTTP_HEADER = false;
	
	public static final String HTTP_AUDIT_SERVICE_TIME_FIELD = "Service-Time";
	/**
	 * Binder local field that should hold the request start time in epoch milliseconds. The logged
	 * duration is measured from it.
	 */
	public static final String AUDIT_START_TIME_FIELDNAME    = "ecsTS";
	
	
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	public int doFilter(Workspace ws, 
                        DataBinder binder, 
                        ExecutionContext cxt)
    	throws DataException, 
    	       ServiceException
    {
    	if (!AUDIT_SERVICE_CALL) {
    		return CONTINUE;
    	}
    	String serviceName = binder.getLocal("IdcService");
    	if (AUDIT_SS_ONLY && !serviceName.equals("SS_GET_PAGE")) {
    		return CONTINUE;
    	}

    	long now = System.currentTimeMillis();
    	String startTimeString = binder.getLocal(AUDIT_START_TIME_FIELDNAME);

    	// assume no start time set in binder, so set duration to zero
    	long startTime = now;

    	// now see if there was a start time, if not then set to 'now'
    	try {
    		// A missing or non-numeric value throws NumberFormatException, which leaves startTime
    		// equal to now, so the duration is logged as 0. For example, a start of 1000 and now
    		// of 1250 gives "250".
    		startTime = Long.valueOf(startTimeString);    			
    	} catch (NumberFormatException nfe) {
    		// ignore
    	}
    	String duration = String.valueOf(now - startTime);
    	// Use ssoriginalurl when present and non-empty, otherwise fall back to QUERY_STRING.
    	String target = binder.getEnvironmentValue("ssoriginalurl");
    	if (target == null || target.length() == 0) {
        	target = binder.getEnvironmentValue("QUERY_STRING");
    	}
    	// The field order is |timestamp|thread|service|user|remote host|duration ms|target. A null
    	// value is written as "null".
    	StringBuilder sb = new StringBuilder()
    		.append("|")
    		.append(((SimpleDateFormat) sdf.clone()).format(new Date(now)))
    		.append("|")
    		.append(Thread.currentThread().getName())
    		.append("|")
    		.append(serviceName)
    		.append("|")
    		.append(binder.getLocal("dUser"))
    		.append("|")
    		.append(binder.getEnvironmentValue("REMOTE_HOST"))
    		.append("|")
    		.append(duration)
        	.append("|")
    		.append(target);
    	Log.debug(sb.toString());
    	
    	if (AUDIT_SERVICE_TIME_IN_HTTP_HEADER) {
    		// attempt to insert a header into the output
    		// for this to work, the CONTENT-TYPE should be the LAST
    		// header defined by Idc.
    		if (cxt != null) {
    			Object paramObj = cxt.getCachedObject("responseBuffer");
    			if (paramObj != null && paramObj instanceof StringBuffer) {
    				StringBuffer sb2 = (StringBuffer)paramObj;
    				// The header is inserted just before the first "Content-type:" text, so it
    				// ends up inside the header block; without that text it is left out.
    				int offset = sb2.indexOf("Content-type:");
    				if (offset >= 0)
    					sb2.insert(offset, HTTP_AUDIT_SERVICE_TIME_FIELD + ": " + duration + "\r\n");
    			}
    		}
    		
    		
    	}
    	 	
    	return CONTINUE;
    }
	
	
}
