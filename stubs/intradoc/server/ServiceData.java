// Stand-in for the content server's API, written from this project's callers.
package intradoc.server;

public class ServiceData {
    public String m_serviceType;
    public int m_accessLevel;
    public ComponentData m_componentData;
}
