/*
 * Loads one content item's metadata by name and exposes it as a map of column values. The name is
 * fixed at construction, and initialise runs the named query QitemDocInfoDocname with that name
 * bound as dDocName. Only the first returned row is kept, so until initialise succeeds
 * getAttributes returns null and getAttribute returns null for every name.
 */
package com.torletec.utils.stellent.embedded;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;

import java.util.Hashtable;
import java.util.Properties;

public class FWDocument {

    String dDocName = null;
    Properties attributes = null;

    public FWDocument(final String docName) {

        dDocName = docName;
    }

    public FWDocument(final String docName, final Workspace ws) throws DataException {

        this(docName);
        initialise(ws);
    }

    public void initialise(final Workspace workspace) throws DataException {

        final DataBinder qBinder = new DataBinder();
        qBinder.putLocal("dDocName", dDocName); //$NON-NLS-1$

        final DataResultSet rs = new DataResultSet();
        rs.copy(workspace.createResultSet("QitemDocInfoDocname", qBinder)); //$NON-NLS-1$
        if (null == rs || rs.isEmpty()) {
            throw new DataException("No result set returned for dDocName of '" + dDocName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // An empty result has already thrown above, so first() always lands on a row here.
        rs.first();
        attributes = rs.getCurrentRowProps();
    }

    public Hashtable getAttributes() {
        return attributes;
    }

    public String getAttribute(final String name) {

        if (null == attributes) {
            return null;
        }

        return (String)attributes.get(name);
    }
}
