package com.torletec.utils.stellent;

import com.torletec.utils.FileUtils;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;

import intradoc.common.ServiceException;
import intradoc.server.Service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Acts both as the service handler (generateDocument) and as a generator constructed with a
 * template id. The handler builds a separate instance for the actual work.
 */
public class DocGenerator extends Service {
	
	String serverHost = null;
	
	/**
	 * Service call for dynamic document generation
	 * @throws ServiceException 
	 * @throws Exception 
	 */
	public void generateDocument() throws ServiceException, Exception
	{
		
		try
		{
	
			Properties b = m_binder.getLocalData();
			
			String templateId = b.getProperty("templateId");
			Log.debug("Calling generateDocument on template " + templateId);
			
			// An empty templateId is rejected later by the constructor. The three mandatory fields
			// are checked for presence only, so an empty value passes.
			if(templateId == null)
				throw new ServiceException("templateId must be passed");
			
			if(!b.containsKey("dDocTitle"))
				throw new ServiceException("dDocTitle must be passed");
			
			if(!b.containsKey("dDocType"))
				throw new ServiceException("dDocType must be passed");
			
			if(!b.containsKey("dSecurityGroup"))
				throw new ServiceException("dSecurityGroup must be passed");
			
			Hashtable metaValues = new Hashtable();
			
			if(b.containsKey("metadataFields"))
			{
				String metadataFields = b.getProperty("metadataFields");
				// Entries are not trimmed, so "a, b" looks up the field " b".
				String[] fields = metadataFields.split(",");
				for(int i=0; i<fields.length; i++)
				{
					// A listed field that was not passed is set to "", which blanks it on the new
					// document.
					if(b.containsKey(fields[i])) // set field value, set to blank if none set
						metaValues.put(fields[i], (String) b.get(fields[i]));
					else
						metaValues.put(fields[i], "");
				}
				
				Log.debug("metadataFields mappings: " + metaValues.toString());
			
			}
			else
				Log.warn("metadataFields not passed, other than mandatory fields no custom metadata fields will be set on generated document");
			
			Hashtable contentValues = new Hashtable();
			
			if(b.containsKey("metadataInContent"))
			{
				String metadataInContent = b.getProperty("metadataInContent");
				String[] fields = metadataInContent.split(",");
				for(int i=0; i<fields.length; i++)
				{
					if(b.containsKey(fields[i])) // set field value, set to blank if none set
						contentValues.put(fields[i], b.get(fields[i]));
					else
						contentValues.put(fields[i], "");
				}
				
				Log.debug("metadataInContent mappings: " + contentValues.toString());
			
			}
			else
				Log.warn("metadataInContent not passed, no tags in content will be set");
			
			DocGenerator dg = new DocGenerator(templateId);
			
			// Set generating user
			dg.setGenerateUser(m_userData != null ? m_userData.m_name : null);
			
			// Check parameters and set extra values
			if(b.containsKey("generateFileNameFromTitle") && b.getProperty("generateFileNameFromTitle") != null && b.getProperty("generateFileNameFromTitle").equalsIgnoreCase("y"))
				dg.generateFileNameFromTitle();
			
			// The mandatory fields are put after the metadataFields loop, so they override any
			// same-named entries listed there.
			metaValues.put("dDocTitle", b.getProperty("dDocTitle"));
			metaValues.put("dDocType", b.getProperty("dDocType"));
			metaValues.put("dSecurityGroup", b.getProperty("dSecurityGroup"));
			
			dg.setMetadataValues(metaValues);
			dg.setContentValues(contentValues);
			
			Vector returns = dg.create();
			
			// Index 0 is the checkin result and index 1 the extension; these positions depend on
			// the order of adds in create().
			String docName = (String) returns.get(0);
			m_binder.putLocal("newDocumentId", docName);
			m_binder.putLocal("newDocumentExtension", (String) returns.get(1));
			
			Log.debug("generateDocument completed with new document " + docName);
			
		}
		catch(Exception e)
		{
			Log.error("generateDocument failed with error " + e.getMessage(), e);
			throw e;
		}
		
	}
	
	
	LWFacade facade = null;
	String templateId = null;
	LWDocument template = null;
	
	String user = null;
	
	Hashtable metadataValues 	= new Hashtable();
	Hashtable contentValues 	= new Hashtable();
	
	boolean generateFileName = false;
	boolean useSystemAccountToGetTemplate = false;
	
	/** The content server creates the service handler with this. */
	public DocGenerator()
	{
	}
	
	/**
	 * Null or empty ids are rejected here, so templateId is never blank afterwards.
	 */
	public DocGenerator(String templateContentId) throws Exception
	{
		if(templateContentId == null || templateContentId.length() == 0)
			throw new Exception("Passed template dDocName is invalid");
		else
			this.templateId = templateContentId;
		
	}
	
	
	/**
	 * Gets a value of a field on the source template document
	 */
	public String getTemplateFieldValue(String field) throws Exception
	{
		getTemplate();
		return template.getAttribute(field);
	}
	
	
	/**
	 * Sets the user to generate the doc
	 * @param userName
	 */
	public void setGenerateUser(String userName)
	{
		this.user = userName;
	}
	
	
	/**
	 * Once called, the system account is used to get the template
	 */
	public void setUseSystemAccountToGetTemplate()
	{
		this.useSystemAccountToGetTemplate = true;
	}


	/**
	 * If set will use the alternative host name, if not set will use local
	 * e.g. localhost
	 * @param server
	 */
	public void setServerHost(String server)
	{
		this.serverHost = server;
	}
	
	
	/**
	 * Sets the values for dDocTitle, dDocType, dSecurityGroup + any other passed-in fields to set for the new document. If a dDocName is passed a check is made to see
	 * if a document exists with that dDocName, if it does then this doc is checked out (and eventually uprevised) rather than a clean document created
	 */
	public void setMetadataValues(Hashtable h) throws Exception
	{
		if(!h.containsKey("dDocTitle"))
			throw new Exception("Passed metadata value list must include a value for field dDocTitle");
		
		if(!h.containsKey("dDocType"))
			throw new Exception("Passed metadata value list must include a value for field dDocType");
		
		if(!h.containsKey("dSecurityGroup"))
			throw new Exception("Passed metadata value list must include a value for field dSecurityGroup");
		
		this.metadataValues = h;
	}
	
	
	public void setContentValues(Hashtable h)
	{
		this.contentValues = h;
	}
	
	
	public void generateFileNameFromTitle()
	{
		generateFileName = true;
	}

	
	public Vector create() throws Exception
	{
		
		// metadataValues starts as an empty Hashtable, so calling create() without
		// setMetadataValues fails here.
		if(metadataValues == null || metadataValues.size() == 0)
			throw new Exception("No valid metadata values set, cannot create new document");
			
		Vector returns = new Vector();
		
		// Must run before the dDocName lookup, because it creates the facade that the LWDocument
		// calls below use.
		getTemplate();
		
		LWDocument newDoc = null;
		
		// Get existing doc or create a new one
		if(metadataValues.containsKey("dDocName"))
		{
			
			String dDocName = (String) metadataValues.get("dDocName");
			
			Log.debug("New document metavalues includes dDocName '" + dDocName  + "', if a content item with this reference already exists " +
					"the existing document will be uprevisioned");
			
			boolean docExists = false;
			try 
			{
				// Any failure here, not only a missing item, is treated as "does not exist", and a
				// new document is created instead.
				newDoc = new LWDocument(facade, dDocName, true);
				docExists = true;
			} 
			catch (Exception e) 
			{
				// Document does not exist yet
			}
		
			if (docExists) 
			{
				try
				{
					// A failed checkout aborts creation. The new exception keeps the message but
					// not the cause.
					newDoc.checkout();
				}
				catch (Exception e)
				{
					throw new Exception("Unable to lock document '" + dDocName + "' [" + e.getMessage() + "]");
				}
			} 
			else 
			{
				newDoc = new LWDocument(facade);
			}
			
		} 
		else 
		{
			newDoc = new LWDocument(facade);
		}
		
		
		// Get extension 
		String extension = template.getAttribute("dExtension");
		
		String fileName = null;
		if (!generateFileName)
			fileName = template.getAttribute("dOriginalName");
		else
		{		
			fileName = FileUtils.makeFileNameSafe((String) metadataValues.get("dDocTitle")).trim();
			// For example, extension "docx" gives extLen 5, so the title is cut to 250 characters
			// and the full name is at most 255.
			int extLen = ".".length() + extension.length();
			// Keep the full file name, extension included, within 255 characters
			if(fileName.length() > 255 - extLen)
				fileName = fileName.substring(0, 255 - extLen);
			fileName = fileName + "." + extension;
		}

		// This is set before setAttributes, so a dOriginalName inside metadataValues replaces it.
		newDoc.setAttribute("dOriginalName", fileName);

		newDoc.setAttributes(metadataValues);
		
		ByteArrayOutputStream updatedBaos = new ByteArrayOutputStream();
		// The template content is copied with the contentValues entries inserted; the template
		// itself is not changed.
		updatedBaos.write(StringUtils.insertStringsInOutputStream(template.getContent(), contentValues));

		String filePath = FileUtils.readBytesToFile(updatedBaos, extension);
		
		returns.add(newDoc.checkin(new File(filePath)));
		
		// Delete temp file
		File tempFile = new File(filePath);
		// The temporary file is deleted only after checkin has read it.
		tempFile.delete();
		
		newDoc.useDatabase();
		
		returns.add(extension);
		returns.add(newDoc.getId());
		returns.add(fileName);
		returns.add(newDoc.getTitle());
		
		return returns;
	
	}

	
	private void getTemplate() throws Exception
	{
		// The facade is created once per instance. Setting user or serverHost after the first call
		// has no effect on it.
		if(facade == null)
		{
			if(user != null && user.length() > 0)
			{				
				if(serverHost != null)
					facade = new LWFacade(this.serverHost, this.user);
				else
					facade = new LWFacade(this.user);
			}
			else
			{
				if(serverHost != null)
					facade = new LWFacade(this.serverHost, LWFacade.DEFAULT_USER);
				else
					facade = new LWFacade();
			}
		}
		
		if(template == null)
		{
			// With the system-account option the template is read without the facade, so the
			// generating user's facade is not used for this read.
			if(this.useSystemAccountToGetTemplate)
				template = new LWDocument(this.templateId);
			else
				template = new LWDocument(facade, this.templateId);
		}
		
	}
	
	
	
}
