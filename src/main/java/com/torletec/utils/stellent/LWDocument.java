package com.torletec.utils.stellent;

import com.torletec.utils.ECSException;
import com.torletec.utils.Log;

import idcbean.data.LWDataBinder;
import idcbean.data.LWResultSet;

import intradoc.common.IdcDateFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

/**
 * Document based view of an Oracle UCM content item, providing property get/set and explicit commit model, optional atomic guarantees
 * and a range of providers for core key and document related service calls. 
 *  
 *
 */
public class LWDocument
{
	/**
	 * Connection defaults; only the server, user, port constructor and the DB-enabled dDocName
	 * constructors replace any of them.
	 */
	String server = LWFacade.DEFAULT_SERVER;
	String user = LWFacade.DEFAULT_USER;
	String port = LWFacade.DEFAULT_PORT;
	boolean useDatabase = false;

	boolean touchRevisionReleaseDate = true;

	boolean newContentItem = true;
	LWFacade lwf = null;
	Vector attrNames = new Vector();
	/**
	 * Values are keyed by lower-cased attribute name, while attrNames keeps the caller's casing
	 * and order, so lookups ignore case but binders are built with the original names.
	 */
	Hashtable attrs = new Hashtable();
	/**
	 * While true, the next read reruns the search and clears attrs, discarding any values set
	 * locally since the last load.
	 */
	boolean stale = true;
	String docName = "";
	String dID = "";
	boolean updatePending = false;
	boolean useTransaction = true; // default

	IdcDateFormat dateLocaleFormat = null;
	String dateFormat = LWFacade.DEFAULT_DATE_FORMAT;
	SimpleDateFormat defaultSDF = new SimpleDateFormat(LWFacade.DEFAULT_DATE_FORMAT);

	public LWDocument()
	{
		lwf = new LWFacade();
	}
	
	public LWDocument(LWFacade f)
	{
		lwf = f;
	}

	public LWDocument(LWFacade f, String docName) throws Exception
	{
		lwf = f;
		this.docName = docName;
		newContentItem = false;
		// Called only to force the metadata load; it throws unless exactly one item matches
		// docName.
		getAttribute(docName);
	}

	public LWDocument(String docName) throws Exception
	{
		lwf = new LWFacade();
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}
	
	public LWDocument(LWFacade f, String docName, boolean useDatabase) throws Exception
	{
		if (useDatabase)
			useDatabase();
		lwf = f;
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}

	/**
	 * Create a LWDocument based on a dDocName rather than dID. Defaults to a local instance
	 * @param docName dDocName of document to represent
	 * @param useDatabase True if requesting database search
	 * @throws Exception in event of failure
	 */
	public LWDocument(String docName, boolean useDatabase) throws Exception
	{
		if (useDatabase)
			useDatabase();
		lwf = new LWFacade(user);
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}
	/**
	 * Create a LWDocument based on a dDocName rather than dID with user specified
	 * @param docName dDocName of document to represent
	 * @param user name of user making calls
	 * @param useDatabase True if requesting database search
	 * @throws Exception in event of failure
	 */
	public LWDocument(String docName, String user, boolean useDatabase) throws Exception
	{
		if (useDatabase)
			useDatabase();
		this.user = user;
		lwf = new LWFacade(this.user);
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}
	public LWDocument(String server, String user, String port)
	{
		this.server = server;
		this.user = user;
		this.port = port;
		lwf = new LWFacade(server,user,port);
		newContentItem = true;
	}
	public LWDocument(String server, String user, String port, String docName) throws Exception
	{
		this.server = server;
		this.user = user;
		this.port = port;
		lwf = new LWFacade(server,user,port);
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}
	/**
	 * Create a LWDocument based on a dID rather than dDocName
	 * @param dID the ID of the content item to represent
	 * @throws Exception in event of failed item access
	 */
	public LWDocument(int dID) throws Exception
	{
		newContentItem = false;
		lwf = new LWFacade();
		this.dID = Integer.toString(dID); 
		// getAttribute rejects an empty docName, so a placeholder is set first; the search then
		// runs on dID and the real dDocName replaces it.
		docName = "dummy"; 
		docName = getAttribute("dDocName");
	}
	/**
	 * Create a LWDocument based on the dID with DB access 
	 * @param dID the ID of the Document
	 * @param useDatabase flag for whether to use DB access for full capabilities
	 * @throws Exception
	 */
	public LWDocument(int dID, boolean useDatabase) throws Exception
	{
		newContentItem = false;
		this.useDatabase = useDatabase;
		lwf = new LWFacade();
		this.dID = Integer.toString(dID);
		docName = "dummy"; 
		docName = getAttribute("dDocName");
	}
	/**
	 * Invokes property access with DB access, provides full feature access to capabilities. 
	 */
	public void useDatabase()
	{
		useDatabase = true;
		// Forces the next read to reload through the DB services instead of the search index.
		stale = true;
	}
	public String getId() throws Exception
	{
		return getAttribute("dID");
	}
	

	public String getDocName() throws Exception
	{
		return getAttribute("dDocName");
	}
	public String getTitle() throws Exception
	{
		return getAttribute("dDocTitle");
	}
	//////////////////////Standard metadata setters
	public void setFolderId(String s)
	{
		setAttribute("xCollectionID", s);
	}
	public void setDocName(String s)
	{
		// Keeping docName in step means later loads search on the new name.
		docName = s;
		setAttribute("dDocName", s);
	}
	public void setDocType(String s)
	{
		setAttribute("dDocType", s);
	}
	public void setTitle(String s)
	{
		setAttribute("dDocTitle", s);
	}
	public void setAuthor(String s)
	{
		setAttribute("dDocAuthor", s);
	}
	
	public void setSecurityGroup(String s)
	{
		setAttribute("dSecurityGroup", s);
	}
	public void setAccount(String s)
	{
		setAttribute("dDocAccount", s);
	}
	public void setNativeFilename(String s)
	{
		setAttribute("dOriginalName", s);
	}
	public void setAttribute(String attribute, String value)
	{
		// Date-like values may be rewritten to RIDC encoding here. The name is appended even when
		// already present.
		attrs.put(attribute.toLowerCase() ,convertDatesToRIDCFormat(attribute, value));
		attrNames.add(attribute);
	}
	public void setAttributes(Hashtable attrs)
	{
		if ((attrs == null) || (attrs.size() <= 0))
		{
			return;
		}
		Enumeration e = attrs.keys();
		String attrName;
		String attrValue;
		
		while (e.hasMoreElements())
		{
			attrName = (String) e.nextElement();
			attrValue = (String) attrs.get(attrName);
			setAttribute(attrName, attrValue);
		}
	}
	public Hashtable getAttributes() throws Exception
	{
		if ((docName == null) || (0 == docName.length()))
			throw new ECSException("Document hasn't been instantiated");
		Hashtable result = new Hashtable();
		// Reloads only when stale; the result is keyed by the original-case names.
		loadDocumentAttributes();
		for (int i = 0; i < attrNames.size(); i++)
			result.put(attrNames.get(i), attrs.get(((String)attrNames.get(i)).toLowerCase()));
		return result;
	}
	
	public String getAttribute(String attribute) throws Exception
	{
		if ((docName == null) || (0 == docName.length()))
			throw new ECSException("Document hasn't been instantiated");
		loadDocumentAttributes();
		return (String)(attrs.get(attribute.toLowerCase()));
	}
	/**
	 * Runs a search to pull back meta data of document; the search must match exactly one item
	 * @throws Exception
	 */
	public void loadDocumentAttributes() throws Exception
	{
		if (stale)
		{
			LWResultSet lwrs = null;
			LWDataBinder lwdb = null;
			if (useDatabase)
			{
				Log.debug("Doing search against database");
				LWDataBinder binder = new LWDataBinder();
				binder.putLocal("IsJava", "1");
				// A known dID takes precedence over docName for the lookup.
				if ((dID != null) && (dID.length() != 0))
				{
					binder.putLocal("IdcService", "DOC_INFO_DB_DID");
					binder.putLocal("dID", dID);
				}
				else
				{
					binder.putLocal("IdcService", "DOC_INFO_DB_DDOCNAME");
					binder.putLocal("dDocName", docName);
				}
				lwdb = lwf.executeService(binder);
				lwrs = lwdb.getResultSet("rsDocInfoDB");
			}
			else
			{
				if ((dID != null) && (dID.length() != 0))
				{
					// The value is wrapped in backquotes inside the query text.
					lwdb = lwf.executeSearch2("dID <matches> `" + dID + "`");
				}
				else
				{
					lwdb = lwf.executeSearch2("dDocName <matches> `" + docName + "`");
				}
				lwrs = lwdb.getResultSet("SearchResults");
			}
			// Exactly one row is required. Only the not-found case raises ECSException, which is
			// what the synchronous checkin loop waits on; null and ambiguous results raise plain
			// Exception.
			if (null == lwrs)
				throw new Exception("Document search returned null result set");
			if (0 == lwrs.getNumRows())
				throw new ECSException("Document with dDocName " + docName + " not found");
			else if (lwrs.getNumRows() > 1)
				throw new Exception("Document query on dDocName " + docName + " ambiguous");
			// The server's blDateFormat replaces dateFormat, which later controls date conversion
			// and is echoed into update binders.
			String df = lwdb.getLocal("blDateFormat");
			if ((df != null) && (df.length() != 0))
			{
				// Initialise date format for locale
				dateFormat = df;
				Log.debug("Initialising date locale with format string: " + dateFormat);
				dateLocaleFormat = new IdcDateFormat();
				dateLocaleFormat.init(dateFormat);
			}
			else
				Log.warn("Date format string blDateFormat not found in binder");
			// Create metadata hash based on names
			attrNames.clear();

			// attrNames is rebuilt from the result's fields, so names added by setAttribute before
			// this load are dropped.
			for (int i=0;i<lwrs.getNumFields();i++)
			{
				attrNames.add(i, lwrs.getFieldName(i));
			}
			
			// Populate metadata hash from the result rows
			attrs.clear();
			for (lwrs.first(); lwrs.isRowPresent(); lwrs.next())
			{
				Vector v = lwrs.getRow();
				for (int i=0;i<v.size();i++)
				{
					// Column i maps to field name i; with the single-row rule this loop body runs
					// once.
					attrs.put(((String)(attrNames.get(i))).toLowerCase(), v.get(i));
				}
			}
			stale = false;
		}
	}
	public void removeAttribute(String attribute)
	{
		if ((attribute == null) || (attribute.length() <= 0))
		{
			return;
		}
		// Membership is case-sensitive on attrNames, and only the first occurrence of the name is
		// removed.
		if (!attrNames.contains(attribute))
			return;
		
		attrNames.remove(attribute);
		attrs.remove(attribute.toLowerCase());
	}
	/**
	 * Strips out part of a metadata set that match a regular expression
	 * @param pattern the regular expression to use
	 */
	public void removeAttributes(String pattern)
	{
		if ((pattern == null) || (pattern.length() <= 0))
		{
			return;
		}
		Vector v = new Vector();
		// String.matches needs the whole name to match the pattern; non-matching names are kept in
		// their original order.
		for (int i=0;i < attrNames.size();i++)
		{
			String temp = (String)attrNames.get(i);
			if (temp.matches(pattern))
				attrs.remove(temp.toLowerCase());
			else
				v.add(temp);
		}
		attrNames.clear();
		attrNames = v;
		return;
	}
	/**
	 * Returns a forkable stream of the document
	 * @return
	 * @throws Exception
	 */
	public ByteArrayOutputStream getContent() throws Exception
	{
		return getContent(null);
	}
	/**
	 * Get a buffered stream of the document
	 * @return the stream
	 * @throws Exception
	 */
	public BufferedInputStream getContentStream() throws Exception
	{
		return getContentStream(null);
	}
	public BufferedInputStream getContentStream(String rendition) throws Exception
	{
		if (docName.length() == 0)
			throw new Exception("Document hasn't been instantiated");
		// -1 means the dID is unknown to the facade.
		long id = -1;
		if ((null != dID) && (dID.length() > 0))
			id = Long.parseLong(dID);
		return lwf.getContentStream(docName, id, rendition);		
	}	
	public ByteArrayOutputStream getContent(String rendition) throws Exception
	{
		if (docName.length() == 0)
			throw new Exception("Document hasn't been instantiated");
		long id = -1;
		if ((null != dID) && (dID.length() > 0))
			id = Long.parseLong(dID);
		return lwf.getContent(docName, id, rendition);
	}
	/**
	 * Forkable stream to latest content in repository
	 * @return
	 * @throws Exception
	 */
	public ByteArrayOutputStream getLatestContent() throws Exception
	{
		return getLatestContent(null);
	}
	public ByteArrayOutputStream getLatestContent(String rendition) throws Exception
	{
		if (docName.length() == 0)
			throw new Exception("Document hasn't been instantiated");
		return lwf.getLatestContent(docName, rendition);
	}
	
	public void checkout() throws Exception
	{
		if (docName.length() == 0)
			throw new Exception("Document hasn't been instantiated");
		// Reading dID and dDocName loads metadata first if it is stale.
		lwf.checkOut(getAttribute("dID"), getAttribute("dDocName"));
		newContentItem = false;
		stale = true;
		// Reloads immediately so dID reflects the server after checkout.
		getAttribute("dID");
	}
	public String checkin(File file) throws Exception
	{
		return checkin(file, null, false);
	}
	public String checkin(File primaryFile, File altFile) throws Exception
	{
		return checkin(primaryFile, altFile, false);
	}
	public  String checkin(File primaryFile, File altFile, boolean runSynchronously) throws Exception
	{
		return checkin(primaryFile, altFile, runSynchronously, true);
	}
	public synchronized String checkin(File primaryFile, boolean runSynchronously) throws Exception
	{
		return checkin(primaryFile, null, runSynchronously, true);
	}
	public synchronized String checkin(File primaryFile, boolean runSynchronously, boolean touchReleaseDate) throws Exception
	{
		return checkin(primaryFile, null, runSynchronously, touchReleaseDate);
	}
	public synchronized String checkin(File primaryFile, File altFile, boolean runSynchronously, boolean touchReleaseDate) throws Exception
	{
		return checkin(primaryFile, altFile, runSynchronously, touchReleaseDate, true);
	}
	/**
	 * Revision checkin enabler. Allows full control over touching or not of the revision label. 
	 * @param primaryFile
	 * @param altFile
	 * @param runSynchronously
	 * @param touchReleaseDate
	 * @param touchRevisionLabel
	 * @return the ID or DocName (new items) depending on call
	 * @throws Exception
	 */
	public synchronized String checkin(File primaryFile, File altFile, boolean runSynchronously, 
			boolean touchReleaseDate, boolean touchRevisionLabel) throws Exception
	{
		String retVal = null;

		// Rendition fields are dropped so they are not sent in the checkin binder.
		removeAttribute("dRendition1");
		removeAttribute("dRendition2");
		String primaryFilePath = null;
		if (primaryFile != null)
			primaryFilePath = primaryFile.getAbsolutePath();
		String altFilePath = null;
		if (altFile != null)
			altFilePath = altFile.getAbsolutePath();

		if (newContentItem)
		{
			docName = lwf.checkIn(getLWBinder(), primaryFilePath, altFilePath);
			newContentItem = false;
			retVal = docName;
		}
		else
		{
			if (touchRevisionLabel)
			{
				// dRevLabel must be an integer string or NumberFormatException is thrown; for
				// example, "3" becomes "4".
				int i = Integer.parseInt(getAttribute("dRevLabel")) + 1;
				setAttribute("dRevLabel", Integer.toString(i));
			}
			if (touchReleaseDate)
			{
				String dateNow = null;
				// dateLocaleFormat exists only if a load returned blDateFormat.
				if (dateLocaleFormat == null)
				{
					Log.warn("blDateFormat not found, using default format of dd/MM/yyyy H:mm:ss");
					dateNow = defaultSDF.format(new Date()); 
				}
				else
				{
					dateNow = dateLocaleFormat.format(new Date());
				}
				Log.debug("Setting revision release date to : " + dateNow);
				// Goes through setAttribute, so it may be re-encoded to Zulu time when dateFormat
				// is not the default.
				setAttribute("dInDate", dateNow);
			}
			// The returned ID replaces dID, so the next load looks up the new revision.
			dID = lwf.checkIn(getLWBinder(), primaryFilePath, altFilePath);
			retVal = dID;
		}
		// Ensures the next read picks up server-assigned values rather than the local ones.
		stale = true;
		if (runSynchronously)
		{
			// The loop ends when the lookup succeeds, throws something other than ECSException, or
			// still throws ECSException after 12 retries, which is then rethrown.
			Thread.sleep(1000);
			boolean inWaitState = true;
			int waits = 0;
			while (inWaitState)
			{
				// Poll until the checked-in item can be looked up, waiting between attempts
				try
				{
					// Lower case works because attribute lookups are case-insensitive.
					getAttribute("did"); // On failure an exception will be thrown
					inWaitState = false;
				}
				catch (ECSException e)
				{
					Log.info("Wait state triggered on checkin: " + e.getMessage());
					waits++;
					if (waits > 12)
						throw e;
					Thread.sleep(5000);
				}
			}
			return retVal;
		}
		else
			return retVal; 
	}
	public void deleteRevision() throws Exception
	{
		// Nothing exists on the server yet for a new item.
		if (newContentItem)
			return;
		LWDataBinder binder = new LWDataBinder();
		binder.putLocal("IsJava", "1");
		binder.putLocal("IdcService", "DELETE_REV");
		binder.putLocal("dID", getAttribute("dID"));
		lwf.executeService(binder);
	}
	public void deleteAll() throws Exception
	{
		if (newContentItem)
			return;
		LWDataBinder binder = new LWDataBinder();
		binder.putLocal("IsJava", "1");
		binder.putLocal("IdcService", "DELETE_DOC");
		binder.putLocal("dID", getAttribute("dID"));
		lwf.executeService(binder);
	}
	public void reinitialise()
	{
		// Clears document state but keeps the connection and the last date format.
		newContentItem = true;
		stale = true;
		docName = "";
		dID = "";
		updatePending = false;
		attrNames.clear();	
		attrs.clear();
	}
	public void reinitialise(String docName) throws Exception
	{
		reinitialise();
		this.docName = docName;
		getAttribute(docName);
	}	
	public void reinitialiseConnection()
	{
		// The server, user and port fields are reused, so the constructors that left them at their
		// defaults reconnect to the defaults.
		lwf = null;
		lwf = new LWFacade(server,user,port);
	}
	
	public String dumpAttributes()
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			for (int i = 0; i < attrNames.size(); i++)
			{
				String value = (String)attrs.get(((String)attrNames.get(i)).toLowerCase());
				sb.append(attrNames.get(i) + "=" +  value + "\r\n");
			}
		}
		catch (Exception e) {}
		return sb.toString();
	}
	/**
	 * attr1=value1 attr2=value2 
	 * @return a neat string for logging
	 */
	public String logAttributes()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		try
		{
			for (int i = 0; i < attrNames.size(); i++)
			{
				String value = (String)attrs.get(((String)attrNames.get(i)).toLowerCase());
				sb.append(attrNames.get(i) + "=" +  value + " ");
			}
			sb.append("}");
		}
		catch (Exception e) {}
		return sb.toString();	
	}
	public void update() throws Exception
	{
		lwf.executeUpdate(getLWBinder(), useTransaction);
	}
	public void forceUpdate() throws Exception
	{
		lwf.executeForcedUpdate(getLWBinder());
	}
	/**
	 * Date format used for this document's date attributes
	 * @return
	 */
	public String getDateFormat() 
	{
		return this.dateFormat;
	}
	/**
	 * Lightweight DataBinder object for operations and updates
	 * @return
	 */
	private LWDataBinder getLWBinder()
	{
		LWDataBinder b = new LWDataBinder();
		for (int i=0; i < attrNames.size(); i++)
		{
			String value = (String)attrs.get(((String)attrNames.get(i)).toLowerCase());
			// Null values are omitted from the binder rather than sent empty.
			if (value != null)
				b.putLocal((String)attrNames.get(i), value);
		}
		// If a dateformat is set, add it to the binder attribute set. 
		// The RIDC update operation requires that the binder be configured with the correct date format
		if (!LWFacade.USE_IDC_SERVER_BEAN && (dateFormat != null))
		{
			b.putLocal("blDateFormat", dateFormat);
			Log.info("RIDC integration support - added blDateFormat to binder attribute list [" + dateFormat +"]");
		}
		return b;
	}
	/**
	 * Checks if document configured to enable atomic calls
	 * @return
	 */
	public boolean isUseTransaction() 
	{
		return useTransaction;
	}
	public void setUseTransaction(boolean useTransaction) 
	{
		this.useTransaction = useTransaction;
	}
	/**
	 * A method for setting a date attribute in a format compatible with the edit page, database formats etc.
	 * @param attribute standard Oracle UCM iContent field name
	 * @param date a Java Date instance
	 * @throws Exception in case of format failure
	 */
	public void setDateAttribute(String attribute, Date date) throws Exception
	{
		throw new Exception("Function not implemented yet");
	}
	/**
	 * Converts date attribute values into the RIDC date encoding (Zulu time).
	 * No conversion is done when operating in IDC server bean mode, or when the
	 * date format is the default one.
	 * 
	 * @param attribute
	 * @param value
	 * @return
	 */
	private String convertDatesToRIDCFormat(String attribute, String value)
	{
		// If idc server bean operating mode, then RIDC translation occurs on instantiated object
		if (LWFacade.USE_IDC_SERVER_BEAN)
			return value;
		// Bit brittle but need to prevent the case of date conversion for non date formats
		boolean aDateField = false;
		// The heuristic treats any attribute whose name contains "date" in any case, such as
		// dInDate, with a value longer than 4 characters as a date.
		if (null != value && value.length() > 4  && attribute.toLowerCase().indexOf("date") > -1)
		{
			// With the default format the value is always returned unchanged; the parse only logs
			// values it cannot read.
			if (dateFormat.equals(LWFacade.DEFAULT_DATE_FORMAT))
			{
				// Check format parses into date
				try 
				{
					defaultSDF.parse(value);
				} 
				catch (ParseException pe) 
				{
					System.out.println("Cannot parse " + value );
					new SimpleDateFormat("dd/MM/yyyy");
				}
				Log.debug("Date format set to " + dateFormat + " will not attempt to convert date formats");
			}
			else
			{
				try
				{
					// Parse incoming date, try default format parser, then locale specific one
					Date d = null;
					// The default pattern is tried first, then the server locale pattern. If the
					// locale parse also fails, the outer catch leaves the value unchanged.
					try 
					{
						// Try default format, skip exception if can
						d = defaultSDF.parse(value);
					}
					catch (ParseException pe) 
					{ 
						if (dateLocaleFormat != null)
						{
							SimpleDateFormat sdf2 = new SimpleDateFormat(dateLocaleFormat.toSimplePattern());
							d = sdf2.parse(value);
						}
					} 
					// Encode incoming date into Zulu Time
					String value2 = DataObjectEncodingUtils.encodeDate(d);
					Log.info("Updated date " + attribute + " from '" + value + "' to '" + value2 + "' (GMT, Zulu Time)");
					value = value2;
				}
				catch (ParseException e)
				{
					Log.debug("Failed to transform field '" + attribute + "' with value '" + value + "' with pattern " + defaultSDF.toPattern());
				}
			}
		}
		return value;
	}

}
