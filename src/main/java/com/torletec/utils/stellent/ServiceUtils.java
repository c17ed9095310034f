package com.torletec.utils.stellent;

import com.torletec.utils.Log;

import intradoc.apputilities.idccommand.IdcExecuteServer;
import intradoc.data.DataBinder;

import java.io.BufferedReader;
import java.io.StringReader;

public class ServiceUtils {
	
	/**
	 * Thin wrapper for callService(DataBinder serviceBinder, String user)
	 * made to call the service as user sysadmin
	 * 
	 * @see callService(DataBinder serviceBinder, String user)
	 * @param serviceBinder
	 * @return
	 * @throws Exception
	 */
	public static DataBinder callService(DataBinder serviceBinder) throws Exception {
		
		// Runs with the identity "sysadmin".
		return callService(serviceBinder, "sysadmin");
		
	}

	/**
	 * Calls any service and returns the response
	 * 
	 * @param serviceBinder
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public static DataBinder callService(DataBinder serviceBinder, String user) throws Exception {
		
		IdcExecuteServer server = new IdcExecuteServer();
	
		DataBinder response = new DataBinder();
		
		// This mutates the caller's binder.
		serviceBinder.putLocal("IsJava", "1");
		
		server.init(user, null);
		
		server.connectToServer();
		
		// The command returns the serialized response text, which is parsed into a new binder.
		response.receive(new BufferedReader(new StringReader(server.executeCommand(serviceBinder))));
		
		checkBinderForErrors(response);
		
		return response;
		
	}

	/**
	 * Reviews the binder for errors. If the StatusCode value exists and
	 * is set to error it throws an appropriate exception
	 * 
	 * @param binder
	 * @throws Exception
	 */
	public static void checkBinderForErrors(DataBinder binder) throws Exception {
		
		String rawStatusCode = binder.getLocal("StatusCode");
		
		// A missing StatusCode counts as success.
		if(rawStatusCode != null) {
			
			// A non-numeric code throws NumberFormatException. Only negative values are treated as
			// errors, so zero and positive codes pass.
			int statusCode = Integer.parseInt(rawStatusCode);
		
			if(statusCode < 0) {
				
				Log.error("Error in response binder: " + binder.getLocal("StatusMessage"));
				throw (new Exception(binder.getLocal("StatusMessage")));
				
			}
			
		}
		
	}
	
}
