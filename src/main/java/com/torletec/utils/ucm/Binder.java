/*
 * Wraps one RIDC DataBinder so callers can fill request values, attach files and read result sets
 * without handling the library type directly. It also adds a text dump of the local data and a
 * status check that turns a negative StatusCode into an exception. Instances come only from
 * createBinder because the constructor is private, and package code reaches the wrapped binder
 * through getDataBinder.
 */
package com.torletec.utils.ucm;

import com.torletec.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

public class Binder {

	// -----------------------------
	// VARIABLE DECLARATIONS
	// -----------------------------
	private DataBinder b = null;

	// -----------------------------
	// CONSTRUCTORS
	// -----------------------------
	private Binder(DataBinder binder) {
		b = binder;
	}
	
	/**
	 * Package-level factory; the binder is held by reference, so later putLocal calls change that
	 * same DataBinder.
	 */
	protected static Binder createBinder(DataBinder binder) {
		return new Binder(binder);
	}

	// -----------------------------
	// ACCESSOR METHODS
	// -----------------------------
	protected DataBinder getDataBinder() {
		return b;
	}

	// -----------------------------
	// GENERAL PUBLIC METHODS
	// -----------------------------
	
	/**
	 * dump - returns a @Properties block
	 * @return formatted properties block
	 */
	public String dump() {

		// Emits a header line, one name=value line per local entry in iteration order, and an @end
		// line, each ending in CRLF.
		StringBuffer sb = new StringBuffer();

		sb.append("@Properties LocalData\r\n");

		Iterator<String> i = b.getLocalData().keySet().iterator();
		while (i.hasNext()) {
			String name = i.next();
			sb.append(name + "=" + b.getLocalData().get(name) + "\r\n");
		}

		sb.append("@end\r\n");

		return sb.toString();
	}

	public void checkForErrors() throws Exception {
		// Check result of call for error
		// If a 0 or positive integer result is found, this function assumes
		// success
		String error = null;

		String statusCode = b.getLocal("StatusCode");
		int code = 0;
		try {
			if (statusCode != null) {
				code = Integer.parseInt(statusCode);
			}
		} catch (NumberFormatException nfe) {
			// A non-numeric StatusCode is only logged; code stays 0, so the call counts as
			// success.
			Log.warn("Result's from IdcService '" + b.getLocal("IdcService")
					+ "' has code '" + statusCode + "' in unexpected format");
		}

		// Example: StatusCode -1 with no StatusMessage throws an Exception with the message
		// Unknown error.
		if (code < 0) {
			String statusMessage = b.getLocal("StatusMessage");
			if (statusMessage == null) {
				error = "Unknown error";
			} else {
				error = statusMessage;
			}
		}

		if (error != null) {
			throw new Exception(error);
		}
	}

	/**
	 * Adds the standard locale information associated with IDC calls
	 */
	public void addLocaleInfo() {
		DataObjectEncodingUtils.addLocaleInfo(b);
	}

	public void putLocal(String key, String value) {
		b.putLocal(key, value);
	}

	public String getLocal(String key) {
		return b.getLocal(key);
	}

	public DataResultSet getResultSet(String rsName) {
		return b.getResultSet(rsName);
	}
	
	public void addFile(String key, File file) throws IOException {
		b.addFile(key, file);
	}
}
