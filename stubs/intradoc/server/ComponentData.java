// Stand-in for the content server's API, written from this project's callers.
package intradoc.server;

public class ComponentData {
    public String m_componentName;
}
