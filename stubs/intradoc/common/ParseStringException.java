// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

public class ParseStringException extends Exception {
    public ParseStringException(String message) {
        super(message);
    }
}
