/*
 * Runs one HTTP upload option per test through a TransferController built by Conf, against a
 * RecordingServer whose responder each test replaces to script the replies. The class registers
 * itself as the controller's TransferListener, so each callback appends a short tag to events.
 * Tests then check those tags together with the recorded requests once run returns. setUp writes
 * the ten-byte file d/a.txt under the temporary root. tearDown stops whichever server is current
 * at that point, which may be the HTTPS one installed by selfSignedServer. Recorded requests and
 * events build up across run calls within a test unless the test clears them.
 */
package zalderex.transfer.client.http;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;

import zalderex.upload.client.MApplicationTest;
import zalderex.testutil.RecordingServer;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.mdesign.AuthenticationPane;
import zalderex.transfer.client.util.Conf;

/**
 * HTTP upload options, each through the controller as Conf builds it.
 */
public class HTTPUploadOptionsTest implements TransferListener {

	RecordingServer server;
	File dir;
	File file;
	/**
	 * Filled by the listener methods at the end of the class, e.g. "done", "cancelled", or
	 * "failed:" followed by the exception message.
	 */
	List<String> events = new ArrayList<String>();
	Conf conf;
	TransferController controller;
	/**
	 * When true, the first dataRead callback cancels the controller and resets the flag, so cancel
	 * is called only once.
	 */
	boolean cancelOnData;
	/**
	 * Holds the exception last given to transferFailed, so a test can print its stack trace.
	 */
	ClientException failure;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		server = new RecordingServer();
		dir = tmp.getRoot();
		new File(dir, "d").mkdirs();
		file = new File(dir, "d/a.txt");
		FileOutputStream out = new FileOutputStream(file);
		// The ranges, chunk counts and checksums expected below are all derived from these ten
		// bytes.
		out.write("0123456789".getBytes());
		out.close();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds a fresh Conf and controller on each call, adds this test as listener, and begins with
	 * the single source path. The props come in name/value pairs and are applied after the
	 * defaults, so a test can override url. With threaded set to false, the tests read the
	 * requests right after begin returns.
	 */
	void run(String source, String... props) {
		conf = new Conf(null);
		conf.loadResources("zalderex/transfer/client/util/resources");
		conf.getProperties().setProperty("url", server.url("/up/"));
		conf.getProperties().setProperty("threaded", "false");
		for (int i = 0; i < props.length; i += 2) conf.getProperties().setProperty(props[i], props[i + 1]);
		controller = conf.getTransferController(null);
		controller.addTransferListener(this);
		controller.setSource(new ArrayList(Arrays.asList(source)));
		controller.begin();
	}

	/**
	 * Keys each multipart part by its field name, or by "file:" plus the file name when the part
	 * has one. The part array is read as name, file name, body. For example, the upload of a.txt
	 * becomes "file:a.txt" mapped to its content. A later part with the same key replaces an
	 * earlier one.
	 */
	static Map<String, String> fields(RecordingServer.Request r) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (Object[] p : r.parts()) {
			m.put(p[1] == null ? (String) p[0] : "file:" + p[1], new String((byte[]) p[2]));
		}
		return m;
	}

	/**
	 * The CRC32 of the string's default-charset bytes, as decimal text; this is the form the
	 * checksum header is compared against.
	 */
	static String crc(String s) {
		CRC32 c = new CRC32();
		c.update(s.getBytes());
		return String.valueOf(c.getValue());
	}

	/** Answers HEAD for the named upload name with its size (and checksum), 404 for others; 200 otherwise. */
	void headAnswers(final String name, final String size, final String checksum) {
		// The upload name is read from the request's filename header. Any other name gets 404,
		// which the rename test relies on to see the new name as free.
		server.responder = new RecordingServer.Responder() {
			public Object[] respond(RecordingServer.Request r, HttpExchange ex) {
				if (!r.method.equals("HEAD")) return new Object[] { 200, "" };
				if (!name.equals(r.header("filename"))) return new Object[] { 404, "" };
				ex.getResponseHeaders().add("size", size);
				if (checksum != null) ex.getResponseHeaders().add("checksum", checksum);
				return new Object[] { 200, "" };
			}
		};
	}

	@Test
	public void resumeSendsTheRestOnlyWhenTheChecksumMatches() throws Exception {
		// The server claims 4 bytes are already stored, with the CRC of "0123", which matches the
		// start of the file. So only bytes 4 to 9 are sent: the range is "bytes 4-9/10" and the
		// body is "456789".
		headAnswers("a.txt", "4", crc("0123"));
		run(file.getPath(), "resume", "crc");
		RecordingServer.Request head = server.requests("HEAD").get(0);
		assertEquals("crc", head.header("checksum"));
		RecordingServer.Request post = server.requests("POST").get(0);
		assertEquals("bytes 4-9/10", post.header("Content-Range"));
		assertEquals("456789", fields(post).get("file:a.txt"));
		assertTrue(events.toString(), events.contains("done"));
		// wrong checksum answer: the whole file goes again
		headAnswers("a.txt", "4", "12345");
		run(file.getPath(), "resume", "crc");
		// The first run's POST is still recorded, so this run's upload is at index 1. No
		// Content-Range header means the whole file was sent.
		post = server.requests("POST").get(1);
		assertNull(post.header("Content-Range"));
		assertEquals("0123456789", fields(post).get("file:a.txt"));
	}

	@Test
	public void chunksCarryTheirFieldsAndRebuildTheFile() throws Exception {
		// Chunk size 4 over 10 bytes gives 3 chunks of 4, 4 and 2 bytes. Chunk ids count from 1,
		// and the pattern part{0} names them a.txt.part1 to a.txt.part3.
		run(file.getPath(), "chunksize", "4", "param1", "chunkextension", "value1", "part{0}");
		List<RecordingServer.Request> posts = server.requests("POST");
		assertEquals(3, posts.size());
		String rebuilt = "";
		for (int i = 0; i < 3; i++) {
			Map<String, String> f = fields(posts.get(i));
			assertEquals(String.valueOf(i + 1), f.get("chunkid"));
			assertEquals("3", f.get("chunkamount"));
			assertEquals("a.txt", f.get("chunkbase"));
			rebuilt += f.get("file:a.txt.part" + (i + 1));
		}
		assertEquals("0123456789", rebuilt);
		// chunkmode onflyrange: the file itself is read by range
		run(file.getPath(), "chunksize", "4", "chunkmode", "onflyrange");
		// Skips the three POSTs left over from the first run.
		posts = server.requests("POST").subList(3, server.requests("POST").size());
		assertEquals(3, posts.size());
		// The last of the three chunks starts at offset 8, so it covers bytes 8 to 9 of 10 and
		// reports offset 8.
		assertEquals("bytes 8-9/10", posts.get(2).header("Content-Range"));
		assertEquals("89", fields(posts.get(2)).get("file:a.txt"));
		assertEquals("8", fields(posts.get(2)).get("chunkonflyoffset"));
		// the chunk's cap holds for single-byte reads too; listeners get 1 per byte
		final List<Long> seen = new ArrayList<Long>();
		// A stream used on its own, not through the server; the override records each size passed
		// to listeners.
		TriggeredInputStream in = new TriggeredInputStream(new ByteArrayInputStream("abc".getBytes()), null) {
			protected void notifyListeners(long size) { seen.add(size); }
		};
		// With a cap of 2 on 3 bytes of input, the third read returns -1 even though 'c' is still
		// unread.
		in.setMaxlength(2);
		assertEquals('a', in.read());
		assertEquals('b', in.read());
		assertEquals(-1, in.read());
		assertEquals("[1, 1]", seen.toString());
	}

	@Test
	public void overwriteProbesAndRenames() throws Exception {
		// HEAD reports a.txt as present with its full size 10, so each rename mode must choose a
		// new name. That new name is probed once more and gets 404, which makes two HEADs.
		headAnswers("a.txt", "10", null);
		// Regexes for the expected names: a_1.txt, a(1).txt, and a_ followed by digits.
		String[][] cases = { { "indexrename", "a_1\\.txt" }, { "indexrename2", "a\\(1\\)\\.txt" }, { "timerename", "a_\\d+\\.txt" } };
		for (String[] c : cases) {
			// Clearing per case keeps the HEAD count and the POST at index 0 tied to the current
			// run; events are not cleared.
			server.requests.clear();
			run(file.getPath(), "overwrite", c[0]);
			assertEquals(2, server.requests("HEAD").size());
			String name = fields(server.requests("POST").get(0)).keySet().toString();
			assertTrue(name, name.matches(".*file:" + c[1] + ".*"));
		}
		server.requests.clear();
		// With overwrite set to false, the existing file stops the upload: no POST is sent and a
		// failure event is recorded.
		run(file.getPath(), "overwrite", "false");
		assertEquals(0, server.requests("POST").size());
		assertTrue(events.toString(), events.contains("failed:overwrite not allowed"));
	}

	@Test
	public void checksumHeaderMatchesTheFile() throws Exception {
		run(file.getPath(), "checksum", "crc");
		// The header carries the CRC of the ten bytes as decimal text. Because requests
		// accumulate, the md5 run's POST is at index 1.
		assertEquals(crc("0123456789"), server.requests("POST").get(0).header("checksum"));
		run(file.getPath(), "checksum", "md5");
		assertEquals("781e5e245d69b566979b86e28d23f2c7", server.requests("POST").get(1).header("checksum"));
	}

	@Test
	public void putWithMkcolAndNone() throws Exception {
		server.responder = new RecordingServer.Responder() {
			public Object[] respond(RecordingServer.Request r, HttpExchange ex) {
				// HEAD always gets 404, so every folder looks missing and is created; the other
				// methods get 201.
				return new Object[] { r.method.equals("HEAD") ? 404 : 201, "" };
			}
		};
		new File(dir, "deep/a").mkdirs();
		// Moves d to deep/a/b, so a.txt ends up three folders below deep.
		assertTrue(new File(dir, "d").renameTo(new File(dir, "deep/a/b")));
		run(new File(dir, "deep").getPath(), "folderdepth", "-1", "param1", "httpmethod", "value1", "put", "param2", "mkcol", "value2", "true",
				"param3", "foo", "value3", "bar");
		// Each folder level is probed with HEAD and created with MKCOL, parent before child,
		// before the PUT of the file at the same relative path under /up/.
		assertEquals("[HEAD /up/deep/, MKCOL /up/deep/, HEAD /up/deep/a/, MKCOL /up/deep/a/, HEAD /up/deep/a/b/, MKCOL /up/deep/a/b/, PUT /up/deep/a/b/a.txt]", calls());
		RecordingServer.Request put = server.requests("PUT").get(0);
		// The extra parameter foo=bar is expected to arrive as a request header of the PUT.
		assertEquals("bar", put.header("foo"));
		assertEquals("0123456789", new String(put.body));
		assertTrue(events.toString(), events.contains("done"));
		server.requests.clear();
		events.clear();
		// httpmethod none sends no request at all, even with checksum on, and still reports done.
		run(new File(dir, "deep/a/b/a.txt").getPath(), "param1", "httpmethod", "value1", "none", "checksum", "crc");
		assertEquals(0, server.requests.size());
		assertTrue(events.toString(), events.contains("done"));
	}

	String calls() {
		List<String> l = new ArrayList<String>();
		for (RecordingServer.Request r : server.requests) l.add(r.method + " " + r.uri);
		return l.toString();
	}

	@Test
	public void cookiesAndProxy() throws Exception {
		// The port is whatever follows the last colon of the server URL.
		String port = server.url("").replaceAll(".*:", "");
		// The host in url is not the recording server. Requests reach the recording server only as
		// the configured HTTP proxy, which is why the recorded uri is the absolute URL. Both
		// cookie pairs, with cookieheader singleline, must share one Cookie header.
		run(file.getPath(), "url", "http://upload.invalid/up/", "param1", "cookiename", "value1", "sid", "param2", "cookievalue",
				"value2", "42", "param3", "cookiename1", "value3", "x", "param4", "cookievalue1", "value4", "y",
				"param5", "cookieheader", "value5", "singleline", "param6", "httpproxyhost", "value6", "127.0.0.1",
				"param7", "httpproxyport", "value7", port);
		RecordingServer.Request post = server.requests("POST").get(0);
		assertEquals("http://upload.invalid/up/", post.uri);
		assertEquals(1, post.headers.get("Cookie").size());
		assertTrue(post.header("Cookie"), post.header("Cookie").matches(".*sid=42.*") && post.header("Cookie").matches(".*x=y.*"));
	}

	@Test
	public void retryThenMonitorRestart() throws Exception {
		// An array, so the anonymous responder can count it down: one 500, then 200 for every
		// later request.
		final int[] fail = { 1 };
		server.responder = new RecordingServer.Responder() {
			public Object[] respond(RecordingServer.Request r, HttpExchange ex) {
				return new Object[] { fail[0]-- > 0 ? 500 : 200, "" };
			}
		};
		// retry 1 with no delay: the first POST gets 500, and the second POST succeeds.
		run(file.getPath(), "retry", "1", "retrydelay", "0");
		assertEquals(2, server.requests("POST").size());
		assertEquals("done", events.get(events.size() - 1));
		// monitor: a failed upload is begun again
		fail[0] = 1;
		events.clear();
		run(file.getPath(), "monitor", "1");
		try {
			// Polls for up to 5 s, since the monitor begins the upload again after begin has
			// returned.
			for (int i = 0; i < 50 && !events.contains("done"); i++) Thread.sleep(100);
		} finally {
			// Aborting in finally stops the monitor even if the wait is interrupted.
			conf.getMonitor().setAbort(true);
		}
		assertTrue(events.toString(), events.get(0).startsWith("triggered") && events.contains("failed:server error"));
		assertEquals(4, server.requests("POST").size());
		assertTrue(events.toString(), events.contains("done"));
	}

	@Test
	public void cancelStopsTheUploadAndTellsListeners() throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// 1 MiB of zeros, so the upload is still reading when the first dataRead cancels it.
		out.write(new byte[1 << 20]);
		out.close();
		cancelOnData = true;
		run(file.getPath());
		assertTrue(events.toString(), events.contains("cancelled"));
		// A cancelled transfer must report neither done nor any failure tag.
		assertFalse(events.toString(), events.contains("done") || events.toString().contains("failed"));
	}

	@Test
	public void preUploadCheckMinusOneCancels() throws Exception {
		// A one-element array, so the responder sees the answer changed later. The comma splits
		// the answer into success, totalFiles and one entry per file.
		final String[] answer = { "success:1,totalFiles:2,f0:0,f1:0" };
		server.responder = new RecordingServer.Responder() {
			public Object[] respond(RecordingServer.Request r, HttpExchange ex) {
				return new Object[] { 200, r.uri.startsWith("/check") ? answer[0] : "" };
			}
		};
		String[] props = { "preuplcheck", "T", "preuplcheck_url", server.url("/check"), "preuplcheck_response_param_delimeter", "," };
		run(new File(dir, "d").getPath(), props);
		assertEquals("[POST /check, POST /up/]", calls());
		// The check lists the folder as d/ and the file as d/a.txt, both URL-encoded, then
		// numFiles 2.
		assertEquals("f0=d%2F&f1=d%2Fa.txt&numFiles=2", new String(server.requests.get(0).body));
		// -1 for f1 marks d/a.txt as already on the server. Only the check is sent, the second
		// event names that file, and the transfer is cancelled.
		answer[0] = "success:0,totalFiles:2,f0:0,f1:-1";
		server.requests.clear();
		events.clear();
		run(new File(dir, "d").getPath(), props);
		assertEquals("[POST /check]", calls());
		assertTrue(events.toString(), events.get(1).contains("Already Exists :d/a.txt") && events.contains("cancelled"));
		// The exception kept by transferFailed must print its message and at least one stack
		// frame.
		StringWriter trace = new StringWriter();
		failure.printStackTrace(new PrintWriter(trace));
		assertTrue(trace.toString(), trace.toString().startsWith(ClientException.class.getName() + ": Error Uploading") && trace.toString().contains("\tat "));
		// a failure without per-file entries, and a check that cannot be sent, fail the same way
		answer[0] = "success:0";
		events.clear();
		run(new File(dir, "d").getPath(), props);
		assertTrue(events.toString(), events.get(1).startsWith("failed:Error Uploading") && events.contains("cancelled"));
		events.clear();
		// props[3] is the value of preuplcheck_url. Nothing is expected to listen on port 1, so
		// the check fails to connect. Only the two checks before it reached the recording server.
		props[3] = "http://127.0.0.1:1/check";
		run(new File(dir, "d").getPath(), props);
		assertTrue(events.toString(), events.get(1).startsWith("failed:java.net.ConnectException") && events.contains("cancelled"));
		assertEquals("[POST /check, POST /check]", calls());
	}

	/**
	 * The timeout ends the test if the upload hangs waiting for a connection.
	 */
	@Test(timeout = 30000)
	public void autoAuthenticationReleasesItsConnection() throws Exception {
		server.responder = new RecordingServer.Responder() {
			public Object[] respond(RecordingServer.Request r, HttpExchange ex) {
				return new Object[] { 200, "ok" };
			}
		};
		try {
			// With httpauthmethod get, a GET to the upload URL is sent first, then the POST. With
			// concurrency 1, the POST needs the connection the GET used.
			run(file.getPath(), "authentication", "auto", "concurrency", "1", "param1", "httpauthmethod", "value1", "get");
		} finally {
			// The concurrency is set on the shared factory instance, so it is reset here to keep
			// the limit from reaching later tests.
			HttpClientFactory.getInstance().setConcurrency("-1");
		}
		assertEquals("[GET /up/, POST /up/]", calls());
		assertEquals("done", events.get(events.size() - 1));
	}

	/** Replaces the server by an HTTPS one with a self-signed certificate valid for two days from startdate. */
	void selfSignedServer(String startdate) throws Exception {
		// Each keystore file is named by its start date, so the two calls write different files.
		File ks = new File(dir, startdate + ".p12");
		// keytool from the running JDK creates an RSA key with a self-signed certificate for
		// 127.0.0.1. The start date is relative, e.g. -1d means one day ago, and the certificate
		// is valid for two days.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "k",
				"-dname", "CN=127.0.0.1", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
				"-startdate", startdate, "-validity", "2").start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only a key manager is given; the server asks for no client certificate.
		ssl.init(kmf.getKeyManagers(), null, null);
		// The old server is stopped before being replaced; tearDown stops the new one.
		server.stop();
		server = new RecordingServer(ssl);
	}

	@Test
	public void weaksslAcceptsASelfSignedServer() throws Exception {
		// Started one day ago with two days of validity, so the certificate is within its dates
		// now. false must reject it, while dummy and true must accept it.
		selfSignedServer("-1d");
		for (String weak : new String[] { "false", "dummy", "true" }) {
			run(file.getPath(), "url", server.url("/up/"), "param1", "weakssl", "value1", weak);
			String last = events.get(events.size() - 1);
			assertTrue(weak + last, weak.equals("false") ? last.startsWith("failed") : last.equals("done"));
		}
		assertEquals("0123456789", fields(server.requests("POST").get(1)).get("file:a.txt"));
		// past its dates the certificate is taken by dummy only
		selfSignedServer("-3d");
		run(file.getPath(), "url", server.url("/up/"), "param1", "weakssl", "value1", "true");
		assertTrue(events.toString(), events.get(events.size() - 1).startsWith("failed"));
		run(file.getPath(), "url", server.url("/up/"), "param1", "weakssl", "value1", "dummy");
		assertEquals("done", events.get(events.size() - 1));
	}

	/** Types user and password into each login dialog and presses OK, at most times dialogs within 10 s. */
	Thread login(final String user, final String password, final int times, final List<String> titles) {
		// Polls every 50 ms. For each showing JDialog, it fills in the fields on the event thread,
		// records the title, and clicks the button that find returns. It stops after the given
		// number of dialogs or after 10 s.
		Thread t = new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + 10000;
				while (titles.size() < times && System.currentTimeMillis() < end) {
					for (final Window w : Window.getWindows()) {
						if (!(w instanceof JDialog) || !w.isShowing()) continue;
						try {
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									Container c = ((JDialog) w).getContentPane();
									AuthenticationPane.AuthenticationPanel p = (AuthenticationPane.AuthenticationPanel) MApplicationTest.find(c, AuthenticationPane.AuthenticationPanel.class);
									p.getUsernameTextField().setText(user);
									p.getPasswordTextField().setText(password);
									titles.add(((JDialog) w).getTitle());
									((JButton) MApplicationTest.find(c, JButton.class)).doClick();
								}
							});
						} catch (Exception e) {
							// An exception from the event thread is rethrown here and ends the
							// polling thread.
							throw new RuntimeException(e);
						}
					}
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
			}
		};
		t.start();
		return t;
	}

	@Test
	public void loginDialogCredentialsAreUsedAndThreeTriesAtMost() throws Exception {
		server.responder = new RecordingServer.Responder() {
			public Object[] respond(RecordingServer.Request r, HttpExchange ex) {
				// A proxied request arrives with an absolute http: URI, so it gets proxy headers
				// and a 407 challenge instead of 401. Only the one expected Basic value passes.
				boolean proxy = r.uri.startsWith("http:");
				if ("Basic am9lOnB3".equals(r.header(proxy ? "Proxy-Authorization" : "Authorization")))
					return new Object[] { 200, "" };
				ex.getResponseHeaders().add(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"up\"");
				return new Object[] { proxy ? 407 : 401, "" };
			}
		};
		List<String> titles = new ArrayList<String>();
		// One dialog is expected, answered with the accepted credentials.
		Thread t = login("joe", "pw", 1, titles);
		run(file.getPath(), "authentication", "auto");
		// The join is bounded, so a dialog that never shows cannot block the test.
		t.join(10000);
		assertEquals("[HTTP login (attempt 1)]", titles.toString());
		assertEquals("done", events.get(events.size() - 1));
		assertEquals("Basic am9lOnB3", server.requests("POST").get(0).header("Authorization"));
		// 401 three times: three dialogs, then the upload fails
		titles.clear();
		events.clear();
		// A wrong password is refused each time: three numbered dialogs appear, then the upload
		// fails with "server error".
		t = login("joe", "wrong", 3, titles);
		run(file.getPath(), "authentication", "auto");
		t.join(10000);
		assertEquals("[HTTP login (attempt 1), HTTP login (attempt 2), HTTP login (attempt 3)]", titles.toString());
		assertTrue(events.toString(), events.get(events.size() - 1).startsWith("failed:server error"));
		// 407 from a proxy: the proxy login dialog, then the upload through the proxy
		titles.clear();
		t = login("joe", "pw", 1, titles);
		// The host is not the recording server, so requests reach it only as the proxy, whose 407
		// challenge brings up the proxy login dialog.
		run(file.getPath(), "authentication", "auto", "url", "http://upload.invalid/up/", "param1", "httpproxyhost", "value1",
				"127.0.0.1", "param2", "httpproxyport", "value2", server.url("").replaceAll(".*:", ""));
		t.join(10000);
		assertEquals("[HTTP proxy login (attempt 1)]", titles.toString());
		assertEquals("done", events.get(events.size() - 1));
	}

	public void transferTriggered(List files, int type) { events.add("triggered"); }
	public void transferStarted(Object source, long contentlength) { events.add("started"); }
	/**
	 * Cancels at the first data callback when asked to, and clears the flag so cancel runs only
	 * once.
	 */
	public void dataRead(long read) { if (cancelOnData) { cancelOnData = false; controller.cancel(); } }
	public void transferCompleted(Object source, byte[] response) { events.add("completed"); }
	public void transferCancelled() { events.add("cancelled"); }
	/**
	 * Keeps the exception as well as its message, for the stack trace check.
	 */
	public void transferFailed(ClientException e) { events.add("failed:" + e.getMessage()); failure = e; }
	public void transferDone(List files) { events.add("done"); }
}
