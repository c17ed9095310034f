/*
 * Scans the shared table AliasUserMap and collects one column from every row whose other column
 * equals the given name. getAliases matches column 1 and returns column 0; getUsers does the
 * reverse.
 */
package com.torletec.utils.cache.push;

import com.torletec.utils.Log;

import intradoc.data.ResultSet;
import intradoc.shared.SharedObjects;

import java.util.Vector;

public class Aliases {

	public static Vector getAliases(String user) {
		return getVector(user, true);
	}
	

	public static Vector getUsers(String alias) {
		return getVector(alias, false);
	}
	

	private static Vector getVector(String match, boolean userToAlias) {

        Vector v = new Vector();
        
        int keyField = 0;
        int valueField = 1;
        if (userToAlias) {
            keyField = 1;
            valueField = 0;
        }
        
		ResultSet rs = SharedObjects.getTable("AliasUserMap");
		// A missing or empty table yields an empty vector. Each matching row adds one entry, so
		// duplicates are kept.
		if (rs != null && !rs.isEmpty()) {
			rs.first();
			do {
				String key = rs.getStringValue(keyField);
				if(key.equals(match))
					v.add(rs.getStringValue(valueField));
				
			} while (rs.next());
		}
		Log.info("Returning vector: " + v.toString());
		return v;
	
	}
	
}
