// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc.model.serialize;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataResultSet;
import standin.HdaForm;

/** Reads a binder in its text form (standin.HdaForm). A null factory means a plain DataFactory. */
public class HdaBinderSerializer {
    protected DataFactory m_factory;

    /**
     * The encoding argument is ignored in this stub, because parseBinder reads an already decoded
     * reader; the library's serializer keeps it for the binders it writes.
     */
    public HdaBinderSerializer(String encoding, DataFactory factory) {
        m_factory = factory != null ? factory : new DataFactory();
    }

    public DataBinder parseBinder(BufferedReader reader) throws IdcClientException {
        HdaForm form;
        try {
            form = HdaForm.read(reader);
        } catch (IOException e) {
            throw new IdcClientException("Cannot read binder: " + e.getMessage(), e);
        }
        DataBinder binder = new DataBinder();
        for (String key : form.local.stringPropertyNames()) {
            binder.putLocal(key, form.local.getProperty(key));
        }
        for (Map.Entry<String, HdaForm.Table> entry : form.resultSets.entrySet()) {
            DataResultSet rs = m_factory.createResultSet();
            List<DataResultSet.Field> fields = new java.util.ArrayList<DataResultSet.Field>();
            for (String name : entry.getValue().fields) {
                fields.add(new DataResultSet.Field(name));
            }
            rs.setFields(fields);
            for (List<String> row : entry.getValue().rows) {
                rs.addRow(row);
            }
            binder.addResultSet(entry.getKey(), rs);
        }
        return binder;
    }
}
