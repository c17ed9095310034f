/*
 * Starts MApplet inside AppletHost on the Swing event thread, pointed at a RecordingServer. It
 * then checks the HTTP requests the applet makes and the showDocument lines the host prints to
 * System.out. start puts -url and -threaded false ahead of the caller's options, and upload writes
 * a temp file and begins its transfer. The assertions read the server's requests right after
 * begin() returns. One test follows a full upload with its status, post and forward steps; the
 * other drives the page-script methods setParameter, getState, setProperty and stop.
 */
package zalderex.upload.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.AppletHost;
import zalderex.testutil.RecordingServer;
import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.mdesign.MenuBar;
import zalderex.transfer.client.mdesign.ProgressPanel;

/**
 * The applet started in the stand-in applet host, and its page-script calls.
 */
public class MAppletTest {

	RecordingServer server;
	AppletHost host;
	/**
	 * Holds the real System.out so tearDown can put it back after start redirects it.
	 */
	PrintStream out = System.out;
	/**
	 * Collects the host's printed "showDocument <url>" lines for comparison.
	 */
	ByteArrayOutputStream shown = new ByteArrayOutputStream();

	MApplet start(String... args) throws Exception {
		// Four fixed entries, then the caller's. For example, start("-cancelonstop", "true")
		// yields an array of six.
		final String[] a = new String[args.length + 4];
		System.arraycopy(new String[] { "-url", server.url("/upload"), "-threaded", "false" }, 0, a, 0, 4);
		System.arraycopy(args, 0, a, 4, args.length);
		// Redirected before the host exists, so lines printed while starting are captured as well.
		System.setOut(new PrintStream(shown, true));
		// invokeAndWait blocks until the host is built on the event thread. A checked exception is
		// wrapped at 104 because run cannot throw it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					host = new AppletHost(a);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return host.applet;
	}

	File upload(MApplet applet, String text) throws Exception {
		File f = File.createTempFile("applet", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		applet.transfer.setSource(new ArrayList(Arrays.asList(f.getAbsolutePath())));
		applet.transfer.begin();
		return f;
	}

	@Before
	public void setUp() throws Exception {
		server = new RecordingServer();
	}

	@After
	public void tearDown() {
		System.setOut(out);
		// host stays null if start never ran or failed before assigning it.
		if (host != null) host.frame.dispose();
		server.stop();
	}

	@Test
	public void appletUploadsThroughHost() throws Exception {
		MApplet applet = start("-mjv", "99", "-mjvforward", "oldjre.html", "-forward", "done.html",
				"-forwardparameters", "true", "-status", server.url("/status"), "-statusparameters", "true",
				"-post", server.url("/post"), "-postparameters", "short");
		assertNotNull(MApplicationTest.find(applet.getContentPane(), InfoPanel.class));
		assertNotNull(MApplicationTest.find(applet.getContentPane(), ProgressPanel.class));
		assertTrue(applet.getJMenuBar() instanceof MenuBar);
		File f = upload(applet, "hello applet");
		List<RecordingServer.Request> posts = server.requests("POST");
		// Three POSTs in order: the file upload, the status call and the post call.
		assertEquals(3, posts.size());
		assertTrue(new String(posts.get(0).body, "ISO-8859-1").contains("hello applet"));
		// With statusparameters "true", the numbered name is sent with status=completed appended.
		assertEquals("/status filename1=" + f.getName() + "&status=completed", posts.get(1).uri + " " + new String(posts.get(1).body));
		// With postparameters "short", this call carries only filename=, with no status part.
		assertEquals("/post filename=" + f.getName(), posts.get(2).uri + " " + new String(posts.get(2).body));
		assertEquals("COMPLETED", applet.getState(f.getName()));
		assertEquals(f.getName(), applet.getFilenames());
		String page = host.getDocumentBase().toString();
		// Relative forward pages resolve against the document base. The oldjre.html line comes
		// first, and done.html gets the "true" query.
		assertEquals("showDocument " + page + "oldjre.html\nshowDocument " + page + "done.html?filename1=" + f.getName() + "\n", shown.toString());
	}

	@Test
	public void pageScriptCalls() throws Exception {
		MApplet applet = start("-cancelonstop", "true");
		assertTrue(applet.getVersion().startsWith("ECSFileUpload"));
		// jsfullfilename makes getState answer by absolute path, as 167 and 168 show.
		applet.setParameter("jsfullfilename", "true");
		applet.setParameter("plain", "one");
		// jsbase64 is a switch, not a parameter; 162 checks it is not stored among the dynamic
		// ones.
		applet.setParameter("jsbase64", "true");
		applet.setParameter("coded", "two");
		assertFalse(applet.transfer.getParameters("dynamic").containsKey("jsbase64"));
		File f = upload(applet, "x");
		String body = new String(server.requests("POST").get(0).body, "ISO-8859-1");
		// Matches a part named plain, any header lines, a blank line, then the raw value.
		assertTrue(body.matches("(?s).*name=\"plain\"(\r\n[^\r]+)*\r\n\r\none\r\n.*"));
		// The value set after jsbase64 is sent in conf.encodeBase64 form.
		assertTrue(body.matches("(?s).*name=\"coded\"(\r\n[^\r]+)*\r\n\r\n" + applet.conf.encodeBase64("two") + "\r\n.*"));
		assertEquals("COMPLETED", applet.getState(f.getAbsolutePath()));
		// With full names on, the bare file name is unknown and gives an empty string.
		assertEquals("", applet.getState(f.getName()));
		// "true" locks the InfoPanel and disables the menu bar; "false" undoes both and leaves the
		// select button enabled.
		applet.setProperty("freezeui", "true");
		InfoPanel info = (InfoPanel) MApplicationTest.find(applet.getContentPane(), InfoPanel.class);
		assertTrue(info.isLock());
		assertFalse(applet.getJMenuBar().isEnabled());
		applet.setProperty("freezeui", "false");
		assertFalse(info.isLock());
		assertTrue(applet.getJMenuBar().isEnabled());
		assertTrue(((ProgressPanel) MApplicationTest.find(applet.getContentPane(), ProgressPanel.class)).getSelectButton().isEnabled());
		// Because of -cancelonstop, stop turns the completed file's state to CANCELLED.
		applet.stop();
		assertEquals("CANCELLED", applet.getState(f.getAbsolutePath()));
	}
}
