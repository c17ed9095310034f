/*
 * Uploads files to the ContentServer's HTTP endpoint, through the transfer client and through raw
 * multipart posts, then checks what reached the store. upload builds the client as the application
 * does, sends the files and returns how many store entries the call added; item finds an entry by
 * title. Each test reads the store directly through HostConfig, so entries from earlier tests stay
 * visible and every test uses its own titles.
 */
package com.torletec.utils.uploader;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ContentServer;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

/**
 * The component started in the stand-in content server receives the client's uploads.
 */
public class UploadServiceTest {
	static ContentServer server;
	static File dir = new File("target/upload-test");

	@BeforeClass
	public static void start() throws Exception {
		// A fresh vault directory and free ports for this class's server.
		Properties config = standin.HostConfig.load(dir);
		server = ContentServer.start(config);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Uploads the files as MApplication.init joins the client; user null sends no credentials. */
	static int upload(String user, String author, File... files) throws Exception {
		// Conf, then settings, then loadResources and getTransferController, in the same order as
		// the other client tests.
		Conf conf = new Conf(null);
		Properties p = conf.getProperties();
		p.setProperty("url", "http://127.0.0.1:" + server.getHttpPort() + "/idc/idcplg");
		p.setProperty("mode", "http");
		p.setProperty("threaded", "false");
		// The paramN/valueN pairs name the service and the author sent with the upload; the author
		// may differ from the login user.
		p.setProperty("param1", "IdcService");
		p.setProperty("value1", "UPLOAD_FILES");
		p.setProperty("param2", "dDocAuthor");
		p.setProperty("value2", author);
		if (user != null) {
			p.setProperty("username", user);
			p.setProperty("password", "secret");
		}
		conf.loadResources("zalderex/transfer/client/util/resources");
		TransferController transfer = conf.getTransferController(null);
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
		transfer.setSource(Arrays.asList(paths));
		// The result is the growth of the store across begin, e.g. 2 when both files are stored
		// and 0 when the server refuses; it relies on begin having finished the transfer, hence
		// threaded false.
		int before = standin.HostConfig.store(server).size();
		transfer.begin();
		return standin.HostConfig.store(server).size() - before;
	}

	static Properties item(String title) {
		// Linear scan over every stored revision; returns the first whose dDocTitle equals the
		// title, or null.
		for (Properties meta : standin.HostConfig.store(server).values()) {
			if (meta.getProperty("dDocTitle").equals(title)) return meta;
		}
		return null;
	}

	static File file(String name, byte[] data) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void uploadedFilesStandInTheStoreWithAuthorAndBytes() throws Exception {
		byte[] bin = new byte[3000];
		// The cast wraps modulo 256, e.g. i = 37 gives 259, stored as 3, so the file holds bytes
		// outside plain text.
		for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
		// Mixed CRLF and LF line ends; the byte comparison below fails if either is converted.
		File a = file("report.txt", "line one\r\nline two\n".getBytes("UTF-8"));
		File b = file("image.bin", bin);
		assertEquals(2, upload("jdoe", "jdoe", a, b));
		for (File f : new File[] {a, b}) {
			// The stored title is the file name up to its first dot, e.g. report.txt gives report.
			Properties meta = item(f.getName().substring(0, f.getName().indexOf('.')));
			assertEquals("jdoe", meta.getProperty("dDocAuthor"));
			// vaultPath in the metadata names the stored file, compared byte for byte with what
			// was sent.
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(meta.getProperty("vaultPath")).toPath()));
		}
	}

	/** The check-in runs with the caller's own rights: the host refuses anonymous, and clerk (no admin role) for another author; sysadmin (admin) may. */
	@Test
	public void anonymousAndDelegatedUploadsKeepTheCallersRights() throws Exception {
		assertEquals(0, upload(null, "asmith", file("anon.txt", "a".getBytes())));
		assertNull(item("anon"));
		assertEquals(0, upload("clerk", "asmith", file("deleg.txt", "d".getBytes())));
		assertNull(item("deleg"));
		assertEquals(1, upload("sysadmin", "asmith", file("admin.txt", "s".getBytes())));
		assertEquals("asmith", item("admin").getProperty("dDocAuthor"));
		// checkedInBy records the login user while dDocAuthor keeps the requested author.
		assertEquals("sysadmin", item("admin").getProperty("checkedInBy"));
	}

	/** Stands for a class that is no IUpload: it must not be built. */
	public static class NoUpload {
		/**
		 * Counts constructor calls; staying at 0 shows the server refused the class before
		 * creating an instance.
		 */
		static int built;

		public NoUpload() {
			built++;
		}
	}

	@Test
	public void typeThatIsNoUploadClassIsRefusedUnbuilt() throws Exception {
		PostMethod post = new PostMethod("http://127.0.0.1:" + server.getHttpPort() + "/idc/idcplg");
		post.setRequestEntity(new MultipartRequestEntity(new Part[] {new StringPart("IdcService", "UPLOAD_FILES"),
				new StringPart("dDocAuthor", "jdoe"), new StringPart("type", NoUpload.class.getName()),
				new FilePart("uploadfile", file("typed.txt", "t".getBytes()))}, post.getParams()));
		// The User-Agent the endpoint requires, so the refusal here comes from the type check and
		// not from the agent check tested last.
		post.setRequestHeader("User-Agent", "ECSFileUpload");
		post.setRequestHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("jdoe:x".getBytes()));
		// The refusal is a 503 with its text in a StatusMessage header, and nothing is stored.
		assertEquals(503, new HttpClient().executeMethod(post));
		assertTrue(post.getResponseHeader("StatusMessage").getValue().contains("Failed to load class for action"));
		assertEquals(0, NoUpload.built);
		assertNull(item("typed"));
	}

	/** The host's own check-in over HTTP (as the README's curl) stores the file as sent, beside UPLOAD_FILES. */
	@Test
	public void builtInCheckInStoresTheFileAsSent() throws Exception {
		File f = file("plain.txt", "as sent".getBytes("UTF-8"));
		PostMethod post = new PostMethod("http://127.0.0.1:" + server.getHttpPort() + "/idc/idcplg");
		// CHECKIN_NEW with the file in the primaryFile part; no special User-Agent is set.
		post.setRequestEntity(new MultipartRequestEntity(new Part[] {new StringPart("IdcService", "CHECKIN_NEW"),
				new StringPart("dDocTitle", "plain"), new FilePart("primaryFile", f)}, post.getParams()));
		post.setRequestHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("jdoe:x".getBytes()));
		assertEquals(200, new HttpClient().executeMethod(post));
		assertEquals("as sent", new String(Files.readAllBytes(new File(item("plain").getProperty("vaultPath")).toPath()), "UTF-8"));
	}

	@Test
	public void otherUserAgentAndMissingAuthorAreRefused() throws Exception {
		// An empty author stores nothing.
		assertEquals(0, upload("jdoe", "", file("noauthor.txt", "n".getBytes())));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort()
				+ "/idc/idcplg?IdcService=UPLOAD_FILES&dDocAuthor=jdoe").openConnection();
		// Timeouts keep a stalled server from hanging the test.
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		// A browser User-Agent on a plain GET is refused with 503 and a message naming the applet.
		c.setRequestProperty("User-Agent", "Mozilla/5.0");
		assertEquals(503, c.getResponseCode());
		assertTrue(c.getHeaderField("StatusMessage").contains("can only be called from the ECSfileupload applet"));
	}
}
