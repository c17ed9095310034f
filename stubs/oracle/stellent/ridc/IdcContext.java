// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc;

/** The user a request runs as. */
public class IdcContext {
    protected String m_user;

    public IdcContext(String user) {
        m_user = user;
    }

    public String getUser() {
        return m_user;
    }
}
