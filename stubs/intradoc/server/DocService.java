// Stand-in for the content server's API, written from this project's callers.
package intradoc.server;

public class DocService extends Service {
    public DocService() {
    }
}
