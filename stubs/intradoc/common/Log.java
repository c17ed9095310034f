// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

public class Log {
    public static void info(String message) {
        System.out.println("INFO: " + message);
    }

    public static void warn(String message) {
        System.out.println("WARN: " + message);
    }

    public static void error(String message) {
        System.err.println("ERROR: " + message);
    }

    public static void fatal(String message) {
        System.err.println("FATAL: " + message);
    }
}
