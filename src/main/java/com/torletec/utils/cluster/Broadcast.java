/*
 * Logs an error on each call and does nothing with the passed data.
 */
package com.torletec.utils.cluster;

import intradoc.common.Log;
import intradoc.data.DataBinder;

public class Broadcast {
	public static void sendRequest(DataBinder data) {
		Log.error("This is a stub, cluster support not yet implemented");
	}
}
