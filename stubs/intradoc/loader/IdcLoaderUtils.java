// Stand-in for the content server's API, written from this project's callers.
package intradoc.loader;

public class IdcLoaderUtils {
    /** The thread's context class loader, else the one that loaded this class. */
    public static ClassLoader getCallerClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : IdcLoaderUtils.class.getClassLoader();
    }
}
