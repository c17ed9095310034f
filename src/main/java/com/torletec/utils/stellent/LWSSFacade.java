/*
 * Wraps site-structure services of the content server on top of LWFacade, building an LWDataBinder
 * for each request, sending it through executeService and passing the response to binderHasErrors.
 * getSiteMap parses the XML the server returns for a site, while getSiteFile fetches the stored
 * project file for the site and parses its bytes. getSiteStructure walks that project DOM into a
 * flat table keyed by section path. addNode and setNodeProperty change one section each. Every
 * public method logs any exception and rethrows it unchanged.
 */
package com.torletec.utils.stellent;

import com.torletec.utils.Log;
import com.torletec.utils.XMLUtils;

import idcbean.data.LWDataBinder;
import idcbean.data.LWResultSet;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LWSSFacade extends LWFacade 
{
	public LWSSFacade()
	{
		super(DEFAULT_SERVER, DEFAULT_USER, DEFAULT_PORT);
	}
	public LWSSFacade(String serverName, String userName)
	{
		super(serverName, userName, DEFAULT_PORT);
	}
	public LWSSFacade(String serverName, String userName, String port)
	{
		super(serverName, userName, port);
	}
	
	/**
	 * Retrieved the DOM for a given site
	 * @param siteId the name of the site
	 * @return xml document in the form of a DOM Document object
	 * @throws any exceptions
	 * 
	 */
	 public Document getSiteMap(String siteId) throws Exception
	 {
		Document output = null;
		
		try
		{
			 LWDataBinder binder = new LWDataBinder();
			 binder.putLocal("siteId", siteId);
			 binder.putLocal("ClientEncoding","UTF8");
			 binder.putLocal("IdcClientFilterUIMessages", "1");
			 binder.putLocal("includeProperties", "1");
			 binder.putLocal("IdcService", "SS_GET_SITE_AS_XML_EX2");
			 // The request binder is replaced by the response binder, so the later
			 // getLocal("siteXml") reads the server's reply rather than the request values.
			 binder =  executeService(binder);
			 binderHasErrors(binder);
			 
			 String siteMap = binder.getLocal("siteXml");
			 
			 output = XMLUtils.createDocumentFromString(siteMap);
		}
		catch(Exception e)
		{
			Log.error(e.getMessage(), e);
			throw e;
		}
	 	return output;
	 }
	 
	 
	 /**
	  * Retrieved the DOM for a site's underlying file source
	  * @param siteId the name of the site
	  * @return xml document in the form of a DOM Document object
	  * @throws any exceptions
	  */
	 public Document getSiteFile(String siteId) throws Exception
	 {
		Document output = null;
		
		try
		{
			// The project file is looked up by a dDocName built from "SS_PROJECT_" plus siteId, so
			// siteId "abc" searches for SS_PROJECT_abc.
			LWResultSet rset = super.executeSearch("dDocName = SS_PROJECT_" + siteId);
			
			String siteMap = null;
			// The content is only fetched when the search returns exactly one row; with zero or
			// several rows siteMap stays null.
			if (rset.getNumRows() == 1)
			{
				// The raw bytes are decoded as UTF8 before parsing.
				siteMap = new String(super.getContent("SS_PROJECT_" + siteId).toByteArray(), "UTF8");
			}
			
			output = XMLUtils.createDocumentFromString(siteMap);
		}
		catch(Exception e)
		{
			Log.error(e.getMessage(), e);
			throw e;
		}

	 	return output;
	 }
	 
	 public  Hashtable getSiteStructure(String siteId) throws Exception
	 {
		 Document doc = getSiteFile(siteId);
		 Hashtable site = new Hashtable();
		 
		 NodeList nl = doc.getChildNodes();
		 for (int i=0 ; i < nl.getLength() ; i++)
		 {
			 // getSubStructure skips document-level children that are not elements.
			 getSubStructure(nl.item(i), "", site);
		 }
		 return site;
	 }
	 /**
	  * Only "section" elements add a path segment; any other element passes its path to its
	  * children unchanged. For example, a section labelled "News" inside one labelled "Home" is
	  * stored as "/Home/News" mapped to its nodeId. A later section with the same path replaces
	  * the earlier entry in the Hashtable.
	  */
	 private void getSubStructure(Node n, String path, Hashtable site)
	 {
		if (n.getNodeType() == Node.ELEMENT_NODE)
		{
			String newPath = path;
			if (n.getNodeName().equals("section"))
			{
				// A section with no label attribute gets an empty segment, because DOM
				// getAttribute returns "" for a missing attribute.
				newPath += "/" + ((Element) n).getAttribute("label");
				String id = ((Element)n).getAttribute("nodeId");
				site.put(newPath, id);
			}
			NodeList nl = n.getChildNodes();
			for (int i=0; i < nl.getLength(); i++)
			{
				getSubStructure(nl.item(i), newPath, site);
			}
		}
	 }
	 
	 public String addNode(String siteId, String nodeId, String title) throws Exception
	 {
		 try
		 {
			Log.debug("Adding section " + title + " to section " + nodeId + " on site " + siteId);
			 
			 LWDataBinder binder = new LWDataBinder();
			 binder.putLocal("siteId", siteId);
			 binder.putLocal("nodeId", nodeId);
			 binder.putLocal("newNodeName", title);
			 binder.putLocal("IdcClientFilterUIMessages", "1");
			 binder.putLocal("IdcService", "SS_ADD_NODE");
			 binder =  executeService(binder);
			 binderHasErrors(binder);
			 
			 // The new section is created under nodeId, and the id the server assigns to it is
			 // read from the response binder.
			 return binder.getLocal("newNodeId");
		 } 
		 catch(Exception e)
		 {
			 Log.error(e.getMessage(), e);
			 throw e;
		 }
	 }
	 
	 public void setNodeProperty(String siteId, String nodeId, String property, String value) throws Exception
	 {
		 try
		 {
			Log.debug("Setting property " + property + " to \"" + value + "\" on section " + nodeId + " on site " + siteId);
			 
			 LWDataBinder binder = new LWDataBinder();
			 binder.putLocal("siteId", siteId);
			 binder.putLocal("nodeId", nodeId);
			 binder.putLocal("ClientEncoding","UTF8");
			 binder.putLocal("value", value);
			 binder.putLocal("property", property);
			 binder.putLocal("IdcClientFilterUIMessages", "1");
			 binder.putLocal("IdcService", "SS_SET_NODE_PROPERTY");
			 binder =  executeService(binder);
			 binderHasErrors(binder);
		 } 
		 catch(Exception e)
		 {
			 Log.error(e.getMessage(), e);
			 throw e;
		 }
	 }
}
