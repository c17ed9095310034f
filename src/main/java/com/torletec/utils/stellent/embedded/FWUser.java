/*
 * Wraps a UserData to read the user name and to test role membership.
 */
package com.torletec.utils.stellent.embedded;

import intradoc.shared.UserAttribInfo;
import intradoc.shared.UserData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FWUser {

    UserData userData;

    public FWUser(final UserData userData) {
        this.userData = userData;
    }


    public String getUserName() {
        return userData.m_name;
    }


    /**
     * Searches every attribute vector instead of stopping at the first match. An entry counts when
     * its type equals Role ignoring case and its name equals roleName exactly, so a role stored as
     * admin does not match Admin.
     */
    public boolean userHasRole(final String roleName) {

        boolean hasRole = false;

        final Hashtable attributes = userData.m_attributes;

        for (final Enumeration enumeration = attributes.elements(); enumeration.hasMoreElements();) {

            final Vector attribs = (Vector)enumeration.nextElement();

            for (int index = 0; index < attribs.size(); index++) {
                final UserAttribInfo attribInfo = (UserAttribInfo)attribs.elementAt(index);
                if (attribInfo.m_attribType.equalsIgnoreCase("Role")) { //$NON-NLS-1$
                    if (attribInfo.m_attribName.equals(roleName)) {
                        hasRole = true;
                    }
                }
            }
        }

        return hasRole;
    }

}
