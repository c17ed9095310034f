// Stand-in for the content server's API, written from this project's callers.
package intradoc.provider;

/** A named provider of some type (e.g. "database"), holding the object it provides (e.g. a Workspace). */
public class Provider {
    protected String m_type;
    protected Object m_provider;

    public Provider(String name, String type, Object provider) {
        m_type = type;
        m_provider = provider;
    }

    public Object getProvider() {
        return m_provider;
    }

    public boolean isProviderOfType(String type) {
        return m_type != null && m_type.equalsIgnoreCase(type);
    }
}
