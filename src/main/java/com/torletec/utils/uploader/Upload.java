/*
 * Stores a list of uploaded items, each either a commons-fileupload DefaultFileItem or a plain
 * File, as documents, and returns an HTML summary of how many were saved. Callers set attributes,
 * id and type before calling store. A non-empty type names an IUpload class that is loaded once,
 * built through a public constructor and initialised with id, then used for every file. An empty
 * type sends each file through an LWDocument check-in instead. DefaultFileItem content is copied
 * to a temp file without its first two bytes, File items are used in place, and each temp file is
 * deleted after it is handled.
 */
package com.torletec.utils.uploader;

import com.torletec.utils.Log;
import com.torletec.utils.stellent.LWDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.DefaultFileItem;
import org.apache.commons.fileupload.FileItem;

public class Upload {
	
	/**
	 * Shared with the handler or the LWDocument for every file; store writes dOriginalName into
	 * this same table, so the caller's Hashtable is changed.
	 */
	Hashtable attributes = new Hashtable();
	String id = "";
	String type = "";
	
	public void setAttributes(Hashtable attributes) {
		this.attributes = attributes;
	}
	
	public void setId(String id) {
		this.id = id;		
	}
	
	public void setType(String type) {
		this.type=type;
	}


	
	/**
	 * Returns null, leaving any remaining items unhandled, as soon as an item is neither a
	 * DefaultFileItem nor a File; any other failure is logged and rethrown, so no summary is
	 * built.
	 */
	public String store(List files) throws Throwable {
		
		String retVal = "";
		int fileCount = 0;
		int successFileCount = 0;


		Log.debug("Received files for upload ["+type+"] for user "+attributes.get("dUser")+" with ref "+id);
		try {

			Iterator iterator = files.iterator();
			IUpload uploader=null;
			
	        if (type != null && type.length() > 0) {
	    		ClassLoader cl = ClassLoader.getSystemClassLoader(); 
	        	try {
	        		Class uploadClass = cl.loadClass(type);
	        		if (!IUpload.class.isAssignableFrom(uploadClass))
	        			throw new ClassCastException(type + " is not an IUpload");
	    	        Constructor[] constructor  = uploadClass.getConstructors(); 
	    	        // Invokes constructor[0] with no arguments, so the handler's first public
	    	        // constructor must take no parameters.
	    	        uploader = (IUpload)constructor[0].newInstance(new Object[]{});
	    	        Log.debug("Initalised upload class "+type);
	        	} catch (Throwable t) {
	            	Log.error("Failed to load class "+type);
	            	// Any load, type-check or construction failure ends store before any item is
	            	// read.
	            	throw new Exception("Failed to load class for action "+type+" "+t.getMessage());
	            	
	        	}
	        
	        	uploader.initialise(id);
	        }
			
			while (iterator.hasNext()) {
				String fullFileName = "";
				InputStream input = null;
				Object nextItem = iterator.next();
				
				// Exact class comparison: a subclass of DefaultFileItem or File falls through to
				// the abort branch.
				if(nextItem.getClass() == DefaultFileItem.class) {
					FileItem fi = (FileItem) nextItem;
					// Form fields are skipped and are not counted as files.
					if ( fi.isFormField() ) {
						continue;
					}
					
					try {
						input = fi.getInputStream();
						// The first two bytes of the stream are read and discarded, so the saved
						// copy starts at the third byte.
						input.read(new byte[2]); // first couple of characters should be ignored?
						fullFileName = fi.getName();
	
					}catch(IOException ioe) {
						// fullFileName is still empty here, so the item gets an empty file name
						// and is skipped below without being counted.
						Log.error("Unable to get input stream for "+fullFileName);
						
					}
				} else if (nextItem.getClass() == File.class) {
					File fi = (File) nextItem;
					fullFileName = fi.getName();
				} else {
					Log.warn("Aborting upload: File class ("+nextItem.getClass()+") is not FileItem or CosUploadFile");
					return null;
				}
				
							
				// Separators are normalised before taking the last segment, e.g.
				// "C:\docs\plan.pdf" becomes "C:/docs/plan.pdf" and yields "plan.pdf".
				fullFileName = fullFileName.replaceAll("\\\\","/");
				String[] parts = fullFileName.split("/");
	
				String fileName = parts[parts.length - 1];
							
				if (fileName != null && fileName.length() > 0) {
					fileCount++;
					String extension = "";
					String cleanFileName = new File(fileName).getName();
		
					// The extension keeps its dot: "plan.v2.pdf" gives extension ".pdf" and title
					// "plan.v2"; ".profile" gives extension ".profile" and an empty title.
					int extensionPosition = cleanFileName.lastIndexOf(".");
		
					if (extensionPosition != -1) {
						extension = cleanFileName.substring(extensionPosition);
						cleanFileName = cleanFileName.substring(0, extensionPosition);
					}
		
					File tempFile = null;
					if (nextItem.getClass() == DefaultFileItem.class) {
						// The temp file is given the same extension as the upload.
						tempFile = File.createTempFile("uploader", extension);
						Log.debug("Starting save of temp file " + tempFile.getAbsolutePath()+ " for key "+id+" [original is "+ fileName + "]");
						
						FileOutputStream output = new FileOutputStream(tempFile);
						byte buffer[] = new byte[1024];
						int count = 0;
						int bytes = 0;
	
						while ((count = input.read(buffer)) != -1) {
							output.write(buffer, 0, count);
							bytes += count;
						}
	
						
						input.close();
						output.close();
						Log.debug("Save of temp file " + tempFile.getAbsolutePath() + " complete");
						
					} else if (nextItem.getClass() == File.class) {
						tempFile = (File) nextItem;
						Log.debug("Using existing temp file "+tempFile.getAbsolutePath());
					}
					
					// The handler gets this file's dOriginalName, the attributes and the title
					// before save; a false result adds a failure paragraph and leaves the file
					// uncounted as a success.
					if (type != null && type.length() != 0) {
						attributes.put("dOriginalName", fileName);
						uploader.setAttributes(attributes);
						uploader.setTitle(cleanFileName);
						if(uploader.save(tempFile)) {
							successFileCount++;
						} else {
							retVal += "<p>Failed to upload file " + cleanFileName + "!</p>";
						}
					}
					else {
			
						Log.info("Using default loader - attributes will be taken from passed parameter line");
						LWDocument doc = new LWDocument();
						doc.setTitle(cleanFileName);
						doc.setAttribute("dOriginalName", fileName);
						
						// Defaults are set only for keys the caller did not pass; the passed
						// attributes are applied afterwards.
						if (!attributes.containsKey("dDocType")) {
							Log.debug("No dDocType passed as parameter, using dDocType of PlanningDocument");
							doc.setDocType("PlanningDocument");
						}
						
						if (!attributes.containsKey("dSecurityGroup")) {
							Log.debug("No dSecurityGroup passed as parameter, using dSecurityGroup of Public");
							doc.setSecurityGroup("Public");
						}
						
						doc.setAttributes(attributes);
			
						String docName = doc.checkin(tempFile, false);
						
						Log.debug("Checked in uploaded file with docname: " + docName);
						successFileCount++;
						
					}
					// Deletes caller-supplied File items as well as the temp copies.
					tempFile.delete();
				}
			}
			
		} catch (Throwable t) {
			System.out.println("Uploader failed with error "+t.getMessage());
			t.printStackTrace();
			Log.error("Uploader failed with error "+t.getMessage(),t);
			throw t;
		}
		
		// With 3 files counted and 2 saved, this gives "Warning, failed to save 1 file(s) out of
		// 3" followed by the per-file failure lines; with no files counted, 0 equals 0 and the
		// "All 0" message is returned.
		if (fileCount == successFileCount) {
			retVal = "<p>All "+successFileCount+" file(s) saved successfully</p>" + retVal;
		}
		else {
			retVal = "<p>Warning, failed to save "+(fileCount-successFileCount)+" file(s) out of "+fileCount+"</p>" + retVal;			
		}
		
		return retVal;
	}
}
