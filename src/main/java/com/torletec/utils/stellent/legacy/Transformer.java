/*
 * Converts data binders and result sets between the LW (idcbean) model and the RIDC model in both
 * directions, copying each local key/value pair and each named result set. The binder methods hand
 * every result set to the matching convertRS overload. The LW-to-RIDC direction needs the caller's
 * IdcClient to create the binder and result sets, while the reverse direction builds LW objects
 * directly. When converting to RIDC, a blDateFormat local is filled in from the system date format
 * or a fixed default, unless the source already has one or the service is LOAD_USER_LOCALIZATION.
 * getNewBinder builds a fresh client just to return an empty RIDC binder, or null on failure.
 */
package com.torletec.utils.stellent.legacy;

import com.torletec.utils.Log;
import com.torletec.utils.stellent.DateFormatter;

import idcbean.data.LWDataBinder;
import idcbean.data.LWFieldInfo;
import idcbean.data.LWResultSet;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

/*
 * Converts binders and result sets between the LW and RIDC models
 */
public class Transformer {

	/*
	 * Convert old style LW DataBinder to RIDC DataBinder
	 */
	public static DataBinder convertToRIDCBinder(IdcClient idcClient, LWDataBinder lwdb) {

		DataBinder db = idcClient.createBinder();
		
		String service = lwdb.getLocal("IdcService");
		String logPrefix = "lw>ridc [" + service + "] "; // for lw20 binder
		
		// The flag records whether the source binder already carried blDateFormat; the copy loop
		// writes that value unchanged, and the defaulting step below must then leave it alone.
		boolean blDateFormatSet = false;
		Properties p = lwdb.getLocalData();
		for (Enumeration<?> keys = p.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			
			// only set the dateFormat from the lw20 binder if it exists
			if (key.equals("blDateFormat")){
				Log.debug(logPrefix + "Set blDateFormat from passed binder with value '" + p.getProperty(key) + "'");
				blDateFormatSet = true;
			}
			db.putLocal(key, p.getProperty(key));
		}
		for (Enumeration<?> keys = lwdb.getResultSetList(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			// Each result set goes through the LW-to-RIDC convertRS, which returns null for a null
			// LW result set, so addResultSet can receive null.
			db.addResultSet(key, convertRS(idcClient, lwdb.getResultSet(key)));
		}
		
		/*
		 *  if the lw20 binder didn't contain the blDateFormat then 
		 *  get the systemDateFormat and use that.
		 */
		if (!blDateFormatSet) { 

			/*
			 * DateFormatter is not used for the LOAD_USER_LOCALIZATION service call.
			 */
			if ( (service!=null) && service.equals("LOAD_USER_LOCALIZATION") ){ /// log as a warning on the LOAD_USER_LOCALIZATION service call
				// For LOAD_USER_LOCALIZATION no blDateFormat is set at all; only this warning is
				// logged.
				Log.warn(logPrefix + 
						"This is a localisation service call, ignore" +
						" DateFormatter error if it appears in the log4j log"
				);
			} else { /// try getting the system date format
				
				try { 

					String sdf = DateFormatter.getSystemDateFormat();
					// If getSystemDateFormat returns null, no blDateFormat is put and nothing is
					// logged; only a thrown exception leads to the fixed default in the catch
					// block.
					if (sdf!=null){
						db.putLocal("blDateFormat", sdf);
						Log.debug(logPrefix + "Defaulted blDateFormat to System Format: " + sdf);
					}
					
				} catch (Exception ex){ // set to default system format
					db.putLocal("blDateFormat", "dd/MM/yyyy {H:mm:ss [zzz]}!tEurope/London");
					Log.warn(logPrefix + 
							"Unable to retrieve System Date Format set blDateFormat to default of " + 
							"dd/MM/yyyy {H:mm:ss [zzz]}!tEurope/London"
					);					
				}}}
		return db;
	}

	/*
	 * Convert RIDC DataBinder to old style LW DataBinder
	 */
	
	public static LWDataBinder convertToLWBinder(DataBinder db) {

		LWDataBinder lwdb = new LWDataBinder();
		
		String service = db.getLocal("IdcService");
		String logPrefix = "lw<ridc [" + service + "] "; // for ridc binder
		
		// In this direction the date format is only logged; no default is applied when it is
		// absent.
		String dateFormat = db.getLocal("blDateFormat");
		if (dateFormat!=null) {
			Log.debug(logPrefix + "Set blDateFormat from passed binder with value '" + dateFormat + "'");
		}
		
		DataObject localData = db.getLocalData();
		Iterator<?> keys = localData.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// Values are read back through getLocal by key rather than taken from the DataObject's
			// entries.
			lwdb.putLocal(key, db.getLocal(key));
		}
		Iterator<?> i = db.getResultSetNames().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			lwdb.addResultSet(key, convertRS(db.getResultSet(key)));
		}
		
		return lwdb;
	}
	
	/*
	 * Convert LW result set to RIDC result set
	 */
	
	public static DataResultSet convertRS(IdcClient idcClient, LWResultSet rs) {
		DataResultSet drs = null;
		if (rs != null) {
			List<DataResultSet.Field> fieldList = new Vector<DataResultSet.Field>();
			drs = idcClient.getDataFactory().createResultSet();
			for (int i = 0; i < rs.getNumFields(); i++) {
				String fieldName = rs.getFieldName(i);

				DataResultSet.Field f = new DataResultSet.Field(fieldName);
				LWFieldInfo fi = new LWFieldInfo();
				// Type, fixed length and max length are copied only when LW field info is found;
				// otherwise the RIDC field keeps its defaults. LW codes 1 to 7 map to BOOLEAN,
				// CHAR, INT, FLOAT, DATE, STRING and BINARY; any other code leaves the type unset
				// but still copies the lengths.
				if (rs.getLWFieldInfo(fieldName, fi)) {
					switch (fi.m_type) {
					case 1:
						f.setType(DataResultSet.Field.Type.BOOLEAN);
						break;
					case 2:
						f.setType(DataResultSet.Field.Type.CHAR);
						break;
					case 3:
						f.setType(DataResultSet.Field.Type.INT);
						break;
					case 4:
						f.setType(DataResultSet.Field.Type.FLOAT);
						break;
					case 5:
						f.setType(DataResultSet.Field.Type.DATE);
						break;
					case 6:
						f.setType(DataResultSet.Field.Type.STRING);
						break;
					case 7:
						f.setType(DataResultSet.Field.Type.BINARY);
						break;
					}
					f.setFixedLen(fi.m_isFixedLen);
					f.setMaxLen(fi.m_maxLen);
				}
				fieldList.add(f);
			}
			drs.setFields(fieldList);
			
			// first() returns false for an empty set, so an empty LW set still yields an RIDC set
			// with fields but no rows; each row is copied whole via getAllValues.
			if (rs.first()) {
				do {
					drs.addRow(rs.getAllValues());
				} while (rs.next());
			}
		}
		return drs;
	}

	/*
	 * Convert RIDC result set to old style LW result set
	 */
	public static LWResultSet convertRS(DataResultSet drs) {
		LWResultSet rs = null;
		if (drs != null) {
			Vector<LWFieldInfo> fieldList = new Vector<LWFieldInfo>();
			rs = new LWResultSet();
			int j = 0;
			Iterator<?> fields = drs.getFields().iterator();
			while (fields.hasNext()) {
				DataResultSet.Field f = (DataResultSet.Field) fields.next();
				LWFieldInfo fi = new LWFieldInfo();
				fi.m_name = f.getName();
				fi.m_isFixedLen = f.isFixedLen();
				fi.m_index = j++;
				fi.m_maxLen = f.getMaxLen();
				// The mapping relies on the ordinal order of RIDC's Field.Type enum: ordinals 0 to
				// 6 become LW codes 1 to 7 by adding one, so ordinal 4 becomes code 5, which the
				// row loop treats as a date; ordinals 8 and 10 map to 7 and 4, and anything else
				// falls back to 6.
				int type = f.getType().ordinal();
				if (type <= 6) {
					fi.m_type = type + 1;
				} else if (type == 8) {
					fi.m_type = 7;
				} else if (type == 10) {
					fi.m_type = 4;
				} else {
					fi.m_type = 6;
				}

				fieldList.add(fi);
			}
			Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
			for (Iterator<?> rowIterator = drs.getRows().iterator(); rowIterator.hasNext();) {
				Vector<Object> values = new Vector<Object>();
				DataObject dobj = (DataObject) rowIterator.next();
				for (int i = 0; i < fieldList.size(); i++) {
					LWFieldInfo fi = fieldList.get(i);
					// Date columns are re-encoded as strings with DataObjectEncodingUtils, and a
					// missing date becomes an empty string; all other columns copy the raw value.
					if (fi.m_type == 5) { // date field
						Date d = dobj.getDate(fi.m_name);
						if (d != null) {
							values.add(DataObjectEncodingUtils.encodeDate(d));
						} else {
							values.add("");
						}
					} else {
						values.add(dobj.get(fi.m_name));
					}
				}
				rows.add(values);
			}
			// Each row vector is filled in fieldList order, so its values line up with the m_index
			// positions assigned from j.
			rs.init(fieldList, rows);
		}
		return rs;
	}

	/*
	 * Get an empty RIDC DataBinder
	 */
	
	public static DataBinder getNewBinder() {

		try {
			IdcClientManager mgr = new IdcClientManager();
			// A new manager and client are created on every call and used only as a binder
			// factory; on IdcClientException the error is logged and null is returned, so callers
			// must check for null.
			IdcClient idcClient = mgr.createClient("idc://");
			return idcClient.createBinder();

		} catch (IdcClientException e) {

			Log.error("Unable to create empty IDC DataBinder ["
					+ e.getMessage() + "]", e);
		}

		return null;
	}
	
	
}
