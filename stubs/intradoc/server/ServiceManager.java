// Stand-in for the content server's API, written from this project's callers.
package intradoc.server;

import java.util.Hashtable;

/** Holds the server's service definitions, service name to ServiceData. Running them needs a server. */
public class ServiceManager {
    protected static Hashtable m_services = new Hashtable();

    public ServiceManager() {
    }
}
