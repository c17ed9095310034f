// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;
import standin.HdaForm;

/**
 * Sends requests to host:port: the binder in its text form (standin.HdaForm), the context's user
 * as the local dUser when the binder has none, and each added file as the local "name:path" with
 * its absolute path. The reply is read from the returned ServiceResponse.
 */
public class IdcClient {
    protected final String m_host;
    protected final int m_port;
    protected final DataFactory m_dataFactory = new DataFactory();

    IdcClient(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public DataBinder createBinder() {
        return new DataBinder();
    }

    public DataFactory getDataFactory() {
        return m_dataFactory;
    }

    public ServiceResponse sendRequest(IdcContext context, DataBinder binder) throws IdcClientException {
        if (m_host == null) {
            throw new IdcClientException("This client has no server to send to");
        }
        HdaForm form = new HdaForm();
        for (Map.Entry<String, String> entry : binder.getLocalData().entrySet()) {
            if (entry.getValue() != null) {
                form.local.setProperty(entry.getKey(), entry.getValue());
            }
        }
        if (context != null) {
            form.putUserIfAbsent(context.getUser());
        }
        for (Map.Entry<String, File> file : binder.getFiles().entrySet()) {
            form.local.setProperty(file.getKey() + ":path", file.getValue().getAbsolutePath());
        }
        for (String name : binder.getResultSetNames()) {
            DataResultSet rs = binder.getResultSet(name);
            HdaForm.Table table = new HdaForm.Table();
            for (DataResultSet.Field field : rs.getFields()) {
                table.fields.add(field.getName());
            }
            for (DataObject row : rs.getRows()) {
                List<String> values = new ArrayList<String>();
                for (String field : table.fields) {
                    values.add(row.get(field));
                }
                table.rows.add(values);
            }
            form.resultSets.put(name, table);
        }
        try {
            Socket socket = form.send(m_host, m_port);
            return new ServiceResponse(socket, m_dataFactory);
        } catch (IOException e) {
            throw new IdcClientException("Request to " + m_host + ":" + m_port + " failed: " + e.getMessage(), e);
        }
    }
}
