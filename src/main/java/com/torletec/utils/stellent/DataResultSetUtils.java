package com.torletec.utils.stellent;

import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;

import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DataResultSetUtils {

	/** 
	 * Returns a string value from a Stellent result set, 
	 * returns null if value is blank
	 * @param rs
	 * @param fieldName
	 * @return
	 */ 
	public static String getResultSetStringValue(DataResultSet rs, String fieldName) {
		
        String valueStr = ResultSetUtils.getValue(rs, fieldName);
        // Blank maps to null so callers need not tell an empty string from a missing value.
        if(StringUtils.stringIsBlank(valueStr))
    		return null;
        return valueStr;

	}


	/**
	 * Returns an integer value from a Stellent result set, 
	 * returns null if value is blank
	 * @param rs
	 * @param fieldName
	 * @throws DataException if integer value unparseable
	 * @return
	 */ 
	public static Integer getResultSetIntegerValue(DataResultSet rs, String fieldName) throws DataException {
		
        String valueStr = ResultSetUtils.getValue(rs, fieldName);
        Integer value = null;
        
        if (!StringUtils.stringIsBlank(valueStr)) {
            
        	try {
                // Same rules as Integer.parseInt: signs are allowed, while spaces, decimals and
                // overflow throw. The cause is not kept on the DataException.
                value = new Integer(valueStr);
            } catch (NumberFormatException e) {
            	String msg = "Expected an integer for '" + fieldName + "', got value: '" + valueStr + "'";
                Log.error(msg);
            	throw new DataException(msg);
            }
        
        }

		return value;

	}

	
	/**
	 * Returns a float value from a Stellent result set, 
	 * returns null if value is blank
	 * @param rs
	 * @param fieldName
	 * @throws DataException if float value unparseable
	 * @return
	 */ 
	public static Float getResultSetFloatValue(DataResultSet rs, String fieldName) throws DataException {
		
        String valueStr = ResultSetUtils.getValue(rs, fieldName);
        Float value = null;
        
        if (!StringUtils.stringIsBlank(valueStr)) {
            
        	try {
                // Float parsing also accepts "NaN", "Infinity" and a trailing type suffix, e.g.
                // "1.5f" gives 1.5.
                value = new Float(valueStr);
            } catch (NumberFormatException e) {
            	String msg = "Expected a float for '" + fieldName + "', got value: '" + valueStr + "'";
                Log.error(msg);
            	throw new DataException(msg);
            }
        
        }

		return value;

	}


	/**
	 * Returns a double value from a Stellent result set, 
	 * returns null if value is blank
	 * @param rs
	 * @param fieldName
	 * @throws DataException if double value unparseable
	 * @return
	 */ 
	public static Double getResultSetDoubleValue(DataResultSet rs, String fieldName) throws DataException {
		
        String valueStr = ResultSetUtils.getValue(rs, fieldName);
        Double value = null;
        
        if (!StringUtils.stringIsBlank(valueStr)) {
            
        	try {
                value = new Double(valueStr);
            } catch (NumberFormatException e) {
            	String msg = "Expected a double for '" + fieldName + "', got value: '" + valueStr + "'";
                Log.error(msg);
            	throw new DataException(msg);
            }
        
        }

		return value;

	}

	
	/**
	 * Returns a boolean value from a Stellent result set,
	 * false if there is no value or the value is "0"
	 * @param rs
	 * @param fieldName
	 * @return
	 */
	public static boolean getResultSetBoolValue(DataResultSet rs, String fieldName) {
		
        String valueStr = ResultSetUtils.getValue(rs, fieldName);
        // Any non-blank value other than "0" is true.
        if(StringUtils.stringIsBlank(valueStr) || valueStr.equals("0"))
    		return false;
        return true;

	}

	/**
	 * Returns a boolean value from a Stellent result set, possibly null
	 * @param rs
	 * @param fieldName
	 * @return
	 */
	public static Boolean getResultSetBoolValueAllowNull(DataResultSet rs, String fieldName) {
		
        String valueStr = ResultSetUtils.getValue(rs, fieldName);
        if(StringUtils.stringIsBlank(valueStr))
    		return null;
        // Blank gives null; anything but "0" is true.
        return new Boolean(!valueStr.equals("0"));

	}
	
	/**
	 * Converts a hashtable into a result set
	 * @param map to convert
	 * @return result set with NAME and VALUE fields
	 */ 
	public static DataResultSet getResultSetFromMap(Hashtable map) {
		
		// Each row is NAME then VALUE. Row order follows Hashtable iteration, not insertion order,
		// and both key and value must be Strings.
		DataResultSet rs = new DataResultSet(new String[] {"NAME","VALUE"});
				
		Iterator i = map.entrySet().iterator(); 
		while(i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next(); 
			Vector v = new Vector();
			v.add((String) entry.getKey());
			v.add((String) entry.getValue());
			rs.addRow(v);
		}
	
		return rs;

	}
	
	
}
