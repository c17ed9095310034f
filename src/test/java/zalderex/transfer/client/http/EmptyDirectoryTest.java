/*
 * Uploads a folder holding an empty subfolder e and a file a.txt, with the emptydirectory
 * parameter and the pre-upload check turned on, to a server that records every request. The test
 * expects three requests. The check comes first, and its form body must list the encoded path of
 * d/e. The other two are uploads, and one of them must carry an emptydirectory field whose value
 * is d, the platform separator, then e.
 */
package zalderex.transfer.client.http;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;

import zalderex.testutil.RecordingServer;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

/**
 * emptydirectory=true (a param/value pair) sends an empty folder, and the pre-check lists it too.
 */
public class EmptyDirectoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void emptyFolderIsCheckedAndSent() throws Exception {
		RecordingServer server = new RecordingServer();
		server.responder = new RecordingServer.Responder() {
			public Object[] respond(RecordingServer.Request r, HttpExchange ex) {
				// Only the check URL answers "success:1", so the pre-check passes and the uploads
				// go ahead; the upload URLs get empty 200 bodies.
				return new Object[] { 200, r.uri.equals("/check") ? "success:1" : "" };
			}
		};
		File dir = tmp.newFolder("d");
		new File(dir, "e").mkdir();
		new File(dir, "a.txt").createNewFile();
		Conf conf = new Conf(null);
		// Name/value pairs, so the array length must stay even. The param1/value1 pair supplies
		// emptydirectory=true as an extra parameter, and "," is the delimiter used to split the
		// check response.
		String[] props = { "url", server.url("/upload"), "threaded", "false", "folderdepth", "-1",
				"param1", "emptydirectory", "value1", "true", "preuplcheck", "T",
				"preuplcheck_url", server.url("/check"), "preuplcheck_response_param_delimeter", "," };
		for (int i = 0; i < props.length; i += 2) conf.getProperties().setProperty(props[i], props[i + 1]);
		conf.loadResources("zalderex/transfer/client/util/resources");
		TransferController c = conf.getTransferController(null);
		c.setSource(Arrays.asList(dir.getAbsolutePath()));
		try {
			c.begin();
			assertEquals(3, server.requests.size());
			// %2F is an encoded slash, so the check lists the empty folder as "d/e/", followed by
			// another form field.
			assertTrue(new String(server.requests.get(0).body, "ISO-8859-1").contains("=d%2Fe%2F&"));
			// The order of the two uploads is not fixed, so both bodies are joined before
			// searching.
			String uploads = new String(server.requests.get(1).body, "ISO-8859-1") + new String(server.requests.get(2).body, "ISO-8859-1");
			// In a multipart part, the value follows the blank line after the part headers, so
			// this matches a field whose whole value is d, separator, e.
			assertTrue(uploads, uploads.contains("name=\"emptydirectory\"") && uploads.contains("\r\n\r\nd" + File.separator + "e\r\n"));
		} finally {
			// Stopping the server in finally frees it even when an assertion fails.
			server.stop();
		}
	}
}
