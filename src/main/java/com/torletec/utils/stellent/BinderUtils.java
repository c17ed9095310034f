package com.torletec.utils.stellent;

import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;

import intradoc.data.DataBinder;
import intradoc.data.DataException;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class BinderUtils {

	/**
	 * Returns a string value from the passed-in binder, null if blank
	 * @param binder
	 * @param name
	 * @return
	 */
	public static String getBinderStringValue(DataBinder binder, String name) {
		
        String value = binder.getLocal(name);
        // Blank is returned as null, so callers need only one check.
        if (StringUtils.stringIsBlank(value))
    		return null;

		return value;

	}

	/**
	 * Adds a String value to the binder, empty string if value is blank
	 * @param binder
	 * @param name
	 */
	public static void addParamToBinder(DataBinder binder, String name, String value) {
	   // A blank value is stored as "", so the key is always present in local data afterwards.
	   if (StringUtils.stringIsBlank(value))
	      binder.putLocal(name, "");
	   else
	      binder.putLocal(name, value);

	}

	/**
	 * Adds a Integer value to the binder, empty string if value is null
	 * @param binder
	 * @param name
	 */
	public static void addIntParamToBinder(DataBinder binder, String name, Integer value) {
	   if (value == null)
	      binder.putLocal(name, "");
	   else
	      binder.putLocal(name, value.toString());

	}

	/**
	 * Adds a Float value to the binder, empty string if value is null
	 * @param binder
	 * @param name
	 */ 
	public static void addFloatParamToBinder(DataBinder binder, String name, Float value) {
	   if (value == null)
	      binder.putLocal(name, "");
	   else
	      binder.putLocal(name, value.toString());

	}
	
	/**
	 * Adds a Date value to the binder, empty string if value is null
	 * @param binder
	 * @param name
	 */ 
	public static void addDateParamToBinder(DataBinder binder, String name, Date value) {
	   if (value == null)
	      binder.putLocal(name, "");
	   else
	      addParamToBinder(binder, name, DateFormatter.getTimeStamp(value));

	}

	/**
	 * Returns a date value from the passed-in binder
	 * @param binder
	 * @param name
	 * @throws DataException if date string invalid
	 * @return
	 */
	public static Date getBinderDateValue(DataBinder binder, String name) throws DataException {
		
        String datestr = binder.getLocal(name);
        
        if (!StringUtils.stringIsBlank(datestr)) {
            
        	try {
        		// A value with no space is taken as date only, and " 00:00" is appended so the
        		// system pattern can parse it with a time part. Parsing uses the shared format
        		// from DateFormatter, which stays null if its static setup failed.
        		if(!datestr.contains(" "))
        			datestr = datestr + " 00:00"; // if no time part is passed, default to midnight
        		return DateFormatter.getSystemSimpleDateFormat().parse(datestr);
            } catch (ParseException e) {
                throw new DataException("Expected a date value for '" + datestr + "', failed to parse date. " + e.toString(), e);
            }
        
        }

        return null;

	}
	
	/**
	 * Adds a boolean value to the binder as "1" or "0"
	 * @param binder
	 * @param name
	 */ 
	public static void addBooleanParamToBinder(DataBinder binder, String name, boolean value) {
		if (value)
			binder.putLocal(name, "1");
		else 
			binder.putLocal(name, "0");

	}

	/**
	 * Adds a boolean value to the binder, empty string if null value passed in allowed
	 * @param binder
	 * @param name
	 */ 
	public static void addBooleanParamToBinderAllowNull(DataBinder binder, String name, Boolean value) {
		if (value == null)
			binder.putLocal(name, "");
		else if (value)
			binder.putLocal(name, "1");
		else 
			binder.putLocal(name, "0");

	}

	/**
	 * Returns an integer value from the passed-in binder
	 * @param binder
	 * @param name
	 * @throws DataException if integer string invalid
	 * @return
	 */
	public static Integer getBinderIntegerValue(DataBinder binder, String name) throws DataException {
		
        String valStr = binder.getLocal(name);
        
        if (!StringUtils.stringIsBlank(valStr)) {
            
        	try {
                // Signs are accepted, but spaces, decimals and values past the int range throw.
                // The DataException carries the message only, not the cause.
                return new Integer(Integer.parseInt(valStr));
            } catch (NumberFormatException e) {
            	String msg = "Expected an integer for '" + name + "', got value: '" + valStr + "'";
                Log.error(msg);
            	throw new DataException(msg);
            }
        
        }
        
        return null;

	}
	

	/**
	 * Returns a float value from the passed-in binder
	 * @param binder
	 * @param name
	 * @throws DataException if a float string invalid
	 * @return
	 */
	public static Float getBinderFloatValue(DataBinder binder, String name) throws DataException {
		
        String valStr = binder.getLocal(name);
        
        if (!StringUtils.stringIsBlank(valStr)) {
            
        	try {
                return new Float(Float.parseFloat(valStr));
            } catch (NumberFormatException e) {
            	String msg = "Expected a float for '" + name + "', got value: '" + valStr + "'";
                Log.error(msg);
            	throw new DataException(msg);
            }
        
        }
        
        return null;

	}
	
	/**
	 * Returns a boolean value from the passed-in binder
	 * @param binder
	 * @param name
	 * @return
	 */
	public static boolean getBinderBoolValue(DataBinder binder, String name) {
		
        String valueStr = binder.getLocal(name);
        
        // Any non-blank value other than "0" reads as true, so "false" or "no" also give true.
        if (StringUtils.stringIsBlank(valueStr) || valueStr.equals("0"))
    		return false;
        
		return true;

	}
	
	/**
	 * Returns a boolean value from the passed-in binder, allowing the value to be null
	 * @param binder
	 * @param name
	 * @return
	 */
	public static Boolean getBinderBoolValueAllowNull(DataBinder binder, String name) {
		
        String valueStr = binder.getLocal(name);
        if(StringUtils.stringIsBlank(valueStr))
    		return null;
        // Blank gives null; otherwise the rule is the same as getBinderBoolValue.
        return new Boolean(!valueStr.equals("0"));
	}

	/**
	 * Adds a map to the binder as local fields
	 * @param map
	 * @param binder
	 */ 
	public static void addMappingToBinder(Hashtable map, DataBinder binder) {
		
		Iterator i = map.entrySet().iterator(); 
		while(i.hasNext())
		{
			Map.Entry entry = (Map.Entry)i.next(); 
			// Keys and values must be Strings or the cast throws ClassCastException. A Hashtable
			// holds no null keys or values.
			binder.putLocal((String) entry.getKey(), (String) entry.getValue());
		}

		Log.debug("Added " + map.size() + " field-value pairs to binder");
		
		return;

	}

	/**
	 * Append a string value to a field in a binder
	 * @param binder
	 * @param name
	 * @return
	 */
	public static boolean appendToBinderParam(DataBinder binder, String name, String appendValue) {
		
        String value = binder.getLocal(name);
        // Only a non-blank existing value is appended to. Otherwise the binder is left unchanged
        // and false is returned.
        if (StringUtils.stringIsBlank(value))
    		return false;
        
        binder.putLocal(name, value + appendValue);

		return true;

	}
	
	/**
	 * Returns an idcToken as a string &idcToken=12345...
	 * @param binder
	 * @return
	 */
	public static String appendIdcTokenToUrl(DataBinder binder)
	{
		String idcToken = "";
        // Returns "" when there is no token, so the result can always be concatenated onto a URL.
        if (!StringUtils.stringIsBlank(binder.getLocal("idcToken"))) {
            idcToken = "&idcToken=" + binder.getLocal("idcToken");
        }
		
		return idcToken;
	}
	
}
