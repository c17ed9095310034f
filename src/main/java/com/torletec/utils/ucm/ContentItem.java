/*
 * Represents one UCM content item as a local metadata map that is filled lazily from the server
 * and pushed back by checkin or update. Reads go through loadDocumentAttributes, which runs while
 * the stale flag is set. It looks the item up by search or by a database service, keyed on dID
 * when one is held and otherwise on docName, and replaces the whole map with the single matching
 * row. Setters only edit the map; getBinder copies it into a fresh request for checkin and update.
 * Checkin, checkout, useDatabase and reinitialise set stale so the next read reloads, and all
 * server traffic goes through the held Facade.
 */
package com.torletec.utils.ucm;

import com.torletec.utils.ECSException;
import com.torletec.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectImpl;

public class ContentItem {

	// -----------------------------
	// VARIABLE DECLARATIONS
	// -----------------------------
	String server = Facade.DEFAULT_SERVER;
	/**
	 * Connection settings are kept so reinitialiseConnection can rebuild the Facade from them.
	 */
	String user = Facade.DEFAULT_USER;
	String port = Facade.DEFAULT_PORT;

	boolean useDatabase = false;
	boolean touchRevisionReleaseDate = true;
	/**
	 * True until the item exists on the server; it decides whether checkin creates a new item or a
	 * revision, and it makes both delete methods return without a call.
	 */
	boolean newContentItem = true;
	Facade lwf;
	DataObject metadata = new DataObjectImpl();
	/**
	 * When true, the next attribute read reloads metadata from the server and drops any values set
	 * locally since the last load.
	 */
	boolean stale = true;
	String docName = "";
	/**
	 * Kept as a string; when it is empty, lookups key on docName and content calls pass -1.
	 */
	String dID = "";
	boolean updatePending = false;
	
	/**
	 * If false, updates use UPDATE_DOCINFO_NOTRANS instead of UPDATE_DOCINFO.
	 */
	boolean useTransaction = true; 

	// -----------------------------
	// CONSTRUCTORS
	// -----------------------------

	/**
	 * Constructor
	 */
	public ContentItem() {
		lwf = new Facade();
	}

	/**
	 * Constructor - with Facade reference
	 * 
	 * @param f
	 *            a facade
	 */
	public ContentItem(Facade f) {
		lwf = f;
	}

	/**
	 * Constructor - with name of document to work with
	 * 
	 * @param docName
	 *            docName of document
	 * @throws Exception
	 *             when document not found etc
	 */
	public ContentItem(String docName) throws Exception {
		lwf = new Facade();
		this.docName = docName;
		newContentItem = false;
		// Reads once to load metadata now, so a missing or ambiguous document fails the
		// constructor; the returned value is discarded.
		getAttribute(docName);
	}

	public ContentItem(Facade f, String docName) throws Exception {
		lwf = f;
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}

	public ContentItem(String docName, boolean useDatabase) throws Exception {
		if (useDatabase) {
			useDatabase();
		}
		// user still holds the default here, because this constructor never assigns it.
		lwf = new Facade(user);
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}

	public ContentItem(String docName, String user, boolean useDatabase)
			throws Exception {
		if (useDatabase) {
			useDatabase();
		}
		this.user = user;
		lwf = new Facade(this.user);
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}

	/**
	 * No lookup happens here; the item stays new until checkin.
	 */
	public ContentItem(String serverName, String userName, String serverPort) {
		server = serverName;
		user = userName;
		port = serverPort;
		lwf = new Facade(server, user, port);
		newContentItem = true;
	}

	public ContentItem(String serverName, String userName, String serverPort, String doc)
			throws Exception {
		server = serverName;
		user = userName;
		port = serverPort;
		lwf = new Facade(server, user, port);
		this.docName = doc;
		newContentItem = false;
		getAttribute(doc);
	}

	public ContentItem(Facade f, String docName, boolean useDatabase)
			throws Exception {
		if (useDatabase) {
			useDatabase();
		}
		lwf = f;
		this.docName = docName;
		newContentItem = false;
		getAttribute(docName);
	}

	public ContentItem(int dID) throws Exception {
		newContentItem = false;
		lwf = new Facade();

		this.dID = Integer.toString(dID);

		// Bit dumb but we need the docName
		this.docName = "dummy";
		// dID is non-empty, so loadDocumentAttributes keys on it rather than on docName, and the
		// server's dDocName then replaces docName.
		docName = getAttribute("dDocName");

	}

	public ContentItem(int dID, boolean useDatabase) throws Exception {
		newContentItem = false;
		// This sets only the flag, unlike the other useDatabase constructors; stale is already
		// true from its initialiser.
		this.useDatabase = useDatabase;
		lwf = new Facade();

		this.dID = Integer.toString(dID);

		// Bit dumb but we need the docName
		this.docName = "dummy";
		docName = getAttribute("dDocName");
	}

	
	// -----------------------------
	// ACCESSOR METHODS
	// -----------------------------
	
	/**
	 * Makes subsequent lookups query the UCM database directly
	 */
	public void useDatabase() {
		useDatabase = true;
		stale = true;
	}

	public String getId() throws Exception {
		return getAttribute("dID");
	}

	public String getDocName() throws Exception {
		return getAttribute("dDocName");
	}

	public String getTitle() throws Exception {
		return getAttribute("dDocTitle");
	}

	/**
	 * Unlike getTitle, these read the current map without loading, so they return null before the
	 * first load or after reinitialise.
	 */
	public String getAuthor() {
		return metadata.get("dDocAuthor");
	}

	public String getSecurityGroup() {
		return metadata.get("dSecurityGroup");
	}

	public String getAccount() {
		return metadata.get("dDocAccount");
	}

	public Date getReleaseDate() {
		return metadata.getDate("dInDate");
	}

	public Date getExpiryDate() {
		return metadata.getDate("dOutDate");
	}

	public void setFolderId(String s) {
		setAttribute("xCollectionID", s);
	}

	public void setDocName(String s) {
		// Also changes the lookup key, so a later reload searches for the new name.
		this.docName = s;
		setAttribute("dDocName", s);
	}

	public void setDocType(String s) {
		setAttribute("dDocType", s);
	}

	public void setTitle(String s) {
		setAttribute("dDocTitle", s);
	}

	public void setAuthor(String s) {
		setAttribute("dDocAuthor", s);
	}

	public void setSecurityGroup(String s) {
		setAttribute("dSecurityGroup", s);
	}

	public void setAccount(String s) {
		setAttribute("dDocAccount", s);
	}

	public void setReleaseDate(Date d) {
		setAttribute("dInDate", d);
	}

	public void setExpiryDate(Date d) {
		setAttribute("dOutDate", d);
	}

	public void setNativeFilename(String s) {
		setAttribute("dOriginalName", s);
	}

	// -----------------------------
	// GENERAL PUBLIC METHODS
	// -----------------------------

	/**
	 * setAttribute - sets an attribute associated with the content item
	 * 
	 * @param attribute
	 *            attribute name
	 * @param value
	 *            attribute value
	 */
	public void setAttribute(String attribute, Object value) {

		// Null values are ignored, so a null cannot clear an attribute and removeAttribute must be
		// used instead; other types fall back to toString, so Integer 5 is stored as "5".
		if (value != null) {
			if (value instanceof String) {
				metadata.put(attribute, (String) value);
			} else if (value instanceof Date) {
				metadata.setDate(attribute, (Date) value);
			} else if (value instanceof Boolean) {
				metadata.setBoolean(attribute, (Boolean) value);
			} else {
				Log.debug("Unexpected object type of "
						+ value.getClass().getName()
						+ " attempting toString() call");
				metadata.put(attribute, value.toString());
			}
		}
	}

	public void setDateAttribute(String attribute, Date date) {
		setAttribute(attribute, date);
	}

	public void setAttributes(Hashtable<String, Object> attrs) {
		
		if (attrs == null || attrs.size() <= 0) {
			return;
		}
		
		Enumeration<String> e = attrs.keys();
		while (e.hasMoreElements()) {
			String attrName = e.nextElement();
			Object attrValue = attrs.get(attrName);
			setAttribute(attrName, attrValue);
		}
	}

	/**
	 * getAttribute - returns specified attribute
	 * 
	 * @param attribute
	 *            attribute name
	 * @return value if attribute exists null otherwise
	 */
	public String getAttribute(String attribute) throws Exception {

		// Reading can contact the server while stale and replace the map, and values set locally
		// but not yet sent are lost at that point.
		loadDocumentAttributes();
		return metadata.get(attribute);

	}

	/**
	 * getDateAttribute - returns specified attribute as a Date
	 * 
	 * @param attribute
	 *            attribute name
	 * @return value if attribute is a Date else returns null
	 */
	public Date getDateAttribute(String attribute) throws Exception {
		loadDocumentAttributes();
		return metadata.getDate(attribute);
	}

	public Hashtable<String, String> getAttributes() throws Exception {
		Hashtable<String, String> result = new Hashtable<String, String>();

		loadDocumentAttributes();
		// Returns a separate table, so edits to it do not reach metadata.
		result.putAll(metadata);

		return result;
	}

	private void loadDocumentAttributes() throws Exception {
		if (stale) {
			DataResultSet drs = null;
			Binder db = null;

			if (useDatabase) {
				Log.debug("Doing search against database");

				Binder binder = lwf.createBinder();
				binder.putLocal("IsJava", "1");
				// dID takes precedence whenever both keys are set.
				if ((dID != null) && (dID.length() != 0)) {
					binder.putLocal("IdcService", "DOC_INFO_DB_DID");
					binder.putLocal("dID", this.dID);
				} else if ((docName != null) && (docName.length() > 0)) {
					binder.putLocal("IdcService", "DOC_INFO_DB_DDOCNAME");
					binder.putLocal("dDocName", docName);
				} else {
					throw new ECSException(
							"Document hasn't been instantiated");
				}
				db = lwf.executeService(binder);

				drs = db.getResultSet("rsDocInfoDB");
			} else {
				if ((dID != null) && (dID.length() != 0)) {
					// The key goes inside backquotes, e.g. dID 42 gives the query dID <matches>
					// `42`.
					db = lwf.executeSearch2("dID <matches> `" + dID + "`");
				} else {
					db = lwf.executeSearch2("dDocName <matches> `" + docName
							+ "`");
				}

				drs = db.getResultSet("SearchResults");
			}

			// Process the results of the query
			if (drs == null) {
				throw new Exception("ContentItem search returned null result set");
			} else if (drs.getRows().size() == 0) {
				// Zero rows throws ECSException, the type that checkin's sync loop treats as not
				// yet available; a null set or several rows throw a plain Exception, which that
				// loop does not catch.
				throw new ECSException(
						"ContentItem with dDocName "
								+ docName + " not found");
			} else if (drs.getRows().size() > 1) {
				throw new Exception(
						"ContentItem query on dDocName "
								+ docName + " ambiguous");
			}

			// There should only be one DataObject in this set
			DataObject document = drs.getRows().iterator().next();
			// The row object itself becomes metadata, so later setters edit the loaded object
			// directly.
			this.metadata = document;

			stale = false;
		}
	}

	public void removeAttribute(String attribute) {
		if ((attribute != null) && (attribute.length() > 0)) {
			this.metadata.remove(attribute);
		}
	}

	public ByteArrayOutputStream getContent() throws Exception {
		return getContent(null);

	}

	public BufferedInputStream getContentStream() throws Exception {
		return getContentStream(null);
	}

	public BufferedInputStream getContentStream(String rendition)
			throws Exception {
		// -1 is passed when no dID is held, and docName must be non-empty even when a dID is
		// known.
		long id = -1;

		if (this.docName.length() == 0) {
			throw new Exception("Document hasn't been instantiated");
		}
		if (this.dID != null && dID.length() > 0) {
			// Throws NumberFormatException if dID is not numeric.
			id = Long.parseLong(dID);
		}

		return this.lwf.getContentStream(this.docName, id, rendition);
	}

	public ByteArrayOutputStream getContent(String rendition) throws Exception {

		long id = -1;

		if (this.docName.length() == 0) {
			throw new Exception("Document hasn't been instantiated");
		}
		if (this.dID != null && dID.length() > 0) {
			id = Long.parseLong(dID);
		}

		return this.lwf.getContent(this.docName, id, rendition);
	}

	public ByteArrayOutputStream getLatestContent() throws Exception {
		return getLatestContent(null);
	}

	public ByteArrayOutputStream getLatestContent(String rendition) throws Exception {

		if (this.docName.length() == 0) {
			throw new Exception("Document hasn't been instantiated");
		}
		// Passes only docName and never the held dID.
		return this.lwf.getLatestContent(this.docName, rendition);
		
	}
	
	public void checkout() throws Exception {
		if (this.docName.length() == 0) {
			throw new Exception("Document hasn't been instantiated");
		}

		// Each getAttribute may reload first, so the values sent come from the server row.
		this.lwf.checkOut(getAttribute("dID"), getAttribute("dDocName"));

		newContentItem = false;
		// Marks the item stale and reads once, so metadata reflects the checked-out state before
		// returning.
		stale = true;
		getAttribute("dID");
	}
	
	/**
	 * The most basic call to add a check and store content into UCM.
	 * 
	 * @param file
	 *            primary file object
	 * @return dDocName for a new content item, dID for a new revision
	 * @throws Exception
	 *             on failure
	 */
	public String checkin(File file) throws Exception {
		return checkin(file, null, false);
	}

	public String checkin(File primaryFileobj, File altFileobj) throws Exception {
		return checkin(primaryFileobj, altFileobj, false);
	}
	
	public String checkin(File primaryFileobj, File altFileobj,
			boolean sync) throws Exception {
		return checkin(primaryFileobj, altFileobj, sync, true);
	}

	public synchronized String checkin(File primaryFileobj, boolean sync) throws Exception {
		return checkin(primaryFileobj, null, sync, true);
	}

	public synchronized String checkin(	File primaryFileobj,boolean sync, boolean touchRevisionReleaseDate) 
			throws Exception {
		return checkin(primaryFileobj, null, sync, touchRevisionReleaseDate);
	}

	public synchronized String checkin(	File primaryFileobj, File altFileobj, 
			boolean sync, boolean touchRevisionReleaseDate)
			throws Exception {
		return checkin(primaryFileobj, altFileobj, sync, touchRevisionReleaseDate, true);
	}
	

	/**
	 * All checkin overloads end here, with defaults of no alternate file, no sync, and both touch
	 * flags true.
	 */
	public synchronized String checkin(File primaryFileobj, File altFileobj, 
			boolean sync, boolean touchRevisionReleaseDate, boolean touchRevisionLabel) 
			throws Exception {
		
		String retVal = null;
		// Renditions from a loaded row are dropped so they are not sent back in the request.
		removeAttribute("dRendition1");
		removeAttribute("dRendition2");
		String primaryFilePath = null;
		if (primaryFileobj != null) {
			primaryFilePath = primaryFileobj.getAbsolutePath();
		}

		String altFilePath = null;
		if (altFileobj != null) {
			altFilePath = altFileobj.getAbsolutePath();
		}

		// This is a new content item so a create new checkin is better
		if (newContentItem) {
			// The facade's return becomes the new docName and the return value.
			docName = lwf.checkIn(getBinder(), primaryFilePath, altFilePath);
			newContentItem = false;
			retVal = docName;
		} else {
			
			if (touchRevisionLabel) {
				// Throws NumberFormatException if the label is not an integer; for example, label
				// 3 is sent as 4.
				int i = Integer.parseInt(getAttribute("dRevLabel"));
				i++;
				setAttribute("dRevLabel", Integer.toString(i));
			}
			
			// This is update rather than a create new
			if (touchRevisionReleaseDate) {
				Date d = new Date();
				Log.debug("Setting revision release date to : "
						+ d.toString());
				setReleaseDate(d);
			}
			// The binder is built after the label and date edits so that both are sent, and the
			// returned dID makes later lookups key on the new revision.
			dID = lwf.checkIn(getBinder(), primaryFilePath, altFilePath);
			retVal = dID;
		}

		// Forces the next read to fetch the checked-in item from the server, replacing local
		// edits.
		stale = true;
		// Waits 1s, then retries the lookup every 5s while it throws ECSException, at most 12
		// times, then rethrows it; other exceptions propagate.
		if (sync) {
			// short delay before polling for the checked-in item
			Thread.sleep(1000);

			boolean inWaitState = true;
			int waits = 0;
			while (inWaitState) {
				try {
					// throws ECSException while the item can't be found yet
					getAttribute("did");
					inWaitState = false;
				} catch (ECSException cie) {
					Log.info("Wait state triggered on checkin: "
							+ cie.getMessage());
					waits++;
					// The 13th failure rethrows after 1 second plus twelve 5-second sleeps, about
					// 61 seconds in total.
					if (waits > 12) {
						throw cie;
					}
					Thread.sleep(5000);
				}
			}
		}
		return retVal;
	}

	public void deleteRevision() throws Exception {

		if (newContentItem) {
			return;
		}

		// DOC_INFO - gets the metadata. Presuming it's correct we can use the
		// DID reference to delete the document
		Binder binder = lwf.createBinder();
		// Add the standard custom variables
		binder.putLocal("IsJava", "1");

		// Delete
		binder.putLocal("IdcService", "DELETE_REV");
		// getAttribute may reload first when stale, so the dID sent is the server's current one.
		binder.putLocal("dID", getAttribute("dID"));
		binder = lwf.executeService(binder);

	}

	public void deleteAll() throws Exception {

		if (newContentItem) {
			return;
		}

		// DOC_INFO - gets the metadata. Presuming it's correct we can use the
		// DID reference to delete the document
		Binder binder = lwf.createBinder();
		// Add the standard custom variables
		binder.putLocal("IsJava", "1");

		// Delete
		binder.putLocal("IdcService", "DELETE_DOC");
		binder.putLocal("dID", getAttribute("dID"));
		binder = lwf.executeService(binder);

	}

	public void reinitialise() {

		// Returns the object to the new-item state, keeping the Facade, the connection fields and
		// the useDatabase and useTransaction settings.
		this.newContentItem = true;
		this.stale = true;
		this.docName = "";
		this.dID = "";
		this.updatePending = false;
		this.metadata.clear();
	}

	public void reinitialise(String docName) throws Exception {
		reinitialise();
		this.docName = docName;
		// Loads now, keyed on the new docName because dID was cleared.
		getAttribute(docName);
	}

	public void reinitialiseConnection() {
		this.lwf = null;
		// Built from the server, user and port fields, so a Facade passed to a constructor is
		// replaced by one built from those fields.
		this.lwf = new Facade(server, user, port);
	}

	public String dumpAttributes() {
		StringBuffer sb = new StringBuffer();
		try {
			// Reads the map without loading, and on any exception returns the text built so far.
			Iterator<String> e = metadata.keySet().iterator();
			while (e.hasNext()) {
				String name = e.next();
				sb.append(name + "=" + metadata.get(name) + "\r\n");
			}
		} catch (Exception e) {
		} // nothing
		return sb.toString();
	}

	public String logAttributes() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		// Produces one line such as {a=1 b=2 }, and on an exception the text built so far is
		// returned without the closing brace.
		try {
			Iterator<String> e = metadata.keySet().iterator();
			while (e.hasNext()) {
				String name = e.next();
				sb.append(name + "=" + metadata.get(name) + " ");
			}
			sb.append("}");
		} catch (Exception e) {
		} // nothing
		return sb.toString();
	}

	public void update() throws Exception {
		try {
			Log.debug("Executing update, useTransaction="
					+ useTransaction);
			// Sends the current map without loading first, so after reinitialise or while stale it
			// sends whatever the map holds.
			Binder binder = getBinder();

			if (useTransaction) {
				binder.putLocal("IdcService", "UPDATE_DOCINFO");
			} else {
				binder.putLocal("IdcService", "UPDATE_DOCINFO_NOTRANS");
			}
			binder = this.lwf.executeService(binder);
		} catch (Exception e) {
			// The error is logged and then rethrown unchanged to the caller.
			Log.error("Failed to update contentItem with error "
					+ e.getMessage(), e);
			throw e;
		}
	}

	private Binder getBinder() {
		Binder b = this.lwf.createBinder();
		// Null values are skipped and locale info is added last; checkin and update both build
		// their requests here.
		Iterator<String> e = metadata.keySet().iterator();
		while (e.hasNext()) {
			String key = e.next();
			String value = metadata.get(key);
			if (value != null) {
				b.putLocal(key, value);
			}
		}
		b.addLocaleInfo();
		return b;
	}

	public boolean isUseTransaction() {
		return useTransaction;
	}

	public void setUseTransaction(boolean useTransaction) {
		this.useTransaction = useTransaction;
	}

}
