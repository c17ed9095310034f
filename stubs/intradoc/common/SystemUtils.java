// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

public class SystemUtils {
    public static boolean m_verbose = false;

    public static String getProductVersion() {
        return VersionInfo.getProductVersion();
    }

    /**
     * Prints every section; the content server traces only sections turned on.
     */
    public static void trace(String section, String message) {
        System.out.println("(" + section + ") " + message);
    }

    public static void traceDumpException(String section, String message, Throwable t) {
        System.err.println("(" + section + ") " + message);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
