// Stand-in for the content server's API, written from this project's callers.
package intradoc.server;

import java.util.Hashtable;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.UserData;

/**
 * A running service request: its binder, workspace, user and HTTP side. Service classes extend
 * this and the server calls their methods. It is the execution context of the request.
 */
public class Service implements ExecutionContext {
    protected DataBinder m_binder = new DataBinder();
    protected Workspace m_workspace;
    protected UserData m_userData;
    protected HttpImplementor m_httpImplementor = new HttpImplementor();
    protected Hashtable<String, Object> m_cachedObjects = new Hashtable<String, Object>();

    public Service() {
    }

    public DataBinder getBinder() {
        return m_binder;
    }

    public Object getCachedObject(String name) {
        return name == null ? null : m_cachedObjects.get(name);
    }

    public void setCachedObject(String name, Object value) {
        m_cachedObjects.put(name, value);
    }

    /** The stand-in host hands the service its request here. */
    public void setRequest(DataBinder binder, UserData user) {
        m_binder = binder;
        m_userData = user;
        m_workspace = standin.ContentServer.getWorkspace();
    }

    public HttpImplementor getHttpImplementor() {
        return m_httpImplementor;
    }

    /** Runs the subservice on this request's binder through the stand-in host (standin.ContentServer). */
    public void executeService(String name) throws DataException, ServiceException {
        try {
            standin.ContentServer.execute(name, m_binder, m_userData, false);
        } catch (DataException e) {
            throw e;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Service '" + name + "' failed: " + e.getMessage());
        }
    }
}
