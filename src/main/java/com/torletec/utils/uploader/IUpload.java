/*
 * Declares a contract for uploading a file: set up with an id, title and attributes, read its
 * name-value pairs, save it, then act after check-in.
 */
package com.torletec.utils.uploader;

import java.io.File;
import java.util.Hashtable;

public interface IUpload {
	
	void initialise(String id) throws Exception;
	void setTitle(String title);
	void setAttributes(Hashtable attributes) throws Exception;
	/**
	 * The raw Hashtable type leaves key and value types unchecked.
	 */
	Hashtable getNameValuePairs(File uploadFile) throws Exception;
	boolean save(File uploadFile) throws Exception;

	void postCheckinActions(Hashtable dataHashTable, String dDocName) throws Exception;
	
}
