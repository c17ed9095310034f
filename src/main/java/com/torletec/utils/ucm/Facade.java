package com.torletec.utils.ucm;

import com.torletec.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * <p>
 * Wrapper class for WC RIDC API, provides a number of methods for interfacing
 * with WC to get/search/create content
 * </p>
 */
public class Facade
{
  /**
   * These defaults are static and shared. The setters only affect facades constructed afterwards,
   * since the connection string is built once in the constructor.
   */
  public static String DEFAULT_PORT =   "4444";
  public static String DEFAULT_SERVER =   "localhost";
  public static String DEFAULT_USER =   "sysadmin";
  public static String DEFAULT_DATE_FORMAT =   "dd/MM/yyyy H:mm:ss";
  
  public static void setServerPort(String port)
  {
    DEFAULT_PORT = port;
    Log.info("UCM DEFAULT_PORT set to : " + DEFAULT_PORT);
  }
  
  public static void setServerHost(String host)
  {
    DEFAULT_SERVER = host;
    Log.info("UCM DEFAULT_SERVER set to : " + DEFAULT_SERVER);
  }
  
	/** RIDC client connection */
	protected IdcClient idcClient =   null;
	/** RIDC client user context */
	IdcContext userContext =   null;
	/** User name the RIDC client is running as */
	protected   String userName =   null;

	/**
	 * Create a facade on behalf of the default user, 
	 * uses default UCM server as DEFAULT_SERVER, uses default port as DEFAULT_PORT
	 *
	 */
	public Facade()
	{
		this(DEFAULT_SERVER,DEFAULT_USER,DEFAULT_PORT);
	}
	
	/**
	 * Creates a Facade on behalf of a given user to the default UCM server,
	 * uses default port
	 * @param userName
	 */
	public Facade(String userName)
	{
		this(DEFAULT_SERVER,  userName,DEFAULT_PORT);
	}
	
	/**
	 * Creates a facade to the given UCM server on behalf of a given user
	 * uses default port
	 * @param serverName
	 * @param userName
	 */
	public Facade(String serverName,
						 String userName)
	{
		this(serverName,userName,DEFAULT_PORT);
	}
	
	/**
	 * Creates a Facade on the given UCM host/port
	 * on behalf of the given user
	 * @param serverName
	 * @param userName
	 * @param port
	 */
	public Facade(String serverName,
						 String userName,
						 String port)
	{
		this.userName = userName;
		String connectionStr = "idc://"+serverName+":"+port;
		
		// A failed client creation is logged, not thrown. idcClient then stays null and each
		// service method fails on its first use of it.
		IdcClientManager manager =   new IdcClientManager();
		try
		{
			idcClient = manager.createClient(connectionStr);
		}
		catch (IdcClientException e)
		{
			Log.error("Failed to create RIDC client ["+e.getMessage()+"]",e);
		}

		// The context carries only the user name; every request from this facade runs as that
		// user.
		userContext = new IdcContext(userName);
	}
	
	/**
	 * Get the user that this facade object is logged in as
	 * @return
	 */
	public String getLoginUser()
	{
		return userName;
	}
	
	/**
	 * Create a Binder for use with serivces
	 * @return
	 */
	public Binder createBinder()
	{
			return Binder.createBinder(idcClient.createBinder());
	}
	
	/**
	 * Convenience method to return a named ResultSet from the results of a call
	 * to the executeService method
	 * @param binder
	 * @param resultSetName
	 * @return null if the named result set is not found
	 * @throws Exception if any error occurs
	 */
	public DataResultSet executeService(Binder binder, String resultSetName) throws Exception
	{
		try
		{
			// A service error is thrown from executeService; null is returned only when the call
			// succeeds but the named result set is absent.
			Binder db = executeService(binder);
			
			DataResultSet rs = db.getResultSet(resultSetName);
			if (rs == null)
			{
				return null;
			}
			else
			{
				return rs;
			}
		}
		catch(Exception e)
		{
			Log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Execute the service defined in an LWDataBinder and return the resulting 
	 * LWDataBinder for post-analysis by the caller
	 * @param binder Should contain at least the IdcService local data element
	 * @return
	 * @throws Exception if any error occurs
	 */
	public Binder executeService(Binder binder) throws Exception
	{
		try
		{
			Log.debug("Executing service "+binder.getLocal("IdcService"));
			
			// make sure file transfer is not in binary
			binder.putLocal("IsJava", "1");
			// make sure any UI messages are filtered
			binder.putLocal("IdcClientFilterUIMessages", "1");
			// This adds IsJava and IdcClientFilterUIMessages to the caller's binder, so the passed
			// binder is changed by the call.
			ServiceResponse sr = idcClient.sendRequest(userContext, binder.getDataBinder());
			Binder db=Binder.createBinder(sr.getResponseAsBinder());
			// check for errors, throw an exceptions in case of them
			db.checkForErrors();
			return db;
		}
		catch (Exception e)
		{
			Log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	public ByteArrayOutputStream executeServiceRaw(Binder binder) throws Exception
	{
		try
		{
			Log.debug("Executing service [raw] "+binder.getLocal("IdcService")+" with passed LWDataBinder");
			
			// make sure file transfer is in binary
			binder.putLocal("IsJava", "0");
			
			BufferedInputStream bis =   null;
			ServiceResponse sr = idcClient.sendRequest(userContext, binder.getDataBinder());
			bis = new BufferedInputStream(sr.getResponseStream());
			// The whole response is copied into memory in 1024-byte chunks before returning.
			byte[] buffer = new byte[1024];
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;
			while((read=bis.read(buffer))!=-1)
				baos.write(buffer, 0, read);
			
			Log.debug("Bytes read "+baos.size());
			return baos;
		}
		catch (Exception e)
		{
			Log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Execute a query against Oracle Text and return a DataResultSet of the
	 * matches
	 * @param queryText
	 * @throws Exception if error occurs
	 */
	public DataResultSet executeSearch(String queryText) throws Exception
	{
		try
		{
			Binder binder = executeSearch2(queryText);
			
			DataResultSet rset = binder.getResultSet("SearchResults");
			if (rset == null)
				return null;
			else
				return rset;
		}
		catch(Exception e)
		{
			Log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Same as executeSearch, but returns the full Binder of the
	 * query response
	 * @param queryText
	 * @return
	 * @throws Exception if error occurs
	 */
	public Binder executeSearch2(String queryText) throws Exception
	{
		try
		{
			Binder binder = Binder.createBinder(idcClient.createBinder());
			Log.debug("Calling GET_SEARCH_RESULTS service with query "+queryText);
			binder.putLocal("QueryText",queryText);
			binder.putLocal("ResultCount","1000");	// TODO perhaps lose this restriction
			// make sure any file transfer is not in binary
			binder.putLocal("IsJava", "1");
			// make sure any UI messages are filtered
			binder.putLocal("IdcClientFilterUIMessages", "1");
			binder.putLocal("IdcService", "GET_SEARCH_RESULTS");

			binder = executeService(binder);

			// check for errors, throw an exceptions in case of them
			binder.checkForErrors();
			
			return binder;
		}
		catch(Exception e)
		{
			Log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Get content on the passed id, returns the content as a string of the
	 * passed encoding
	 * @param contentId
	 * @param encoding
	 * @return null if content is not found
	 * @throws Exception if any other error occurs
	 */
	public String getContent(String contentId,String encoding) throws Exception
	{
  	// A null or empty encoding falls back to UTF8, the same charset GET_FILE is asked for via
  	// ClientEncoding.
  	if (encoding == null || encoding.length() == 0)
  		encoding = "UTF8";
  	try
  	{
  		// The -1L with this overload means forceLatest is false, so the latest released revision
  		// is fetched.
  		ByteArrayOutputStream baos = getContent(contentId,-1L,null);
  		if (baos == null)
  			return null;
  		
  		Log.debug("Returning content as string with encoding "+encoding);
  		return baos.toString(encoding);
  	}
  	catch(Exception e)
  	{
  		Log.error(e.getMessage(),e);
  		throw e;
  	}
	}
	
	/**
	 * Get latest released content for the given id and returns a
	 * ByteArrayOutputStream of the content
	 * @param contentId
	 * @return null if content is not found
	 * @throws Exception if any other error occurs
	 */
	public ByteArrayOutputStream getContent(String contentId) throws Exception
	{
		return getContent(contentId,-1L,false,null);
	}

	/**
	 * Returns a byte steam for given content for the given rendition type
	 * @param contentId
	 * @param dID
	 * @param rendition
	 * @return
	 * @throws Exception
	 */
	public ByteArrayOutputStream getContent(String contentId, long dID, String rendition) throws Exception
	{
		return getContent(contentId,dID,false,rendition);
	}

	/**
	 * Uses Latest, so an unreleased newest revision is returned instead of the last released one.
	 */
	public ByteArrayOutputStream getLatestContent(String contentId) throws Exception
	{
		return getContent(contentId,-1L,true,null);
	}
	
	public ByteArrayOutputStream getLatestContent(String contentId, String rendition) throws Exception
	{
		return getContent(contentId,-1L,true,rendition);
	}
	
	/**
	 * Returns passed content as a ByteArrayOutputStream for the given dID
	 * @param contentId
	 * @param dID
	 * @param forceLatest - true if should get the very latest
	 * revision of this id, false if latest released is acceptable
	 * @param rendition does nothing if null or empty, otherwise tries to use this rendition type
	 * @return null if content is not found
	 * @throws Exception if any other error occurs
	 */
	private ByteArrayOutputStream getContent(String contentId,
			long dID,
			boolean forceLatest,
			String rendition) throws Exception
	{
  	BufferedInputStream bis = null;
  	try
  	{
			bis = getContentStream(contentId,dID,forceLatest,rendition);
			byte[] buffer = new byte[1024];
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
  		
			int read = 0;
			while((read=bis.read(buffer))!=-1)
				baos.write(buffer, 0, read);
			
			Log.debug("Bytes read "+baos.size());
	  		
	  	// huge hack, so go ahead and do an inline check for errors
	  	// if the serialize as string starts with "@Properties" there may
	  	// be an error, no good way around for now
	  	// but if its really long we need not check
		if (baos.size() < 2048)
		  	{
		  		Log.debug("Doing check for errors given small response size");
		  		String response = baos.toString("UTF8");
		  		if (response.startsWith("@Properties"))
		  		{
				  	// parse the response into a Binder to check for errors
			  		try
			  		{
			  			// A parse failure here is only logged as a warning, and the bytes are
			  			// still returned to the caller; an error status is thrown.
			  			HdaBinderSerializer serializer = new HdaBinderSerializer(null,null);
				  		DataBinder db = serializer.parseBinder( new BufferedReader( new StringReader(response)));
				  		Binder binder = Binder.createBinder(db);
				  		
						// check for errors, throw an exceptions in case of them
				  		binder.checkForErrors();
				  		
			  		}
			  		catch(IdcClientException e)
			  		{
			  			Log.warn("Unable to confirm success response on GET_FILE, unable to load response into DataBinder");
			  		}
		  		}
		  		else
		  		{
		  			Log.debug("Ignoring response as it doesn't start with @Properties");
		  		}
		  	}
		  	
		  	return baos;

  	}
  	catch(Exception e)
  	{
  		Log.error(e.getMessage(),e);
  		throw e;
  	}
  	finally
  	{
  		if (bis != null)
  			bis.close();
  	}
	}
	
	/**
	 * Returns a BufferedInputStream for given content for the given rendition type
	 * @param contentId
	 * @param dID
	 * @param rendition
	 * @return
	 * @throws Exception
	 */
	public BufferedInputStream getContentStream(String contentId, 
												long dID, 
												String rendition) throws Exception
	{
		return getContentStream(contentId,dID,false,rendition);
	}
	
	/**
	 * Returns a BufferedInputStream for given content
	 * @param contentId
	 * @param dID
	 * @param forceLatest
	 * @param rendition
	 * @return
	 */
	private BufferedInputStream getContentStream(String contentId,
			long dID,
			boolean forceLatest,
			String rendition)
	{
  		DataBinder binder = idcClient.createBinder();
			Log.debug("Calling GET_FILE service on dDocName "+contentId+" [dID="+dID+"/forcelatest="+forceLatest+"]");
			binder.putLocal("dDocName",contentId);
			
			// A negative dID selects the revision by rule rather than by id: -1L with forceLatest
			// false gives LatestReleased, with true gives Latest. Zero or more pins that exact
			// revision.
			if (dID < 0)
			{
				if (forceLatest)
					binder.putLocal("RevisionSelectionMethod","Latest");
				else
					binder.putLocal("RevisionSelectionMethod","LatestReleased");
			}
			else
			{
				binder.putLocal("dID",Long.toString(dID));
			}
			
			// optionally can use some other rendition than primary
			if (rendition != null && rendition.length() > 0)
				binder.putLocal("Rendition",rendition);
			
			// client encoding is important to ensure localized strings display correctly
			binder.putLocal("ClientEncoding","UTF8");
				
			// filter out UI messages
			binder.putLocal("IdcClientFilterUIMessages","1");
			
			binder.putLocal("IdcService", "GET_FILE");
			
			BufferedInputStream bis =   null;
			
			try
			{	
				ServiceResponse sr = idcClient.sendRequest(userContext, binder);
				bis = new BufferedInputStream(sr.getResponseStream());
			}
			catch(IdcClientException e)
			{
				Log.error(e.getMessage(),e);
				// A failed request is turned into a small HDA response with StatusCode=-1, so
				// callers always get a stream, never an IdcClientException. Its "@Properties"
				// prefix and short length send it through the error check in getContent.
				String err = "@Properties LocalData\n"
					+"dUser="+userName+"\n" 
					+"StatusMessage=Error making server request ["+e.getMessage()+"]\n" 
					+"StatusCode=-1\n" 
					+"IsJava=1\n" 
					+"@end";
				bis = new BufferedInputStream(new ByteArrayInputStream(err.getBytes()));
			}			

			return bis;
	}
	
	/**
	 * Checkout the passed revision id / name from Oracle Content
	 * @param dID id
	 * @param dDocName name
	 * @throws Exception if any error occurs
	 */
	public void checkOut(String dID, String dDocName) throws Exception
	{
		try
		{
			Log.debug("Calling checkOut service on docName "+dDocName+ "["+dID+"]");
			Binder binder = Binder.createBinder(idcClient.createBinder());
			binder.putLocal("IdcService", "CHECKOUT");
			// make sure any file transfer is not in binary
			binder.putLocal("IsJava", "1");
			binder.putLocal("dID",nullCheck(dID));
			binder.putLocal("dDocName",nullCheck(dDocName));
	  	binder = executeService(binder);
			// check for errors, throw an exceptions in case of them
	  	binder.checkForErrors();
	  	return;
	  }
		catch(Exception e)
		{

			Log.error("Checkout failed with error "
	  		+e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Checkin the passed revision or, if id does not exist as a revision, as
	 * a new entry into Oracle Content
	 * @param binder A LWDataBinder with the standard meta data required for checking in
	 * @param fileName The content to check in
	 * @return the new id
	 * @throws Exception if any error occurs
	 */
	public String checkIn(Binder binder, 
									 String fileName) throws Exception
	{
		return checkIn(binder, fileName, null);
	}

	/**
	 * Checkin the passed revision or, if id does not exist as a revision, as
	 * a new entry into Oracle Content
	 * @param binder A LWDataBinder with the standard meta data required for checking in, as well
	 * as any other standard meta data keys/values required for the profile
	 * @param primaryFileName The content to check in (may be null)
	 * @param altFileName The rendition (may be null)
	 * @return the dID for a new revision, or the dDocName for a new checkin
	 * @throws Exception if any error occurs
	 */
	public String checkIn(Binder binder, 
									 String primaryFileName,
									 String altFileName) throws Exception
	{
		String retVal =   null;
		try
		{
			String dId = binder.getLocal("dID");	// may be null if new
			String dDocName = binder.getLocal("dDocName");
			String docType = binder.getLocal("dDocType");	// required attribute
			String title = binder.getLocal("dDocTitle");	// required attribute
			String author = binder.getLocal("dDocAuthor");	// required attribute
			
			// need to set to current user
			if (author == null || author.length() == 0)
				author = userName;
			
			String securityGroup = binder.getLocal("dSecurityGroup");	// required attribute
			String account = binder.getLocal("dDocAccount");	// required attribute
		  
		  // ensure metadata file is created
		  if (primaryFileName == null)
		  	binder.putLocal("createPrimaryMetaFile", "1");
		  
		  // add alternate info
		  if (altFileName != null)
		  	binder.putLocal("alternateFile", altFileName);
		  
			// A null or empty dID means CHECKIN_NEW and the returned value is dDocName. Any other
			// dID means CHECKIN_SEL and the returned value is dID.
			if ((dId == null) || (dId.length() == 0))
			{
				Log.debug("Treating this as a new checkin");

				binder.putLocal("IdcService", "CHECKIN_NEW");
				// make sure any file transfer is not in binary
				binder.putLocal("IsJava", "1");
				binder.putLocal("dDocName",nullCheck(dDocName));
				binder.putLocal("dDocType",nullCheck(docType));
				binder.putLocal("dDocTitle",nullCheck(title));
				binder.putLocal("dDocAuthor",nullCheck(author));
				binder.putLocal("dSecurityGroup",nullCheck(securityGroup));
				binder.putLocal("dDocAccount",nullCheck(account));
				
				binder.putLocal("primaryFile",nullCheck(primaryFileName));
				
				// add file, a metadata file is created when none is passed
				if (primaryFileName != null)
				{
					binder.addFile("primaryFile", new File(primaryFileName));
				}

				// see if altfile needs to be added
				String alternateFile = binder.getLocal("alternateFile");
				// alternateFile is read back from the binder, so a value the caller placed there
				// is used even when altFileName is null. A missing file is skipped, not an error.
				if (alternateFile != null)
				{
					File altFile = new File(alternateFile);
					if (altFile.exists())
						binder.addFile("alternateFile", altFile);
					else
						Log.warn("Ignoring alternateFile, file '"+alternateFile+"' does not exist");
				}

				// The response replaces binder, so retVal is read before the shared checkForErrors
				// below decides whether to throw.
				ServiceResponse sr = idcClient.sendRequest(userContext, binder.getDataBinder());
				binder = Binder.createBinder(sr.getResponseAsBinder());
				retVal = binder.getLocal("dDocName");
			}
			else
			{
				Log.debug("Treating as new revision, calling checkInSelected on dDocName "+dDocName+ "["+dId+"]");
				
				String revisionId = binder.getLocal("dRevLabel");	// required
				
				binder.putLocal("IdcService", "CHECKIN_SEL");
				// make sure any file transfer is not in binary
				binder.putLocal("IsJava", "1");
				binder.putLocal("dID",nullCheck(dId));
				binder.putLocal("dDocName",nullCheck(dDocName));
				binder.putLocal("dRevLabel",nullCheck(revisionId));
				binder.putLocal("dDocType",nullCheck(docType));
				binder.putLocal("dDocTitle",nullCheck(title));
				binder.putLocal("dDocAuthor",nullCheck(author));
				binder.putLocal("dSecurityGroup",nullCheck(securityGroup));
				binder.putLocal("dDocAccount",nullCheck(account));
				
				binder.putLocal("primaryFile",nullCheck(primaryFileName));
				
				// add file, a metadata file is created when none is passed
				if (primaryFileName != null)
				{
					binder.addFile("primaryFile", new File(primaryFileName));
				}
				
				// see if altfile needs to be added
				String alternateFile = binder.getLocal("alternateFile");
				if (alternateFile != null)
				{
					File altFile = new File(alternateFile);
					if (altFile.exists())
						binder.addFile("alternateFile", altFile);
					else
						Log.warn("Ignoring alternateFile, file '"+alternateFile+"' does not exist");
				}
				
		  	ServiceResponse sr = idcClient.sendRequest(userContext, binder.getDataBinder());
		  	binder = Binder.createBinder(sr.getResponseAsBinder());
		  	// dID may be null for checkin_sel
		  	retVal = binder.getLocal("dID");
			}
			
			// check for errors, throw an exceptions in case of them
			binder.checkForErrors();
	  	
			return retVal;
	  }
		catch(Exception e)
		{
			Log.info(binder.toString());
			Log.error("Checkin failed with error "
			  		+e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Create a Folder (or Collection in WC parlance) with the given name
	 * in the folder appropriate to id
	 * @param parentId -1 if top level, otherwise create in given folder
	 * @param folderName
	 * @return the id for the created folder
	 * @throws Exception if any error occurs
	 */
	public String createFolder(String parentId, 
										 String folderName) throws Exception
	{
		try
		{
			Binder binder = Binder.createBinder(idcClient.createBinder());
			Log.debug("Calling COLLECTION_ADD service on id "+parentId+" creating "+folderName);
			binder.putLocal("IsJava", "1");
			binder.putLocal("IdcService", "COLLECTION_ADD");
			binder.putLocal("dCollectionName", folderName);
			binder.putLocal("dCollectionOwner", userName);
			// Null or empty parentId creates the folder with no parent collection.
			if (parentId != null && parentId.length() > 0)
			{
				binder.putLocal("hasParentCollectionID", "true");
				binder.putLocal("dParentCollectionID", parentId);
			}
			else
			{
				binder.putLocal("hasParentCollectionID", "false");
			}
			
			binder = executeService(binder);
			
			// return the created id
			return binder.getLocal("dCollectionID");
		}
		catch(Exception e)
		{
			Log.error("Folder created failed with error "
			  		+e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Returns a hashtable containing folder structure contained in UCM, keys are full folder names
	 * (i.e. /top/child1/child2) and values are folder ids
	 * @return
	 * @throws Exception
	 */
	public Hashtable<String, String> getFolderStructure() throws Exception
	{
		try
		{
			Hashtable<String, String> folderStructure = new Hashtable<String, String>();
			
			String path = "/";
			// "-1" is the root collection id, and "/" is its path key; getFolderId starts from the
			// same id.
			String rootId = "-1";
			
		  setSubFolders(path, rootId, folderStructure);
		  
		  return folderStructure;
		}
		catch(Exception e)
		{
			Log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Recursively build up folder structure
	 * @param path
	 * @param id
	 * @param folderStructure
	 * @throws Exception
	 */
	private void setSubFolders(String path, String id, Hashtable<String, String> folderStructure) throws Exception
	{
		// Each folder is recorded before its children are fetched. Every folder costs one server
		// call, so a root with two children that each have one child makes five calls.
		folderStructure.put(path, id);
		Hashtable<String, String> subfolders = getSubFolders(id);
		
		// Subfolders are keyed by name, so two siblings with the same name collapse to one entry
		// and only one subtree is followed.
		Enumeration<String> folderNames = subfolders.keys();
		while (folderNames.hasMoreElements())
		{
			String folderName = folderNames.nextElement();
			String folderId = subfolders.get(folderName);
			
			String newPath;
			// Only the root path ends with "/", so its children get "/a" rather than "//a"; deeper
			// levels get "/a/b".
			if (path.endsWith("/"))
				newPath = path + folderName;
			else
				newPath = path + "/" + folderName;
			
			setSubFolders(newPath, folderId, folderStructure);
		}
	}
	
	/**
	 * Returns a hashtable with all sub folder names/ids found for passed id
	 * @param folderId
	 * @return
	 * @throws Exception if error occurs
	 */
	public Hashtable<String, String> getSubFolders(String folderId) throws Exception
	{
		try
		{
			Hashtable<String, String> folders = new Hashtable<String, String>();
			
			Binder binder = Binder.createBinder(idcClient.createBinder());
			Log.debug("Calling COLLECTION_GET_COLLECTIONS service on id "+folderId);
			binder.putLocal("IsJava", "1");
			binder.putLocal("IdcService", "COLLECTION_GET_COLLECTIONS");
			binder.putLocal("dCollectionID", folderId);
			binder.putLocal("hasCollectionID", "true");
			
			binder = executeService(binder);
			
			// check for errors, throw an exceptions in case of them
			binder.checkForErrors();
			
			DataResultSet drs = binder.getResultSet("COLLECTIONS");
			if (drs != null)
			{
				DataObject dobj;
				
				for (Iterator<DataObject> it =  drs.getRows().iterator(); it.hasNext(); )
				{
	        dobj =   it.next();
	        // returns name, id pairs
	        folders.put(dobj.get("dCollectionName"),dobj.get("dCollectionID"));
				}
			}
			
			return folders;
		}
		catch(Exception e)
		{
			Log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Returns the UCM id for the passed path name, creates folders if they
	 * don't exist
	 * 
	 * @throws Exception 
	 */
	public String getFolderId(String path) throws Exception
	{
		String[] folders = null;
		
		// The leading slash is dropped so the first name is not empty: "/a/b" gives ["a", "b"], as
		// does "a/b".
		if (path.startsWith("/"))
			folders = path.substring(1).split("/");
		else
			folders = path.split("/");
		
		String parentFolderId = "-1";
		Hashtable<String, String> subfolders = getSubFolders(parentFolderId);
		
		for (int i = 0; i < folders.length; i++)
		{
			// does folder exist at this level?
			if(subfolders.containsKey(folders[i]))
			{
				// if folder exists get its ID and set the hashtable of folders
	      parentFolderId = subfolders.get(folders[i]);
	      // Each existing level costs one more COLLECTION_GET_COLLECTIONS call; the id returned is
	      // that of the last path element.
	      subfolders = getSubFolders(parentFolderId);
			}
			// folder does not exist so create a new folder
			else
			{
				// create new folder and set the hashtable of folders
	      parentFolderId = createFolder(parentFolderId, folders[i]);
	      // A folder just created has no children, so the remaining levels are created without
	      // another lookup.
	      subfolders = new Hashtable<String, String>();
			}
		}
		
		return parentFolderId;
	}
	
	/**
	 * Verifies whether passed originalName exists a file under the passed folder ID
	 * @param folderId
	 * @param originalName
	 * @return id if not unique, null if unique
	 * @throws Exception if any error occurs
	 */
	public String isNameUnique(String folderId, String originalName) throws Exception
	{
		try
		{
			Binder binder = Binder.createBinder(idcClient.createBinder());
			Log.debug("Calling COLLECTION_GET_CONTENTS service on id "+folderId);
			binder.putLocal("IsJava", "1");
			binder.putLocal("IdcService", "COLLECTION_GET_CONTENTS");
			binder.putLocal("dCollectionID", folderId);
			binder.putLocal("hasCollectionID", "true");
			
			binder = executeService(binder);
			
			// check for errors, throw an exceptions in case of them
			binder.checkForErrors();
			
			DataResultSet drs = binder.getResultSet("CONTENTS");
			if (drs != null)
			{
				DataObject dobj;
				
				for (Iterator<DataObject> it =  drs.getRows().iterator(); it.hasNext(); )
				{
	        dobj =   it.next();
	        // Comparison is exact and case-sensitive, and the first match wins. The returned value
	        // is the document's dDocName, which is non-null when the name is taken.
	        if (dobj.get("dOriginalName").equals(originalName))
	        {
	        	return dobj.get("dDocName");
	        }
				}
				return null;
			}
			else
			{
				// empty folder
				return null;
			}
		}
		catch(Exception e)
		{
			Log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Converts null to "" so putLocal always receives a string value.
	 */
	private static String nullCheck(String value)
	{
		if (value == null)
			value = "";
		return value;
	}
}
