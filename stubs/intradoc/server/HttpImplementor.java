// Stand-in for the content server's API, written from this project's callers.
package intradoc.server;

public class HttpImplementor {
    protected boolean m_serverTooBusy = false;

    public void setServerTooBusy(boolean tooBusy) {
        m_serverTooBusy = tooBusy;
    }

    public boolean isServerTooBusy() {
        return m_serverTooBusy;
    }
}
