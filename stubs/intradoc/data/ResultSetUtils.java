// Stand-in for the content server's API, written from this project's callers.
package intradoc.data;

public class ResultSetUtils {
    /** The named field's value in the current row, or null when the field is not there. */
    public static String getValue(ResultSet rs, String fieldName) {
        if (rs == null || fieldName == null) {
            return null;
        }
        for (int i = 0; i < rs.getNumFields(); i++) {
            if (fieldName.equals(rs.getFieldName(i))) {
                return rs.getStringValue(i);
            }
        }
        return null;
    }
}
