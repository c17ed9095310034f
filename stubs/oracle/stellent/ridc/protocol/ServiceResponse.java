// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

/** The server's reply: read it either as a stream or as a binder, once. */
public class ServiceResponse {
    protected final Socket m_socket;
    protected final DataFactory m_factory;

    public ServiceResponse(Socket socket, DataFactory factory) {
        m_socket = socket;
        m_factory = factory;
    }

    /** The unread reply; closing it closes the connection. */
    public InputStream getResponseStream() {
        try {
            return m_socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException("Connection closed: " + e.getMessage(), e);
        }
    }

    /** Reads the whole reply as a binder and closes the connection; a failed service (StatusCode below 0) raises its StatusMessage. */
    public DataBinder getResponseAsBinder() throws IdcClientException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), "UTF-8"));
            DataBinder binder = new HdaBinderSerializer("UTF-8", m_factory).parseBinder(reader);
            if (binder.getLocal("StatusCode") != null && Integer.parseInt(binder.getLocal("StatusCode")) < 0) {
                throw new IdcClientException(binder.getLocal("StatusMessage"));
            }
            return binder;
        } catch (IOException e) {
            throw new IdcClientException("Cannot read reply: " + e.getMessage(), e);
        } finally {
            try {
                m_socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }
}
