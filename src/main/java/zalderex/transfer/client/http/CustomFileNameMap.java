/*
 * Resolves a MIME type for a file name by first checking an extension-to-type table that updateMap
 * fills, then falling back to the JVM's default FileNameMap on every lookup.
 */
package zalderex.transfer.client.http;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.StringTokenizer;

public class CustomFileNameMap implements FileNameMap {

	private FileNameMap filenamemap = null; 
	private HashMap custommap = null;

	public CustomFileNameMap() {		
		super();
		custommap = new HashMap();
		filenamemap = URLConnection.getFileNameMap();
	}
	
	/**
	 * Update the map. String have the format mime:ext;mime:ext
	 * @param flat
	 */
	public void updateMap(String flat) {
		if (flat != null) {
			StringTokenizer st = new StringTokenizer(flat, ";");
			while (st.hasMoreTokens()) {
				String entry = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(entry, ":");
				String type = st2.nextToken();
				String ext = null;		
				if (st2.hasMoreTokens()) {
					ext = st2.nextToken();
				}								
				if (ext != null && type != null) {
					// Keys are matched verbatim against the text from the last dot onward, so the
					// dot must be in the key, as in "text/plain:.txt"; a repeated extension
					// replaces the earlier type.
					custommap.put(ext, type);
				}				
			}
		}
	}
	
	/**
	 * @see java.net.FileNameMap#getContentTypeFor(java.lang.String)
	 */
	public String getContentTypeFor(String filename) {
		String type = null;
		if (filename != null) {
			type = getCustomContentTypeFor(filename);			
			if (type == null) {
				type = filenamemap.getContentTypeFor(filename);
			}
		}
		return type;
	}

	private String getCustomContentTypeFor(String filename) {
		String type = null;
		int ind = filename.lastIndexOf(".");
		if (ind > -1) {
			// For "a.tar.gz", ind is 5 and ext is ".gz"; a name with no dot skips the table.
			String ext= filename.substring(ind, filename.length());
			type = (String) custommap.get(ext);
		}
		return type;
	}
}
