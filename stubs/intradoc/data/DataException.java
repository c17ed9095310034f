// Stand-in for the content server's API, written from this project's callers.
package intradoc.data;

public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
