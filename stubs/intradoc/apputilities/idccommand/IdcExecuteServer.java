// Stand-in for the content server's API, written from this project's callers.
package intradoc.apputilities.idccommand;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.shared.SharedObjects;
import standin.HdaForm;

/**
 * Runs a service on the content server as a user: sends the binder in its text form
 * (standin.HdaForm) to IdcCommandServerHost:IntradocServerPort (defaults localhost:4444) and
 * returns the reply text. The user travels as the local dUser when the binder has none.
 */
public class IdcExecuteServer {
    protected String m_user;
    protected String m_host;
    protected int m_port;

    public IdcExecuteServer() {
    }

    public void init(String user, String config) {
        m_user = user;
    }

    public void connectToServer() throws ServiceException {
        String host = SharedObjects.getEnvironmentValue("IdcCommandServerHost");
        String port = SharedObjects.getEnvironmentValue("IntradocServerPort");
        m_host = host != null && host.length() > 0 ? host : "localhost";
        try {
            m_port = port != null && port.length() > 0 ? Integer.parseInt(port.trim()) : 4444;
        } catch (NumberFormatException e) {
            throw new ServiceException("IntradocServerPort is not a number: '" + port + "'");
        }
    }

    public String executeCommand(DataBinder binder) throws ServiceException {
        HdaForm form = standin.ContentServer.toForm(binder);
        form.putUserIfAbsent(m_user);
        try {
            Socket socket = form.send(m_host, m_port);
            try {
                Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
                StringBuilder reply = new StringBuilder();
                char[] buffer = new char[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    reply.append(buffer, 0, n);
                }
                return reply.toString();
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            throw new ServiceException("Service request to " + m_host + ":" + m_port + " failed: " + e.getMessage(), e);
        }
    }
}
