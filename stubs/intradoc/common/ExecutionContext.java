// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

public interface ExecutionContext {
    Object getCachedObject(String name);
}
