/*
 * Starts one content server for the whole class, with a fresh directory, a JDBC pool named
 * reports, a page directory holding a test page and a locale strings file. The tests then drive
 * the component's services over HTTP through call and over the binder port, run its script
 * functions through that page and through direct evaluate calls, and call its audit filter. The
 * static fields code and last hold the status and connection of the latest call, so assertions on
 * them must come right after the call they check. handles counts the open descriptors on a file,
 * so tests can check that a service closes what it reads.
 */
package com.torletec.utils;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torletec.utils.audit.Services;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.server.Service;
import intradoc.shared.UserData;
import standin.ContentServer;
import standin.HdaForm;

/**
 * The component's services, script functions and filters in the stand-in content server.
 */
public class ComponentServicesTest {
	static ContentServer server;
	/**
	 * The nanoTime suffix gives each run a new directory, so a NODE_STATUS.txt or page left by an
	 * earlier run is never picked up.
	 */
	static File dir = new File("target/services-test-" + System.nanoTime());
	/**
	 * Overwritten by every call, together with last.
	 */
	static int code;
	static HttpURLConnection last;

	@BeforeClass
	public static void start() throws Exception {
		Properties config = standin.HostConfig.load(dir);
		// Turns on the Service-Time response header that filtersMarkTheRequestAndAuditIt reads.
		config.setProperty("ECS_LOG_INCLUDE_SERVICE_AUDIT_TIME_IN_HEADER", "1");
		// One pool, reports, whose min and initial limits are 0; the details test expects it to be
		// described without ever reaching the configured address.
		config.setProperty("ECS_CONN_POOL_LIST", "reports");
		config.setProperty("ECS_CONN_POOL_STRING_reports", "jdbc:oracle:thin:@127.0.0.1:1:none");
		config.setProperty("ECS_CONN_POOL_USER_reports", "rep");
		config.setProperty("ECS_CONN_POOL_MIN_LIMIT_reports", "0");
		config.setProperty("ECS_CONN_POOL_MAX_LIMIT_reports", "2");
		config.setProperty("ECS_CONN_POOL_INITIAL_LIMIT_reports", "0");
		File pages = new File(dir, "pages");
		pages.mkdirs();
		// The page calls each function once: unescapeHtml, formatDateRelative, ecslc with a known
		// and a missing key, log4j, and other(), which the expected output shows is left as
		// literal text.
		Files.write(new File(pages, "test.htm").toPath(), ("<p><$unescapeHtml(text)$>|<$formatDateRelative(when)$>|<$ecslc(\"title\", lang, who)$>"
				+ "|<$ecslc(\"missing\", \"en-GB\")$>|<$log4j(\"from a page\")$>|<$other()$></p>").getBytes("UTF-8"));
		// The key is the language code with its dash turned into a dot, and {0} takes the third
		// ecslc argument: ("title", "en-GB", "x") gives "Title x".
		Files.write(new File(dir, "strings.properties").toPath(), "en.GB.title=Title {0}\n".getBytes("UTF-8"));
		config.setProperty("PageDir", pages.getPath());
		config.setProperty("LocaleStringsFile", new File(dir, "strings.properties").getPath());
		// The node-status test keeps NODE_STATUS.txt in dir, the directory this property names.
		System.setProperty("idc.bin.dir", dir.getPath());
		// Started only after every setting and file above is in place.
		server = ContentServer.start(config);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** A GET to the host as a browser sends it; the answer's binder locals. */
	static Properties call(String query) throws Exception {
		last = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + "/idc/idcplg?" + query).openConnection();
		last.setConnectTimeout(5000);
		last.setReadTimeout(5000);
		code = last.getResponseCode();
		// From status 400 on, getInputStream throws, so the error stream is read instead; this is
		// how tests see StatusMessage on 500 and 503 answers.
		InputStream in = code < 400 ? last.getInputStream() : last.getErrorStream();
		HdaForm form = HdaForm.read(new BufferedReader(new InputStreamReader(in, "UTF-8")));
		in.close();
		// Only the locals are returned; result sets need the binder port, as in
		// serviceListsByRightsAndSubServices.
		return form.local;
	}

	/** The handles this process holds open on the file (Linux /proc; none counted without it). */
	static int handles(File f) throws Exception {
		int n = 0;
		// listFiles gives null where /proc/self/fd does not exist, and the loop guard then returns
		// 0, so before-and-after comparisons still pass there.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; fds != null && i < fds.length; i++) {
			try {
				// toRealPath resolves f as the descriptor links do; a missing file or a vanished
				// descriptor throws IOException and is not counted.
				if (Files.readSymbolicLink(fds[i].toPath()).equals(f.toPath().toRealPath())) n++;
			} catch (java.io.IOException e) {
				// closed meanwhile
			}
		}
		return n;
	}

	@Test
	public void nodeStatusFromTheStatusFile() throws Exception {
		File status = new File(dir, "NODE_STATUS.txt");
		status.delete();
		// With no status file the service answers ACTIVE and creates the file, as the next
		// assertion checks.
		assertEquals("ACTIVE", call("IdcService=GET_NODE_STATUS").getProperty("NODE_STATUS"));
		assertTrue(status.exists());
		Files.write(status.toPath(), "NODE_STATUS=INACTIVE\n".getBytes());
		// The counts taken before and after the call must be equal, which shows the service closed
		// the status file it read.
		int open = handles(status);
		Properties p = call("IdcService=GET_NODE_STATUS");
		assertEquals(200, code);
		assertEquals("INACTIVE", p.getProperty("NODE_STATUS"));
		assertEquals(open, handles(status));
		// Lowercase "active" is not a known value: with useHTTPResponseCode=1 the answer is 503
		// with MAINTENANCE, and the service writes a NODE_STATUS_unknown_status_value line into
		// the file.
		Files.write(status.toPath(), "NODE_STATUS=active\n".getBytes());
		p = call("IdcService=GET_NODE_STATUS&useHTTPResponseCode=1");
		assertEquals(503, code);
		assertEquals("MAINTENANCE", p.getProperty("NODE_STATUS"));
		assertEquals("503", p.getProperty("responseCode"));
		assertTrue(new String(Files.readAllBytes(status.toPath())).contains("NODE_STATUS_unknown_status_value=active"));
		// Removed so the next test starts with no status file.
		status.delete();
	}

	@Test
	public void sqlOfNamedQueriesAndTheAvailableList() throws Exception {
		// The reply key is parsed_SQL_for_Query_ followed by the query name, and dID=7 appears
		// quoted as '7'.
		Properties p = call("IdcService=GET_SQL&QueryName=QdocInfo&dID=7");
		assertTrue(p.getProperty("parsed_SQL_for_Query_QdocInfo").endsWith("Revisions.dID='7'"));
		p = call("IdcService=GET_SQL&QueryName=QlatestIDByName&dDocName=A&Provider=SystemDatabase");
		assertEquals("SELECT MAX(dID) dID FROM Revisions WHERE dDocName='A'", p.getProperty("parsed_SQL_for_Query_QlatestIDByName"));
		// An unknown query gives status 500 and a comma list of the known ones; the regex accepts
		// QdocInfo as a whole entry at the start, the middle or the end.
		p = call("IdcService=GET_SQL&QueryName=Qnone");
		assertEquals(500, code);
		assertTrue(p.getProperty("Available_Queries").matches("(.*,)?QdocInfo(,.*)?") && p.getProperty("Available_Queries").contains("QlatestIDByName"));
		assertTrue(p.getProperty("StatusMessage").contains("QueryName 'Qnone' not found"));
		assertTrue(call("IdcService=GET_SQL&QueryName=QdocInfo&Provider=Nope").getProperty("StatusMessage")
				.contains("The Provider 'Nope' does not exist"));
	}

	@Test
	public void connectionPoolDetails() throws Exception {
		// Constructed before the call so the details service has the reports pool to describe; the
		// object itself is not kept.
		new com.torletec.utils.stellent.embedded.OracleJDBCFacade(null, "reports");
		Properties p = call("IdcService=GET_CONNECTION_DETAILS");
		assertEquals(200, code);
		String details = p.getProperty("CustomConnectionPoolDetails");
		// Lines in the details text end with <br/> followed by a bare \r; the message argument
		// prints the whole text when the check fails.
		assertTrue(details, details.contains("Number of configured pools: 1<br/>\r<br/>\rConnection Pool: reports"));
		assertTrue(details, details.contains("URL          : jdbc:oracle:thin:@127.0.0.1:1:none<br/>\rUser         : rep"));
	}

	@Test
	public void serviceListsByRightsAndSubServices() throws Exception {
		HdaForm form = new HdaForm();
		form.local.setProperty("IdcService", "GET_SERVICE_LIST");
		form.local.setProperty("rightsLevel", "2");
		// Sent over the binder port because rsServices is a result set, which call drops.
		HdaForm.Table t = standin.HostConfig.exchange(form, server.getBinderPort()).resultSets.get("rsServices");
		String all = t.rows.toString();
		// Rows print as [name, type, rights, component]; at rightsLevel 2 a sub-service needing
		// rights 2 is listed while DOC_INFO is not.
		assertTrue(all.contains("[CHECKIN_NEW_SUB, SubService, 2, standin]"));
		assertTrue(all.contains("[GET_SQL, Service, 0, ECSBaseUtils]"));
		assertFalse(all.contains("DOC_INFO"));
		// The form is reused, so rightsLevel stays 2 and only sub-services are dropped.
		form.local.setProperty("excludeSubServices", "1");
		assertFalse(standin.HostConfig.exchange(form, server.getBinderPort()).resultSets.get("rsServices").rows.toString().contains("SubService"));
		form.local.setProperty("IdcService", "GET_PUBLIC_SERVICE_LIST");
		assertFalse(standin.HostConfig.exchange(form, server.getBinderPort()).resultSets.get("rsServices").rows.toString().contains("CHECKIN"));
		form.local.setProperty("IdcService", "GET_SERVICE_LIST");
		// A non-numeric rightsLevel is refused with a message that quotes the value.
		form.local.setProperty("rightsLevel", "x");
		assertTrue(standin.HostConfig.exchange(form, server.getBinderPort()).local.getProperty("StatusMessage").contains("rightsLevel=x"));
	}

	@Test
	public void documentServicesRefuseBadInput() throws Exception {
		assertEquals("templateId must be passed", call("IdcService=GENERATE_DOCUMENT&dDocTitle=t").getProperty("StatusMessage"));
	}

	@Test
	public void scriptFunctionsOnAPageFromTheRequest() throws Exception {
		// Five seconds beyond two days keeps the relative text at "2 days" even if the request is
		// slow.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L - 5000;
		// The query value decodes once to "&lt;b&gt;&amp;", which unescapeHtml turns into "<b>&".
		URL page = new URL("http://127.0.0.1:" + server.getHttpPort() + "/idc/pages/test.htm?text=%26lt%3Bb%26gt%3B%26amp%3B&when="
				+ twoDaysAgo + "&lang=en-GB&who=x");
		// The \A delimiter makes the whole body one token; a missing ecslc key prints the key
		// itself and log4j prints nothing.
		assertEquals("<p><b>&|2 days|Title x|missing||<$other()$></p>", new java.util.Scanner(page.openStream(), "UTF-8").useDelimiter("\\A").next());
		UserData user = new UserData();
		user.setName("jdoe");
		// A context with a user gets past the user check, so only the argument count fails: ecslc
		// needs at least 2.
		Service cxt = ContentServer.serviceContext(new DataBinder(), user);
		try {
			server.evaluate("ecslc", cxt, "title");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("!csScriptEvalNotEnoughArgs,ecslc,2", e.getMessage());
		}
		try {
			server.evaluate("unescapeHtml", ContentServer.serviceContext(new DataBinder(), null), "x");
			fail();
		} catch (ServiceException e) {
			assertEquals("!csUserDataNotAvailable,unescapeHtml", e.getMessage());
		}
		try {
			// A context whose every lookup returns null is not a Service, and the function refuses
			// it with a ServiceException.
			server.evaluate("unescapeHtml", name -> null, "x");
			fail();
		} catch (ServiceException e) {
			assertEquals("!csScriptMustBeInService,unescapeHtml,Service", e.getMessage());
		}
	}

	@Test
	public void filtersMarkTheRequestAndAuditIt() throws Exception {
		File log = new File("target/ecs-server.log");
		// The log's length before the call lets the date check look only at what this test
		// appended.
		long start = log.length();
		Properties p = call("IdcService=GET_CONNECTION_DETAILS&QUERY=audited");
		assertEquals("11.1.1.9.0", p.getProperty("csVersion"));
		assertEquals("1", p.getProperty("isOracleUCM"));
		assertTrue(Long.parseLong(p.getProperty("ecsTS")) <= System.currentTimeMillis());
		// Present because of the header setting at start-up.
		assertTrue(Long.parseLong(last.getHeaderField("Service-Time")) >= 0);
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("[GET_CONNECTION_DETAILS] ECS OracleJDBC Connection Pools"));
		// Audit fields are pipe-separated: date and time, one more field, service, user, client
		// address, a number, then the query string.
		assertTrue(text.matches("(?s).*\\|\\d{4}/\\d\\d/\\d\\d [0-9:.]+\\|[^|]+\\|GET_CONNECTION_DETAILS\\|anonymous\\|127.0.0.1\\|\\d+\\|IdcService=GET_CONNECTION_DETAILS&QUERY=audited.*"));
		assertTrue(text.substring((int) start).contains("|" + new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date()) + " "));
		// a response head without the exact "Content-type:" text is left as it is
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", "GET_CONNECTION_DETAILS");
		Service cxt = ContentServer.serviceContext(binder, null);
		cxt.setCachedObject("responseBuffer", new StringBuffer("Content-Type: text/html\r\n"));
		// doFilter is called directly with no workspace and must return CONTINUE.
		assertEquals(Services.CONTINUE, new Services().doFilter(null, binder, cxt));
		assertEquals("Content-Type: text/html\r\n", cxt.getCachedObject("responseBuffer").toString());
		// Static flag, reset in finally so later tests are audited as usual; while it is on, this
		// HTTP call gets no Service-Time header and no log entry.
		Services.AUDIT_SS_ONLY = true;
		try {
			long before = log.length();
			call("IdcService=GET_CONNECTION_DETAILS&QUERY=ssonly");
			assertNull(last.getHeaderField("Service-Time"));
			assertFalse(new String(Files.readAllBytes(log.toPath()), "UTF-8").substring((int) before).contains("ssonly"));
		} finally {
			Services.AUDIT_SS_ONLY = false;
		}
	}
}
