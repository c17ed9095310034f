package com.torletec.utils;

import com.torletec.utils.stellent.LWDocument;

import intradoc.data.DataBinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * This class provides generic methods for marshalling and unmarshalling 
 * of objects to and from a Castor XML mapping file. 
 */
public class CastorXMLUtils
{
    /**
     * Unmarshal the input stream to the specified object, using the
     * provided XML data bindings 
     *
     * @param baos - XML stream to unmarshal
     * @param className - class to map to the object
     * @param mapping - XML mapping
     *
     * @return Object - the unmarshalled object, or null on error
     */
    public static Object unmarshal(ByteArrayOutputStream baos, Class className, Mapping mapping)
    {
        // Stays null when any step below throws, so callers get null instead of an exception.
        Object obj = null;
        
        try 
        {
            Unmarshaller unmarshaller = new Unmarshaller(className);

            // The mapping must be set before unmarshal is called, or the class is bound by
            // Castor's default introspection.
            unmarshaller.setMapping(mapping);            
            
            // Unmarshal XML to a Java object
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            // The reader has no charset argument, so the bytes are decoded with the platform
            // default encoding.
            obj = unmarshaller.unmarshal(new InputStreamReader(bais));
            
            // If unmarshal returns null, this line throws, the last catch logs it, and null is
            // still returned.
            Log.debug("unmarshalItem(): constructed a " + obj.getClass().getName() + " object instance from XML.");
        }
        catch (MappingException mpe)
        {
            Log.error("Error during XML mapping!", mpe);
        }
        catch (MarshalException mae)
        {
            Log.error("Error during XML marshalling!", mae);
        }
        catch (ValidationException ve)
        {
            Log.error("Error during XML validation!", ve);
        }
        catch (Exception e)
        {
            Log.error("Error in unmarshallItem(), unable to unmarshal content.", e);
        }
        
        return obj;
    }
    
    /**
     * Marshal the input object to an XML file in the temporary directory, using the
     * provided XML data bindings 
     *
     * @param object - object instance to marshal
     * @param docName - name of the XML file, without extension
     * @param mapping - XML mapping
     *
     * @return File - the XML file
     * @throws Exception if the file cannot be written
     */
    public static File createXmlFile(Object object, String docName, Mapping mapping) throws Exception
    {
        // The path is built by concatenation, so the temporary directory value must end with a
        // separator. docName is used unchanged, so it must already be a legal file name.
        File file = new File(DataBinder.getTemporaryDirectory() + docName + ".xml");
        
        // On failure the error is logged and thrown, and the file on disk may be missing or partly
        // written.
        FileWriter fileWriter = null;
        try
        {
            Marshaller marshaller = new Marshaller();
            marshaller.setMapping(mapping);

            fileWriter = new FileWriter(file);
            marshaller.setWriter(fileWriter);
            marshaller.marshal(object);
            // Closing flushes the writer, and the XML is not complete on disk until this runs.
            fileWriter.close();
        }
        catch (Exception e)
        {
            System.out.println(e);
            Log.error(e.toString(), e);
            throw e;
        }
        finally
        {
            // fileWriter is still null when opening failed, and the resulting exception is ignored.
            try {fileWriter.close();} catch (Exception e) {}
        }
        
        return file;
    }
    
    /**
     * Marshal the input object to a Stellent document, using the
     * provided XML data bindings 
     *
     * @param object - object instance to marshal into a Stellent document
     * @param docName - reference string identifying the Stellent document
     * @param mapping - XML mapping
     * @param synchronous - passed on to the check-in of the document
     * @throws Exception if the document cannot be written, checked out or checked in
     */
    public static void marshal(Object object, String docName, Mapping mapping, boolean synchronous) throws Exception
    {
        // Every failure is logged and thrown to the caller.
        try
        {
            File file = createXmlFile(object, docName, mapping);
            
            // See if we need to check out the existing item first
            boolean newItem = false;
            
            // This is only an existence probe. Any ECSException from the lookup is treated as
            // "item does not exist yet".
            try
            {
                new LWDocument(docName);
            }
            catch (ECSException eex)
            {
                newItem = true;
            }

            // Save the file to Stellent
            LWDocument lwDoc = new LWDocument();
            lwDoc.useDatabase();
            lwDoc.setDocName(docName);
            
            // Only an existing item is checked out. A new item goes straight to check-in.
            if (!newItem)
            {
                Log.debug("saveObject() checking out existing item '" + docName + "'...");
                lwDoc.checkout();
            }    
        
            // Suppress full-text indexing, at least initially
            Log.debug("Setting primary format to noindex to suppress full text indexing");
            // This is set before check-in so that it applies to the revision being created.
            lwDoc.setAttribute("primaryFile:format", "application/noindex");
                            
            // Check in the file to the Stellent repository
            Log.debug("saveObject() checking in item '" + docName + "'...");
            lwDoc.checkin(file, synchronous);

            Log.debug("Object with ref " + docName + " successfully saved (checkout/in)");
        }
        catch (Exception e)
        {
            System.out.println(e);
            Log.error(e.toString(), e);
            throw e;
        }
        
    }
}
