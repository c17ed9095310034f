/*
 * Sends files over HTTP from the desktop client to a RecordingServer and polls the background
 * transfer with waitFor. One app and server serve three rounds in turn. First, an oversize file is
 * refused with no request. Next, an allowed file yields the upload, status and post requests plus
 * a printed forward. Last, a repeat of that file against a server answering 500 on /upload reports
 * the error and makes only the upload request.
 */
package zalderex.upload.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.testutil.RecordingServer;
import zalderex.transfer.client.mdesign.InfoPanel;

/**
 * Files chosen in the desktop client go up over HTTP, then the status and post calls.
 */
public class MApplicationUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/**
	 * Polls up to 100 times, 100 ms apart, until getStatus() returns 2; the assertion fails the
	 * test if it never does.
	 */
	static void waitFor(MApplication app) throws Exception {
		for (int i = 0; i < 100 && app.transfer.getStatus() != 2; i++) Thread.sleep(100);
		assertEquals(2, app.transfer.getStatus());
	}

	@Test
	public void uploadsAllowedFileThenSendsStatusAndPost() throws Exception {
		RecordingServer server = new RecordingServer();
		byte[] data = new byte[100];
		// i * 7 cast to byte gives a varied pattern, so a reordered or cut body fails the array
		// check at 334.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		File small = write(new File(tmp.getRoot(), "a b.bin"), data);
		// One byte over -maxsize 100; the 100-byte file passes, so a size equal to the limit is
		// allowed.
		File big = write(new File(tmp.getRoot(), "big.bin"), new byte[101]);
		PrintStream stdout = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown, true));
		// The bracketed -value strings are checked at 329 and 331 to arrive decoded. The
		// cookiename and cookievalue pairs become the Cookie header rather than form parts, and
		// -username/-password become Basic auth.
		MApplication app = MApplicationTest.start("-url", server.url("/upload"), "-mode", "http", "-maxsize", "100",
				"-param1", "title", "-value1", "[SGVsbG8=]", "-username", "u", "-password", "p",
				"-param2", "cookiename", "-value2", "sid", "-param3", "cookievalue", "-value3", "42", "-param4", "note", "-value4", "[[V29ybGQ=]]",
				"-status", server.url("/status"), "-statusparameters", "true",
				"-post", server.url("/post"), "-postparameters", "short", "-forward", server.url("/done"), "-forwardparameters", "true");
		try {
			app.transfer.setSource(Arrays.asList(big.getAbsolutePath()));
			app.transfer.begin();
			waitFor(app);
			// Gives the message time to reach the InfoPanel after the status changes.
			Thread.sleep(300);
			JTextArea out = ((InfoPanel) MApplicationTest.find(app.getContentPane(), InfoPanel.class)).getTaskOutput();
			assertTrue(out.getText(), out.getText().contains("Size limit of 100 bytes exceeded"));
			// Empty, so the size limit is applied before any request is made.
			assertTrue(server.requests.isEmpty());

			app.transfer.setSource(Arrays.asList(small.getAbsolutePath()));
			app.transfer.begin();
			waitFor(app);
			assertEquals(3, server.requests.size());
			RecordingServer.Request up = server.requests.get(0);
			assertEquals("/upload", up.uri);
			assertEquals("ECSFileUpload", up.header("User-Agent"));
			List<Object[]> parts = up.parts();
			// Only the note, title and file parts are sent; the file comes last, under
			// "uploadfile".
			assertEquals(3, parts.size());
			assertEquals("note", parts.get(0)[0]);
			assertEquals("World", new String((byte[]) parts.get(0)[2], "ISO-8859-1"));
			assertEquals("title", parts.get(1)[0]);
			assertEquals("Hello", new String((byte[]) parts.get(1)[2], "ISO-8859-1"));
			assertEquals("uploadfile", parts.get(2)[0]);
			assertEquals("a b.bin", parts.get(2)[1]);
			assertArrayEquals(data, (byte[]) parts.get(2)[2]);
			RecordingServer.Request status = server.requests.get(1);
			assertEquals("/status", status.uri);
			assertEquals("filename1=a%20b.bin&status=completed", new String(status.body, "ISO-8859-1"));
			assertEquals("Basic dTpw", status.header("Authorization"));
			assertEquals("sid=42", status.header("Cookie"));
			RecordingServer.Request post = server.requests.get(2);
			assertEquals("/post", post.uri);
			assertEquals("filename=a%20b.bin", new String(post.body, "ISO-8859-1"));
			// The forward goes out as a showDocument line, not a request, so the server still
			// holds three.
			assertEquals("showDocument " + server.url("/done") + "?filename1=a%20b.bin\n", shown.toString());

			// Each answer is {status code, body}; only /upload gets 500.
			server.responder = new RecordingServer.Responder() {
				public Object[] respond(RecordingServer.Request r, com.sun.net.httpserver.HttpExchange ex) {
					return new Object[] { r.uri.equals("/upload") ? 500 : 200, "" };
				}
			};
			// Reuses the source set at 319.
			app.transfer.begin();
			waitFor(app);
			Thread.sleep(300);
			assertTrue(out.getText(), out.getText().contains("Server error: HTTP/1.1 500"));
			// Just one new request, because a failed upload makes no status or post call.
			assertEquals(4, server.requests.size());
		} finally {
			System.setOut(stdout);
			app.dispose();
			server.stop();
		}
	}
}
