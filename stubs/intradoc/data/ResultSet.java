// Stand-in for the content server's API, written from this project's callers.
package intradoc.data;

/**
 * Rows of string values under named fields, read through a cursor. The field and row-presence
 * members let copies and lookups by name work on any result set.
 */
public interface ResultSet {
    boolean isEmpty();

    /** Moves to the first row; false when there is none. */
    boolean first();

    /** Moves to the next row; false when it moved past the last. */
    boolean next();

    boolean isRowPresent();

    int getNumFields();

    String getFieldName(int index);

    /** The value in the current row, or null when there is no current row or no such field. */
    String getStringValue(int index);
}
