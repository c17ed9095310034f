/*
 * A content-server service that accepts one uploaded file, writes it without its first two bytes
 * to a "_clean" copy, and checks that copy in through the CHECKIN_NEW_SUB subservice. All request
 * values flow through m_binder. The user agent, the file name and path, and dDocAuthor are
 * validated first, then primaryFile, the title and related check-in fields are written back into
 * the binder. When a type is given, an IUpload class loaded via getComponentClassLoader
 * contributes name/value pairs before check-in and receives the new dDocName afterwards.
 * IdcService is switched to CHECKIN_NEW during the check-in and restored only on success, and any
 * failure sets the server-too-busy flag and is rethrown as a ServiceException.
 */
package com.torletec.utils.uploader;

import com.torletec.utils.Log;

import intradoc.common.ServiceException;
import intradoc.common.VersionInfo;
import intradoc.loader.IdcLoaderUtils;
import intradoc.server.Service;
import intradoc.shared.UserData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UploadService extends Service {
	public void uploadFiles() throws ServiceException {
		boolean anonymousUpload = false, delegatedUpload=false;
		
		try {
			
			String service = m_binder.getLocal("IdcService");
			String user = m_binder.getLocal("dUser");
			
			String agent = m_binder.getEnvironmentValue("HTTP_USER_AGENT");
			
			// Only requests whose HTTP_USER_AGENT header is exactly "ECSFileUpload" get past this
			// check.
			if (agent == null || !agent.equals("ECSFileUpload")) 
				throw new ServiceException("Invalid user, this service can only be called from the ECSfileupload applet ["+user+"]");
			
			
			Vector files = m_binder.m_tempFiles;
			String fileName = m_binder.getLocal("uploadfile");
			String filePath = m_binder.getLocal("uploadfile:path");
			
			// Both the upload's file name and its server-side temp path are required.
			if (fileName == null || filePath == null)
				throw new ServiceException("Invalid file reference passed");

			
			String dDocAuthor = m_binder.getLocal("dDocAuthor");
			if (dDocAuthor == null || dDocAuthor.length() == 0)
				throw new ServiceException("No dDocAuthor reference passed");
			

			Log.info("UPLOAD_FILES service called with uploadfile:" + fileName + ", path:" + filePath + ", user:"+user+" [" + dDocAuthor + "]");

			// Classifies the caller as anonymous, acting as themselves, or acting for another
			// author; the flags set here only affect logging and the empty blocks below.
			if (user.equals("anonymous")) {
				anonymousUpload = true;
				Log.warn("Request received from anonymous user on behalf of " + dDocAuthor + "' [anonymousUpload=true]");
			}
			else if (user.equals(dDocAuthor)) {
				Log.info("Request received by user '"+user+"' on behalf of user '"+dDocAuthor+"'");
			}
			else {
				delegatedUpload = true;
				Log.warn("Request received by user '"+user+"' on behalf of user '"+dDocAuthor+"' [delegatedUpload=true]");
			}

			String relativeFilename = m_binder.getLocal("relativefilename");
			if (relativeFilename != null) {
				// A value carrying a leading MIME header loses everything up to the first blank
				// line and has its backslashes turned to slashes, e.g. "Content-Transfer-Encoding:
				// 8bit\n\nsub\a.doc" becomes "sub/a.doc", and is written back to the binder.
				if (relativeFilename.startsWith("Content-Transfer-Encoding: 8bit")) {
					int start = relativeFilename.indexOf("\n\n");
					if (start != -1) {
						relativeFilename = relativeFilename.substring(start + 2);
					}
					relativeFilename = relativeFilename.replaceAll("\\\\", "/");
	
					m_binder.putLocal("relativefilename", relativeFilename);
					Log.info("Read & modified relativefilename to '" + relativeFilename + "'");
				}
				else {
					Log.info("Read relativefilename of '" + relativeFilename + "'");			
				}
			}

					
				File oFile = null;
				try {
	
					String filePathOut = null;
	
					// Inserts "_clean" before the last dot, e.g. "/tmp/up/123.dat" becomes
					// "/tmp/up/123_clean.dat"; with no dot, or a dot only at index 0, the suffix
					// is appended to the end.
					int extensionPosition = filePath.lastIndexOf(".");
					if (extensionPosition > 0) {
						filePathOut = filePath.substring(0, extensionPosition) + "_clean" + filePath.substring(extensionPosition);
					}
					else {
						filePathOut = filePath + "_clean";
					}
						
	
					File file = new File(filePath);
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
					
					// skip the first two bytes of the uploaded file
					input.read(new byte[2]);
	
					
					oFile = new File(filePathOut);
					BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(oFile));
					byte buffer[] = new byte[1024];
					int count = 0;
					
					while ((count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
														
					input.close();
					output.flush();
					output.close();
					// From here the binder sees the clean copy; the original file is deleted and
					// the copy is registered as a request temp file.
					filePath = filePathOut;
					file.delete();
					m_binder.addTempFile(filePath);
				}  catch (Exception ioe) {
					throw new ServiceException("Unable to process file, " + ioe.getMessage(), ioe);
				}

				// Without a supplied title, the file name minus its last extension is used, e.g.
				// "report.final.pdf" gives "report.final".
				String dDocTitle = m_binder.getLocal("dDocTitle");
				if (dDocTitle == null || dDocTitle.length() == 0) {
					int extensionPosition = fileName.lastIndexOf(".");
					if (extensionPosition > 0) {
						dDocTitle = fileName.substring(0, extensionPosition);
					}
					else {
						dDocTitle = fileName;
					}						
				}
	
				Log.info("Received file " + fileName + " for upload [" + filePath + "]");
				UserData ud = m_userData;
				
				
				if (anonymousUpload) {
					// checked in as the anonymous user: the server decides whether anonymous may check in
				}
				
				if (delegatedUpload) {
					// checked in with the user's own rights: the server decides whether the user may name another author
				}

				
				// These locals are the inputs the check-in subservice reads.
				m_binder.putLocal("dUser", user);
				m_binder.putLocal("primaryFile", fileName);
				m_binder.putLocal("primaryFile:path", filePath);
				m_binder.putLocal("dDocTitle", dDocTitle);
				m_binder.putLocal("doFileCopy", "true");
				
				String type=m_binder.getLocal("type");
				String id=m_binder.getLocal("id");

				
				// run the CHECKIN_NEW subservice
				m_binder.putLocal("IdcService", "CHECKIN_NEW");
				try {
					
					IUpload uploader=null;
					
			        if (type != null && type.length() > 0) {
						// Handler classes are resolved through a loader chosen by server version
						// rather than the system loader used by Upload.
						ClassLoader cl = getComponentClassLoader();

			        	try {
			        		Class uploadClass = cl.loadClass(type);
			        		if (!IUpload.class.isAssignableFrom(uploadClass))
			        			throw new ClassCastException(type + " is not an IUpload");
			    	        Constructor[] constructor  = uploadClass.getConstructors(); 
			    	        uploader = (IUpload)constructor[0].newInstance(new Object[]{});
			    	        Log.debug("Initalised upload class "+type);
			        	} catch (Throwable t) {
			            	Log.error("Failed to load class "+type);
			            	throw new ServiceException("Failed to load class for action "+type+" "+t.getMessage());
			            	
			        	}
			        
			        	uploader.initialise(id);
			        }
					
					Hashtable values = null;
					
			        if (uploader != null) {
			        	uploader.setTitle(dDocTitle);
			        	// The handler sees all local data, including the check-in fields set
			        	// above; its returned pairs overwrite binder values with the same keys,
			        	// and each value is cast to String.
			        	uploader.setAttributes(m_binder.getLocalData());
			        	values = uploader.getNameValuePairs(oFile);
			        			        
						Enumeration e = values.keys();
						while (e.hasMoreElements()) {
							String key = (String) e.nextElement();
							m_binder.putLocal(key, (String) values.get(key));
						}
						
			        }
					
					Log.debug("Checking in file "+fileName+" as user "+user
							+" for author "+dDocAuthor);
					// dDocName is read from the binder after this call and passed to the handler
					// together with the pairs it returned.
					this.executeService("CHECKIN_NEW_SUB");

                	if (uploader != null) {
						uploader.postCheckinActions(values,m_binder.getLocal("dDocName"));                		
                	}

				}
				catch (Exception de) {
					throw new ServiceException("Checkin failed with error " + de.getMessage(), de);
				}
	
				// The clean copy is deleted here only on success; on failure it stays registered
				// as a temp file.
				oFile.delete();
				
				// Puts back the caller's original IdcService value, which was replaced with
				// CHECKIN_NEW before the check-in.
				m_binder.putLocal("IdcService", service);
							
				Log.debug("Upload service checkin completed for file '" + fileName + "' [" + m_binder.getLocal("dDocName") + "]");
			}
			catch (Throwable t) {
				//	Flag the server as too busy
				m_httpImplementor.setServerTooBusy(true);
				// Every failure, including earlier ServiceExceptions, passes through here and is
				// wrapped again.
				Log.error("Upload service error: " + t.getMessage(), t);
				
				if (m_binder != null) {
					Log.error("Binder output on error was " + m_binder.toString());
				}
				throw new ServiceException("Upload service error: " + t.getMessage(), t);
			}
		}

	/**
	 * Parses the first two characters of the product version as the major number, e.g. "11.1..."
	 * gives 11 and uses the caller's class loader, while "10.x" gives 10 and uses the system class
	 * loader.
	 */
	private ClassLoader getComponentClassLoader() {
		String version = VersionInfo.getProductVersion();
		int versionMajor = Integer.valueOf(version.substring(0,2));
		ClassLoader cl;
		
		if (versionMajor < 11) {
			cl = ClassLoader.getSystemClassLoader();
		} else {
			
			cl = IdcLoaderUtils.getCallerClassLoader();
		}
		return cl;
	}

}
