/*
 * Builds sorted listings of the services held in the inherited m_services table. getServiceList
 * copies every entry into a TreeMap so keys come out in natural string order, and
 * getServiceResultSet walks that map, emitting one row per service whose access level does not
 * exceed the given limit, optionally skipping subservices.
 */
package com.torletec.utils.security;

import intradoc.data.DataResultSet;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class ServiceManagerEx extends ServiceManager {

	public static TreeMap getServiceList() {
		TreeMap v = new TreeMap();
		Enumeration e = m_services.keys();
		while (e.hasMoreElements()) {
			String service = (String) e.nextElement();
			v.put(service, m_services.get(service));
		}
		return v;
	}

	public static DataResultSet getServiceResultSet() {
		// Limit 100 with no exclusion keeps every service whose level is at most 100.
		return getServiceResultSet(100, false);
	}

	public static DataResultSet getServiceResultSet(int rightsLevel,
			boolean excludeSubservices) {
		TreeMap services = getServiceList();
		String[] fields = { "services", "type", "accessLevel", "component" };
		int accessLevel;
		String component;
		String type;

		DataResultSet d = new DataResultSet(fields);
		Iterator i = services.keySet().iterator();
		while (i.hasNext()) {
			String service = (String) i.next();
			// Defaults stand when a service has no ServiceData, so its level -1 passes any limit
			// of -1 or more.
			accessLevel = -1;
			component = "ServiceData null";
			type = "unknown";
			ServiceData sd = (ServiceData) services.get(service);
			if (sd != null) {
				accessLevel = sd.m_accessLevel;
				component = sd.m_componentData.m_componentName;
				type = sd.m_serviceType;
			}
			if (accessLevel <= rightsLevel) {
				if ((excludeSubservices) && (type != null)
						&& (type.equals("SubService")))
					continue;
				Vector row = new Vector();
				row.add(service);
				row.add(type);
				row.add(Integer.toString(accessLevel));
				row.add(component);
				d.addRow(row);
			}
		}
		return d;
	}

}
