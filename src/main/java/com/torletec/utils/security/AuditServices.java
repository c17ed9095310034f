/*
 * Two service handlers, each filling the result set rsServices from
 * ServiceManagerEx.getServiceResultSet. The public list uses the fixed arguments 1 and true; the
 * general list takes a rights level and a sub-service flag from the request binder.
 */
package com.torletec.utils.security;

import com.torletec.utils.Log;

import intradoc.common.ServiceException;
import intradoc.server.Service;

public class AuditServices extends Service {
	
	public void getPublicServiceList() throws ServiceException {
		
		Log.debug("getPublicServiceList called");

		try {
			m_binder.addResultSet("rsServices", ServiceManagerEx.getServiceResultSet(1, true));
		} catch (Exception e) {
			throw new ServiceException("Failed to getPublicServiceList [" + e.getMessage() + "]", e);
		} finally {
			Log.debug("getPublicServiceList completed");
		}

	}
	
	public void getServiceList() throws ServiceException {
		
		Log.debug("getServiceList called");

		// Read parameters
		String rightsLevel = m_binder.getLocal("rightsLevel");
		String excludeSubservices = m_binder.getLocal("excludeSubServices");
		boolean excludeSubs = false;
		// Only the exact value "1" excludes sub-services; values such as "true" or "y" leave the
		// flag false.
		if (excludeSubservices != null && excludeSubservices.equals("1"))
			excludeSubs = true;
		
		try {
			
			// A missing or empty rightsLevel passes Integer.MAX_VALUE. A non-numeric one, e.g.
			// "abc", throws NumberFormatException, which is rethrown as a ServiceException that
			// names the value.
			int rights = Integer.MAX_VALUE;
			
			if (rightsLevel != null && rightsLevel.length() > 0)
				rights = Integer.parseInt(rightsLevel);
			
			m_binder.addResultSet("rsServices", ServiceManagerEx.getServiceResultSet(rights, excludeSubs));
			
		} catch (Exception e) {
			throw new ServiceException("Failed to getServiceList (rightsLevel=" + rightsLevel + ") [" + e.getMessage() + "]", e);
		} finally {
			Log.debug("getServiceList completed");
		}

	}

}
