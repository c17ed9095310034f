package com.torletec.utils.cache;

import com.torletec.utils.CastorXMLUtils;
import com.torletec.utils.Log;
import com.torletec.utils.stellent.LWFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Cache to dynamically convert returned content into a registered
 * XML object for caching in the cache hashtable.
 */
class DynamicXMLObjectCache
  extends DynamicSessionedMemoryCache
{
  /**
   * Never null once construction succeeds, because the three-argument constructor rejects null.
   */
  public Mapping mapping;
  
  /**
   * Always fails, as a mapping is required.
   * @param login 
   * @param cacheName
   */
  public DynamicXMLObjectCache(LWFacade login, String cacheName)
  throws Exception
  {
    // The superclass is initialised, then this constructor always throws, so no usable instance
    // comes from it.
    super(login, cacheName);
    // throw an exception, no mapping file present!
    throw new Exception("Unable to construct DynamicXMLObjectCache '" + cacheName + "' without mapping file!");
  } // end DynamicXMLObjectCache
  
  /**
   * Construct a Dynamic XML Object Cache object for the passed
   * login, cache name and mapping.
   * @param login 
   * @param cacheName
   * @param mapping
   */
  public DynamicXMLObjectCache(LWFacade login, String cacheName, Mapping mapping)
  throws Exception
  {
    super(login, cacheName);
    // throw an exception, no mapping file present!
    if (mapping == null) {
    	// A null mapping is rejected here so that retrieveToCache always has a mapping to pass on.
    	throw new Exception("Unable to construct DynamicXMLObjectCache '" + cacheName + "', mapping file was null!");
    }
    this.mapping = mapping;
  } // end DynamicXMLObjectCache
    
  /**
   * Initialisation method.
   * @throws Exception
   */
  protected void populateCache()
  throws Exception
  {
    // do nothing here, this is a dynamic cache.
  } // end populateCache
  
  /*
   * see if the content has changed since it was originally stored. If it has
   * then we will return stale
   */
  protected boolean isStale(Object key, Date insertTime)
  throws Exception
  {
    // key is a document name and a class name to unmarshal to
    XMLCacheKey xmlKey = new XMLCacheKey((String) key);
    // Only the document name is checked. Keys naming the same document with different classes go
    // stale together.
    return isKeyStale(xmlKey.docName, insertTime);
  } // end isStale
  
  /**
   * Method to retrieve a typed XML object from the Stellent content management
   * system, unmarshall it into the equivalent Java object, and place the
   * object in the cache under the given key. For this we expect the key
   * to be a String holding the name of the document and the
   * name of the class to unmarshal to, separated by a space.
   * @throws Exception
   */
  protected Object retrieveToCache(Object key)
  throws Exception
  {
    ByteArrayOutputStream baos = null;
    XMLCacheKey xmlKey         = null;
    Object result              = null;
    
    // First, make sure our key is a String
    if (! (key instanceof String)) {
      // Non-String keys are rejected before the key is parsed.
      throw new Exception("Passed key was not of expected type of String");
    }
    // Expects "<dDocName> <className>". A malformed key throws before any content is fetched.
    xmlKey = new XMLCacheKey((String)key);
        
    // Get the content to a ByteArrayOutputStream
    baos = (new LWFacade()).getLatestContent(xmlKey.docName);
    // Now get the unmarshalled Java object instance
    result = CastorXMLUtils.unmarshal(baos, xmlKey.getClassObj(), mapping);      
    
    // A null result is reported as an error, and nothing is cached.
    if (result == null) {
      throw new Exception("Failed to retrieve item with ID=" + key + " from XML cache.");
    }
      
    // Now the item is unmarshalled, cache the item.
    super.put(key, result);
    
    // Finally, return the result
    return result;
  } // end retrieveToCache

  /**
   * Unmarshalling method, takes a document content byte array stream (BAOS),
   * the class to construct and the mapping to use, then churns out an unmarshalled Java
   * bean instance of the object, or NULL if something went wrong (check the logs)
   * @param baos the byte array output stream that holds the content of the XML object
   * @param className the class of object to unmarshal
   * @param mapping the mapping to use 
   */
  private Object unmarshalItem(
    ByteArrayOutputStream baos, 
    Class                 className, 
    Mapping               mapping)
  {
    // pull the XML content down and unmarshal it
    try {
      // Every failure is logged and turned into a null return, so callers must check for null.
      Unmarshaller unmarshaller = new Unmarshaller(className);
      unmarshaller.setMapping(mapping);
      // Make the BAOS an input stream to the unmarshalling operation
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      // Construct the class instance from the unmarshalling operation
      Object result = unmarshaller.unmarshal(new InputStreamReader(bais));
      // Debug diagnostics
      Log.debug("unmarshalItem(): constructed a " + result.getClass().getName() + " object instance from XML.");
      return result;      
    } catch (MappingException mpe) {
        Log.error("Error during XML mapping!", mpe);
    } catch (MarshalException mae) {
        Log.error("Error during XML marshalling!", mae);
    } catch (ValidationException ve) {
        Log.error("Error during XML validation!", ve);
    } catch (Exception e) {
      Log.error("Error in unmarshallItem(), unable to unmarshal content.", e);
    }

  	return null;    
  } // end unmarshalItem  


  /**
   * Helper class to split a cache key into document name and class name
   */  
  private class XMLCacheKey
  {
    public String docName;
    public String className;
    
    public XMLCacheKey(String key)
    throws Exception
    {
      // Splits on single spaces. "DOC1 a.b.Foo" gives docName "DOC1" and className "a.b.Foo".
      // Tokens after the second are ignored. Two adjacent spaces yield an empty className.
      String refs[] = key.split(" ");
      if (refs.length < 2) {
        throw new Exception("XML cache key was malformed, expecting '<dDocName> <className>', received '" + key + "'");
      }
      docName    = refs[0];
      className  = refs[1];
    } // end constructor

    /**
     * The class is loaded through the system class loader, so it must be visible there.
     * ClassNotFoundException propagates to the caller.
     */
    public Class getClassObj()
    throws ClassNotFoundException
    {
      // use the system class loader
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      // load the class
      return cl.loadClass(className);
    } // end getClassObj
  } // end XML key helper class   

} // end DynamicXMLObjectCache
