// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

public class VersionInfo {
    /** The stand-in reports an 11g server. Callers read the first two characters as the major version. */
    static String s_productVersion = "11.1.1.9.0";

    public static String getProductVersion() {
        return s_productVersion;
    }
}
