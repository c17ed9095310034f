package com.torletec.utils;

import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.ServiceUtils;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.ResultSet;
import intradoc.server.DocService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * An ECS workflow service for updating documents.
 */
public class DocUtils extends DocService
{
    /**
     * Update a workflow document, depending on its release state.
     * If the release state is "N", the latest content is checked out and checked in
     * again with the current metadata. Otherwise the metadata is updated in place
     * using the UPDATE_DOCINFO service.
     *
     * @throws Exception if the item is checked out or the update fails
     */
    public void updateDocument() throws Exception
    {
        // Fetch the data from the preceding service call
        ResultSet rs = m_binder.getResultSet("relState");
        
        // Columns are read by position from the current row of "relState". The order must match
        // the preceding query: ID, release state, label, checked-out flag, user, file path.
        String docID = rs.getStringValue(0);
        String relState = rs.getStringValue(1);
        String revLabel = rs.getStringValue(2);
        String isCheckedOut = rs.getStringValue(3);
        String checkoutUser = rs.getStringValue(4);
        String fileName = rs.getStringValue(5); 

        
        Log.debug("updateDocument() Release state was " + relState + ", checked out? " + isCheckedOut);
        
        // A value of "1" means the item is checked out. Updating is refused so the other user's
        // lock is not broken.
        if (isCheckedOut.equals("1"))
        {
            throw new ServiceException("This item is locked by " + checkoutUser + " and cannot be updated.");
        }
        
        if (relState.equals("N"))
        {
            // Check out the document and check in its latest content again
            String docName = m_binder.getLocal("dDocName"); 
            LWDocument lwDoc = new LWDocument();
            
            lwDoc.useDatabase();
            lwDoc.setDocName(docName);
            // Checkout has to come before check-in, and the latest content is fetched after it.
            lwDoc.checkout();
            
            // Grab the content from the current revision
            File file = new File(fileName);
            byte[] content = lwDoc.getLatestContent().toByteArray();
            // The current content overwrites whatever is at fileName, and that same path is then
            // checked in.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content);
            fos.close();

            // Reset original metadata
            lwDoc.setAttributes(m_binder.getLocalData());
            // These are set after setAttributes so the request's local data cannot override the
            // revision ID and label.
            lwDoc.setAttribute("dID", docID);
            lwDoc.setAttribute("dRevLabel", revLabel);
 
            // Check in again
            Log.debug("updateDocument() checking in duplicate file...");
            lwDoc.checkin(file);
        }
        else
        {
            // Invoke service to update the metadata in place
            DataBinder uBinder = new DataBinder();
            // A clone is used so that adding IdcService does not alter the local data of the
            // running service.
            uBinder.setLocalData((Properties) m_binder.getLocalData().clone());
            uBinder.putLocal("IdcService", "UPDATE_DOCINFO");
            // The update runs as the dUser from the request.
            ServiceUtils.callService(uBinder, m_binder.getLocal("dUser"));
        }
    }
}
