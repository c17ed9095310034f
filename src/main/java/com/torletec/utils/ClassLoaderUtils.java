package com.torletec.utils;

import intradoc.common.VersionInfo;
import intradoc.loader.IdcLoaderUtils;

/**
 * <p>Utility methods for working out the right Classloader to address classes in mutiple jars within a UCM 
 * JAR component.  This varies between the 10g and 11g releases. 
 */
public class ClassLoaderUtils {
	
	/**
	 * Returns the class loader to use for component classes, based on the major product version.
	 * @return The system class loader before version 11, otherwise the caller's class loader.
	 */
	public static ClassLoader getComponentClassLoader() 
	{
		String version = VersionInfo.getProductVersion(); 
		// The first two characters are read as the major version, e.g. "11.1.1" gives 11. A
		// version like "7.5" throws NumberFormatException.
		int versionMajor = Integer.valueOf(version.substring(0,2)).intValue();
		
		ClassLoader cl;
		
		if (versionMajor < 11) {
			cl = ClassLoader.getSystemClassLoader();
		}
		else {
			cl = IdcLoaderUtils.getCallerClassLoader();
		}
		
		return cl;
	}
}
