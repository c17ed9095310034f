// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc.model;

import java.util.Date;
import java.util.Map;

/** Named string values; dates are held in the encoded form of DataObjectEncodingUtils. */
public interface DataObject extends Map<String, String> {
    /** Null for a missing, blank or unreadable value. */
    Date getDate(String name);

    void setDate(String name, Date value);

    /** Held as "1" or "0". */
    void setBoolean(String name, boolean value);
}
