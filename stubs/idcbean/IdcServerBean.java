// Stand-in for the content server's API, written from this project's callers.
package idcbean;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import idcbean.data.LWDataBinder;
import idcbean.data.LWResultSet;
import standin.HdaForm;

/**
 * A connection to the content server given as "socket:host:port". Each service call sends the
 * binder in its text form (standin.HdaForm), with the user as the local dUser when the binder has
 * none, and reads the reply. A failure to reach the server is not thrown: it comes back as a
 * binder with StatusCode -1 and the reason in StatusMessage.
 */
public class IdcServerBean {
    protected String m_host;
    protected int m_port;
    protected String m_user;
    protected String m_initError;
    protected Socket m_socket;
    protected BufferedInputStream m_responseStream;

    public IdcServerBean() {
    }

    public void init(String name, String connection, String user) {
        m_user = user;
        m_initError = null;
        String[] parts = connection == null ? new String[0] : connection.split(":");
        if (parts.length != 3 || !parts[0].equals("socket")) {
            m_initError = "Connection '" + connection + "' is not of the form socket:host:port";
            return;
        }
        m_host = parts[1];
        try {
            m_port = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            m_initError = "Connection '" + connection + "' has no port number";
        }
    }

    public LWDataBinder executeService(LWDataBinder binder) {
        return executeService(binder, true);
    }

    /**
     * With parseResponse the reply is read as a binder and returned. Without it the passed binder
     * is returned and the reply is left unread in getResponseStream until closeServerConnection.
     */
    public LWDataBinder executeService(LWDataBinder binder, boolean parseResponse) {
        closeServerConnection();
        try {
            if (m_initError != null) {
                throw new IOException(m_initError);
            }
            m_socket = toForm(binder).send(m_host, m_port);
            if (!parseResponse) {
                m_responseStream = new BufferedInputStream(m_socket.getInputStream());
                return binder;
            }
            try {
                LWDataBinder response = new LWDataBinder();
                response.receive(new BufferedReader(new InputStreamReader(m_socket.getInputStream(), "UTF-8")));
                return response;
            } finally {
                closeServerConnection();
            }
        } catch (IOException e) {
            closeServerConnection();
            LWDataBinder error = new LWDataBinder();
            error.putLocal("StatusCode", "-1");
            error.putLocal("StatusMessage", "Error making server request [" + e.getMessage() + "]");
            if (!parseResponse) {
                m_responseStream = new BufferedInputStream(new ByteArrayInputStream(textOf(error)));
            }
            return error;
        }
    }

    /** The unread reply of the last call made without parsing, or null. */
    public BufferedInputStream getResponseStream() {
        return m_responseStream;
    }

    public void closeServerConnection() {
        if (m_socket != null) {
            try {
                m_socket.close();
            } catch (IOException e) {
                // already gone
            }
            m_socket = null;
        }
    }

    private HdaForm toForm(LWDataBinder binder) {
        HdaForm form = new HdaForm();
        form.local.putAll(binder.getLocalData());
        form.putUserIfAbsent(m_user);
        for (Enumeration<?> e = binder.getResultSetList(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            LWResultSet rs = binder.getResultSet(name);
            HdaForm.Table table = new HdaForm.Table();
            for (int i = 0; i < rs.getNumFields(); i++) {
                table.fields.add(rs.getFieldName(i));
            }
            for (boolean more = rs.first(); more; more = rs.next()) {
                List<String> row = new ArrayList<String>();
                for (int i = 0; i < rs.getNumFields(); i++) {
                    row.add(rs.getStringValue(i));
                }
                table.rows.add(row);
            }
            rs.first();
            form.resultSets.put(name, table);
        }
        return form;
    }

    private byte[] textOf(LWDataBinder binder) {
        StringWriter out = new StringWriter();
        try {
            toForm(binder).write(out);
            return out.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
