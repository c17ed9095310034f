package com.torletec.utils.stellent.embedded;

import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.DateFormatter;

import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.jdbc.JdbcManager;
import intradoc.jdbc.JdbcQueryDef;
import intradoc.jdbc.JdbcQueryUtils;
import intradoc.jdbc.JdbcWorkspace;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 * Useful utilities for interacting with JDBC objects.
 */
public class JdbcUtils {

    /**
     * The workspace must be a JdbcWorkspace, or the cast throws. Builds the SQL text for a named
     * query with the binder's values. An unknown name throws DataException.
     */
    public static String getSQL(final Workspace ws, final String qName, final DataBinder qParams) throws DataException {
        final JdbcWorkspace jdbcWs = (JdbcWorkspace)ws;
        final JdbcManager manager = jdbcWs.getManager();
        final JdbcQueryDef qDef = manager.getQueryDef(qName);

        if (qDef != null) {
            return JdbcQueryUtils.buildQuery(qDef, qParams, jdbcWs, manager);
        }
        throw new DataException("No query definition found for '" + qName + "' in passed workspace"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Takes a result set and writes to a UCM DataResultSet.
     * 
     * @param rs
     *        The result set to copy
     * @return DataResultSet copy of the passed result set
     * @throws SQLException
     *         if the metadata or a row cannot be read
     */
    public static DataResultSet copy(final ResultSet rs) throws SQLException {

        DataResultSet drs = null;
        int rowCount = 0;

        // On SQLException the trace is dumped and the exception passes to the caller, so no
        // partial result is returned.
        try {
            final ResultSetMetaData metaData = rs.getMetaData();
            final int columnCount = metaData.getColumnCount();

            final String[] fieldNames = new String[columnCount];
            final int[] fieldTypes = new int[columnCount];

            // First the column types
            for (int column = 1; column <= columnCount; ++column) {
                // JDBC columns are 1-based while the arrays are 0-based.
                fieldNames[column - 1] = metaData.getColumnName(column);
                fieldTypes[column - 1] = JdbcUtils.getFieldType(metaData, column);
            }

            // Create DataResultSet
            drs = new DataResultSet(fieldNames);

            // must use a boolean to handle situation where the first record
            // fetched has all null fields. must handle empty recordset.
            boolean emptyResultSet = true;
            // for forward only cursors we must use next
            if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
                if (rs.next()) {
                    emptyResultSet = false;
                }
            } else {
                if (rs.first()) {
                    emptyResultSet = false;
                }
            }

            if (emptyResultSet) {
                Log.debug("Returned result set is empty"); //$NON-NLS-1$
            } else

                for (;;) {
                    // Now the rows
                    final Vector row = new Vector(columnCount);
                    // Blank values are stored as empty strings.
                    for (int index = 0; index < columnCount; ++index) {

                        // UCM field type codes as returned by getFieldType
                        switch (fieldTypes[index]) {
                            // Code 9 comes only from BLOB columns. Their contents are never read
                            // and each row gets "".
                            case 9:
                                row.add(""); //$NON-NLS-1$
                                break;

                            case 5: {
                                // Dates are formatted by DateFormatter, and a blank result becomes
                                // "".
                                final Timestamp timestamp = rs.getTimestamp(index + 1);
                                String value = DateFormatter.getTimeStamp(timestamp);
                                if (StringUtils.stringIsBlank(value)) {

                                    value = ""; //$NON-NLS-1$
                                }
                                row.add(value);
                                break;
                            }

                            case 3: {
                                // Only the exact text "0.0" is rewritten, while "1.0" or "0.00"
                                // pass unchanged.
                                String num = rs.getString(index + 1);

                                if (StringUtils.stringIsBlank(num)) {
                                    num = ""; //$NON-NLS-1$
                                }

                                // Report a zero value as a plain "0"
                                if (num != null && num.equals("0.0")) { //$NON-NLS-1$
                                    num = "0"; //$NON-NLS-1$
                                }
                                row.add(num);
                                break;
                            }

                            default: {

                                String rsString = rs.getString(index + 1);

                                if (StringUtils.stringIsBlank(rsString)) {
                                    rsString = ""; //$NON-NLS-1$
                                }

                                row.add(rsString);
                                break;
                            }

                        }
                    }

                    // Add the row
                    drs.addRow(row);
                    ++rowCount;

                    if (!rs.next()) {
                        break;
                    }
                }

        } catch (final SQLException sqlexception) {
            SystemUtils.traceDumpException(null, "JdbcUtils.copy Error", sqlexception); //$NON-NLS-1$
            throw sqlexception;
        }

        Log.debug("Copied result set containing " + rowCount + " rows"); //$NON-NLS-1$ //$NON-NLS-2$
        return drs;
    }


    // Maps a JDBC column type to a UCM field type code
    private static int getFieldType(final ResultSetMetaData md, final int posn) throws SQLException {
        int ucmType = -1;

        final int columnType = md.getColumnType(posn);

        switch (columnType) {
            case Types.NVARCHAR:
            case Types.VARCHAR:
                ucmType = 6;
                break;

            case Types.BIT:
                ucmType = 1;
                break;

            // Number Types
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
                ucmType = 3;
                // Integer types and DECIMAL or NUMERIC with scale 0 keep code 3. For example, a
                // NUMERIC(10,2) column has scale 2 and falls through to code 4.
                if ((columnType != Types.DECIMAL && columnType != Types.NUMERIC) || md.getScale(posn) == 0) {
                    break;
                }
                // decimals with a scale fall through to the float type

            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                ucmType = 4;
                break;

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                ucmType = 7;
                break;

            case Types.LONGVARCHAR:
                ucmType = 6;
                break;

            case Types.CHAR:
                ucmType = 2;

                // CHAR(1) gets code 2, while wider CHAR columns get 6 like VARCHAR.
                if (md.getColumnDisplaySize(posn) > 1) {

                    ucmType = 6;
                }

                break;

            // Date Types
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                ucmType = 5;
                break;

            case Types.BLOB:
                ucmType = 9;
                break;

            // Unlisted types such as CLOB get the same code as VARCHAR.
            default:
                ucmType = 6;
                break;
        }
        return ucmType;
    }

}
