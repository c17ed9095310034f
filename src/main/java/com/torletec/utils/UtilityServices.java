package com.torletec.utils;

import com.torletec.utils.stellent.DateFormatter;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.LWFacade;
import com.torletec.utils.stellent.embedded.FWLog;
import com.torletec.utils.stellent.embedded.JdbcUtils;
import com.torletec.utils.stellent.embedded.OracleJDBCFacade;

import idcbean.data.LWDataBinder;
import idcbean.data.LWResultSet;

import intradoc.common.ServiceException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Each service reads its request parameters from m_binder locals and writes results back there.
 * getNodeStatus logs IOExceptions instead of throwing. The others wrap any failure in a
 * ServiceException with the cause message in brackets.
 */
public class UtilityServices extends Service {

	/***
	 * <strong>Service payload parameters:</strong><br><br>
	 * &nbsp;&nbsp;&nbsp;QueryName Name of query to parse SQL from<br><br>
	 * &nbsp;&nbsp;&nbsp;Provider (Optional) If you want to use a different Provider to the config default, set the value here.
	 * <strong>Output data</strong><br><br>
	 * &nbsp;&nbsp;&nbsp;Available_Queries List of available queries for the Workspace (when QueryName is not found)<br>
	 * <code>parsed_SQL_for_Query_<i>QueryName</i></code> The parsed SQL<br>
	 * <br>
	 * Get the parsed SQL string for a JDBC query for the default connection or the given Provider.
	 *
	 * @throws ServiceException
	 */
	public void getSQL() throws ServiceException {
		try {
			Workspace ws = m_workspace;
			String queryName = m_binder.getLocal("QueryName");
			if (queryName == null || queryName.length() == 0) {
				throw new Exception("Parameter QueryName must be set");
			}
			String provider = m_binder.getLocal("Provider");
			if (provider != null && provider.length() > 0) {
				Provider providerObj = Providers.getProvider(provider);
				if (providerObj == null) {
					throw new Exception("The Provider '" + provider + "' does not exist");
				}
				if (! providerObj.isProviderOfType("database")) {
					throw new Exception("The Provider '" + provider + "' is not for a database.");
				}
				// The named provider's workspace replaces the default one for both the query
				// lookup and the SQL parsing.
				ws = (Workspace) providerObj.getProvider();
			}
			String[] queries = ws.getQueryList();
			boolean qNotFound = true;
			// Names must match exactly, case included, and the loop stops at the first hit.
			for (int i = 0; i < queries.length && qNotFound; i++) {
				if (queries[i].equals(queryName)) {
					qNotFound = false;
				}
			}
			if (qNotFound) {
				// The comma-joined list is put in the binder before the exception is thrown, so
				// the binder holds it alongside the failure.
				String queryList = "";
				for (int i = 0; i < queries.length; i++) {
					if (i == 0) {
						queryList = queries[i];
					} else {
						queryList += "," + queries[i];
					}
				}
				m_binder.putLocal("Available_Queries", queryList);
				throw new Exception("QueryName '" + queryName + "' not found, for list of " + 
										"available queries for this workspace check the " + 
										"Available_Queries parameter returned by this service " + 
										"call.");
			}
			String sql = JdbcUtils.getSQL(ws, queryName, m_binder);
			// The output key carries the query name: QueryName=X gives parsed_SQL_for_Query_X.
			m_binder.putLocal("parsed_SQL_for_Query_" + queryName, sql);
		} catch (Exception e) {
			throw new ServiceException("Error when getting SQL string" + " [" + e.getMessage() + "]", e);
		}
	}

	/***
	 * <div style="font-weight:bold">Service payload parameters:</div><br>
	 * None required Other than standard configured service parameters<br><br>
	 * <div style="font-weight:bold">Output data</div><br>
	 * <code>CustomConnectionPoolDetails</code> Returns the details of the custom connection pool.
	 *
	 * @throws ServiceException
	 */
	public void getConnectionDetails() throws ServiceException {
		try {
			m_binder.putLocal("CustomConnectionPoolDetails", OracleJDBCFacade.dumpConnectionPoolDetails());
		} catch (Exception e) {
			throw new ServiceException("Error when getting custom connection pool details" + " [" + e.getMessage() + "]", e);
		}
	}

	/***
	 * Get the server node's status <br> 
	 * <div style="font-weight:bold">Notes:</div><br>
	 *The method looks for the presence of a text file<br>
	 * <code>NODE_STATUS.txt</code> in the directory given by the <code>idc.bin.dir</code> system property<br>
	 * that contains the cluster group status of the server.
	 * If no status file exists, the status is assumed to be <code>ACTIVE</code> and the status file will be created in the above directory
	 * if possible. If no status field exists in the status file, the status is set to <code>ACTIVE</code> and the file is re-written.
	 * Possible status values are:<br>
	 * <ul>
	 * <li><code>ACTIVE</code> Server is up and accepting connections as part of the cluster group</li>
	 * <li><code>INACTIVE</code> Server is up but not accepting connections as part of the cluster group</li>
	 * <li><code>MAINTENANCE</code> Server is up but currently in maintenance mode, do not pass any new connections</li>
	 * </ul>
	 * The service will change the status to <code>MAINTENANCE</code> if an unknown value is found in the status file.
	 * <br><br><div style="font-weight:bold">Service payload parameters</div><br>
	 * <ul>
	 * <li><code>useHTTPResponseCode</code> (optional) Set to 1 to force the HTTP response
	 * code to be <code>503 SERVER UNAVAILABLE</code> if the server is <code>INACTIVE</code> or <code>MAINTENANCE</code>.</li>
	 * </ul>
	 * <br><div style="font-weight:bold">Output data</div><br>
	 * <ul>
	 * <li><code>responseCode</code> - <code>503</code> (<code>SERVER UNAVAILABLE</code>) if <code>useHTTPResponseCode</code> is 1<br>
	 * and status is not <code>ACTIVE</code>, otherwise <code>200</code> (<code>OK</code>).</li>
	 * <li><code>srvrHost</code> - The server host name</li>
	 * <li><code>srvrIP</code> - The server IP address</li>
	 * <li><code>NODE_STATUS</code> - The status of the server cluster node</li>
	 * <li><code>NODE_STATUS_DESCRIPTION</code> - The description of the status returned</li>
	 * </ul>
	 * <br>
	 */
	public void getNodeStatus() throws ServiceException {
		final String STATUS_FIELD_NAME = "NODE_STATUS";
		final String STATUS_DESC_FIELD_NAME = "NODE_STATUS_DESCRIPTION";
		final String STATUS_IN = "ACTIVE";
		final String STATUS_IN_DESC = "Server is up and accepting connections as part of the cluster group";
		final String STATUS_OUT = "INACTIVE";
		final String STATUS_OUT_DESC = "Server is up but not accepting connections as part of the cluster group";
		final String STATUS_MAINTENANCE = "MAINTENANCE";
		final String STATUS_MAINTENANCE_DESC = "Server is up but currently in maintenance mode, do not pass any new connections";
		final String NODE_STATUS_FILE = "NODE_STATUS.txt";
		// Properties.store writes this as comment lines. It puts '#' before the first line, and
		// the later lines already start with '#', so they stay comments when the file is loaded.
		final String STATUS_FILE_HEADER =
	           "UCM Content Server cluster status file\r\n" + 
	           "# called by IdcService=GET_NODE_STATUS\r\n" + 
	           "# Valid " + STATUS_FIELD_NAME + " field values are:\r\n" + 
	           "# " + STATUS_IN + " - " + STATUS_IN_DESC + "\r\n" + 
	           "# " + STATUS_OUT + " - " + STATUS_OUT_DESC + "\r\n" + 
	           "# " + STATUS_MAINTENANCE + " - " + STATUS_MAINTENANCE_DESC + "\r\n" +
	           "# Use shortForm=1 to return status response in short format \r\n" +
	           "# of Status=<STATUS> [<HTTP response code]\r\n" +
	           "# Use useHTTPResponseCode=1 to return the HTTP status of 503,\r\n" +
	           "# server unavailable, if server is in " + STATUS_OUT + " or " + STATUS_MAINTENANCE + " mode\r\n";
		try {
			// Get the status file, check the status
			String statusFilePath = System.getProperty("idc.bin.dir") + "/" + NODE_STATUS_FILE;
			File statusFile = new File(statusFilePath);
			Properties statusProps = new Properties();
			if (! statusFile.exists()) {
				try {
					// The BinDir path only goes into the message. The outer catch logs it and
					// returns, so no status fields reach the binder.
					statusFile.createNewFile();
				} catch (IOException e) {
					String msg = "Failed to create node status file '" + statusFilePath + "'";
					Log.info(msg);
					statusFilePath = SharedObjects.getEnvironmentValue("BinDir") + "/" + NODE_STATUS_FILE;
					throw new IOException(msg + " [Alternate? - " + statusFilePath + "]");
				}
				// A newly created file starts the node as ACTIVE.
				statusProps.put(STATUS_FIELD_NAME, STATUS_IN);
				FileOutputStream out = new FileOutputStream(statusFile);
				try {
					statusProps.store(out, STATUS_FILE_HEADER);
				} finally {
					out.close();
				}
				FWLog.info("No status file found at '" + statusFile.getAbsolutePath().replaceAll("\\\\", "/") +
							"', putting server cluster " +
							"status to " + STATUS_IN + " mode.");
			}
			else {
				FileInputStream in = new FileInputStream(statusFile);
				try {
					statusProps.load(in);
				} finally {
					in.close();
				}
				if (! statusProps.containsKey(STATUS_FIELD_NAME)) {
					FWLog.info("No status found in status file '" + statusFile.getAbsolutePath().replaceAll("\\\\", "/") +
								"', putting server cluster " +
								"status to " + STATUS_IN + " mode.");
					// Rewriting with store keeps the other keys but replaces the file's comments
					// with the standard header.
					statusProps.put(STATUS_FIELD_NAME, STATUS_IN);
					FileOutputStream out = new FileOutputStream(statusFile);
					try {
						statusProps.store(out, STATUS_FILE_HEADER);
					} finally {
						out.close();
					}
				}
			}
			String status = (String) statusProps.get(STATUS_FIELD_NAME);
			// Values compare case-sensitively, so "active" counts as unknown. An unknown value
			// turns into MAINTENANCE and is saved under NODE_STATUS_unknown_status_value so the
			// rewrite does not lose it.
			if (! (status.equals(STATUS_IN) ||
					status.equals(STATUS_OUT) ||
					status.equals(STATUS_MAINTENANCE))) {
				FWLog.error("Unexpected status of '" + status + "' found in status file '" + statusFile.getAbsolutePath() +
							"', putting server cluster status to " + STATUS_MAINTENANCE + " mode.");
				statusProps.put(STATUS_FIELD_NAME + "_unknown_status_value", status);
				status = STATUS_MAINTENANCE;
				statusProps.put(STATUS_FIELD_NAME, status);
				FileOutputStream out = new FileOutputStream(statusFile);
				try {
					statusProps.store(out, STATUS_FILE_HEADER);
				} finally {
					out.close();
				}
			}
			// After the check above, status is one of the three values, so exactly one description
			// is set.
			if (status.equals(STATUS_IN)) {
				m_binder.putLocal(STATUS_DESC_FIELD_NAME, STATUS_IN_DESC);
			}
			else if (status.equals(STATUS_OUT)) {
				m_binder.putLocal(STATUS_DESC_FIELD_NAME, STATUS_OUT_DESC);
			}
			else if (status.equals(STATUS_MAINTENANCE)) {
					m_binder.putLocal(STATUS_DESC_FIELD_NAME, STATUS_MAINTENANCE_DESC);
			}
			// Get server name and IP address
			InetAddress addr = InetAddress.getLocalHost();
			m_binder.putLocal("srvrHost", addr.getHostName());
			m_binder.putLocal("srvrIP", addr.getHostAddress());
			m_binder.putLocal(STATUS_FIELD_NAME, status);
			String useHTTP = m_binder.getLocal("useHTTPResponseCode");
			int responseCode = HttpURLConnection.HTTP_OK;
			// Only the exact value "1" enables this. Otherwise responseCode stays 200 even for
			// INACTIVE or MAINTENANCE.
			if (useHTTP != null && useHTTP.equals("1") && (status.equals(STATUS_OUT) || status.equals(STATUS_MAINTENANCE))) {
				m_httpImplementor.setServerTooBusy(true);
				responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
			}
			m_binder.putLocal("responseCode", String.valueOf(responseCode));
			// If the status has changed:
			// Update the local status
			if (status.equals(STATUS_IN) && !StaticNodeData.getInstance().getNodeActive()) {
				StaticNodeData.getInstance().setNodeActive(true);
				FWLog.info("Server node status is " + STATUS_IN + " [" + STATUS_IN_DESC + "]");
			}
			else if (status.equals(STATUS_OUT) && StaticNodeData.getInstance().getNodeActive()) {
				StaticNodeData.getInstance().setNodeActive(false);
				FWLog.info("Server node status is " + STATUS_OUT + " [" + STATUS_OUT_DESC + "]");
			}
			else if (status.equals(STATUS_MAINTENANCE) && StaticNodeData.getInstance().getNodeActive()) {
				StaticNodeData.getInstance().setNodeActive(false);
				FWLog.info("Server node status is " + STATUS_MAINTENANCE + " [" + STATUS_MAINTENANCE_DESC + "]");
			}
		} catch (IOException e) {
			FWLog.error("Exception processing server node status file [" + e.getMessage() + "]", e);
    	}
    }
	   
	/**
	 * End-to-end check. It checks a temporary text file in, checks it out, and checks it in again
	 * as a second revision. It then runs a search for up to 10 results with empty QueryText and
	 * returns dDocName and dDocTitle as TestResults.
	 */
	public void getTestPage() throws ServiceException {
		try {
			// Set first so testPageDoc exists in the binder even when the check-in fails.
			m_binder.putLocal("testPageDoc", "");
			File file = File.createTempFile("test page", ".txt");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(("Ecs base utils test page " + (new Date().toString())).getBytes());
			FileUtils.readBytesToFile(baos, file);
			Hashtable metadata = new Hashtable();
			metadata.put("dDocTitle", "ecs base utils test page");
			metadata.put("dSecurityGroup", "Public");
			metadata.put("dDocType", "Document");
			metadata.put("dDocAuthor", "ecstest");
			metadata.put("xComments", "First revision");
			Calendar calendar = Calendar.getInstance();
			// dOutDate is set to one day from now.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			String dOutDate = DateFormatter.getTimeStamp(calendar.getTime());
			Log.debug("dOutDate = " + dOutDate);
			metadata.put("dOutDate", dOutDate);
			LWDocument document = new LWDocument();
			document.useDatabase();
			document.setAttributes(metadata);
			document.checkin(file);
			document.getId();
			String docName = document.getDocName();
			document.checkout();
			document.setAttribute("xComments", "Second revision");
			document.checkin(file);
			m_binder.putLocal("testPageDoc", docName);
			// Get a search result set
			LWFacade lwf = new LWFacade();
		    LWDataBinder binder = new LWDataBinder();
		    binder.putLocal("ResultCount","10");
		    binder.putLocal("QueryText", "");
		    binder.putLocal("IdcService", "GET_SEARCH_RESULTS");
		    LWResultSet lwrs = lwf.executeService(binder, "SearchResults");
		    // With no search result set, TestResults is not added.
		    if (lwrs != null) {
		    	String[] cols = {"dDocName", "dDocTitle"};
		    	DataResultSet rs = new DataResultSet(cols);
			    for (lwrs.first(); lwrs.isRowPresent(); lwrs.next()) {
			    	Vector row = new Vector();
			    	row.add(lwrs.getStringValue("dDocName"));
			    	row.add(lwrs.getStringValue("dDocTitle"));
			    	rs.addRow(row);
			    }
			    m_binder.addResultSet("TestResults", rs);
		    }
		} catch (Exception e) {
			throw new ServiceException("Error creating test page" + " [" + e.getMessage() + "]", e);
		}
	}
}
