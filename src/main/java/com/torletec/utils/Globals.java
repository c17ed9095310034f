package com.torletec.utils;

/**
 * <p>Global constants and configuration for this component
 */

public class Globals {
	/** Release version for the overall component */
	public static final String VERSION = "2.0.0";

	/** Build number */
	public static final int BUILD = 53;
	/** Default character encoding */
	public static final String DEFAULT_ENCODING = "UTF8";

	public static String getECSBaseUtilsRelease() {
		// For example, this gives "2.0.0 (Build 53)".
		return VERSION + " (Build " + BUILD + ")";
	}
}
