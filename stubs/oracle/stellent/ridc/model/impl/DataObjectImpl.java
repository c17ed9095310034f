// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc.model.impl;

import java.util.Date;
import java.util.LinkedHashMap;

import oracle.stellent.ridc.model.DataObject;

public class DataObjectImpl extends LinkedHashMap<String, String> implements DataObject {
    public DataObjectImpl() {
    }

    public Date getDate(String name) {
        return DataObjectEncodingUtils.decodeDate(get(name));
    }

    /** A null date removes the value. */
    public void setDate(String name, Date value) {
        if (value == null) {
            remove(name);
        } else {
            put(name, DataObjectEncodingUtils.encodeDate(value));
        }
    }

    public void setBoolean(String name, boolean value) {
        put(name, value ? "1" : "0");
    }
}
