/*
 * Uploads files through a controller built by Conf against a RecordingServer and checks what
 * compression, the ignore list, size limits and the archiver filter send. The test class is itself
 * the compress, filter and transfer listener and appends the events it cares about to events, so
 * each test can compare their exact order. parts and zip read the multipart file parts back from
 * the recorded POSTs and list the entries of each zip.
 */
package zalderex.transfer.client.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.testutil.RecordingServer;
import zalderex.transfer.client.util.Conf;

/**
 * Compression and the archive filter before an HTTP upload.
 */
public class CompressUploadTest implements CompressListener, FilterListener, TransferListener {
	RecordingServer server;
	/**
	 * tmp is the client's tmpfolder, expected to be empty after every upload; sysTmp is the system
	 * temp directory, where archiver leftovers would appear.
	 */
	File dir, tmp, sysTmp = new File(System.getProperty("java.io.tmpdir"));
	Conf conf;
	/**
	 * The last exception passed to transferFailed, later turned into text by conf.getErrorMessage.
	 */
	ClientException failure;
	final List<String> events = new ArrayList<String>();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// A new server per test, stopped in tearDown.
		server = new RecordingServer();
		dir = folder.getRoot();
		tmp = folder.newFolder("tmp");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	File file(String name, int size) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// Repeats a, b, c, so the content compresses well; e.g. size 5 writes abcab.
		for (int i = 0; i < size; i++) out.write('a' + i % 3);
		out.close();
		return f;
	}

	/** Builds the controller as the program does (Conf.getTransferController) and uploads the files. */
	void upload(String[] settings, File... files) throws Exception {
		// Events and recorded requests are cleared so that a second upload in the same test is
		// checked on its own.
		events.clear();
		server.requests.clear();
		conf = new Conf(null);
		conf.getProperties().setProperty("url", server.url("/upload"));
		conf.getProperties().setProperty("threaded", "false");
		// Compressed copies are written here; the tests assert it is empty afterwards.
		conf.getProperties().setProperty("tmpfolder", tmp.getPath());
		// Settings come as name, value pairs and override the defaults above.
		for (int i = 0; i < settings.length; i += 2) conf.getProperties().setProperty(settings[i], settings[i + 1]);
		conf.loadResources("zalderex/transfer/client/util/resources");
		TransferController tc = conf.getTransferController(null);
		// Listeners are added before init and begin so no event is missed.
		tc.addCompressListener(this);
		tc.addFilterListener(this);
		tc.addTransferListener(this);
		tc.init();
		List<String> src = new ArrayList<String>();
		for (File f : files) src.add(f.getAbsolutePath());
		tc.setSource(src);
		tc.begin();
	}

	/** The file parts of every POST as {file name, bytes}. */
	List<Object[]> parts() throws Exception {
		List<Object[]> l = new ArrayList<Object[]>();
		for (RecordingServer.Request r : server.requests("POST")) {
			for (Object[] p : r.parts()) {
				// Only file parts (non-null file name) are kept, as {file name, bytes}.
				if (p[1] != null) l.add(new Object[] { p[1], p[2] });
			}
		}
		return l;
	}

	/** "name[entry,entry]" for a zip part, "name" for anything else. */
	String zip(Object[] part) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream((byte[]) part[1]));
		// Bytes that are not a zip yield no entry, giving just the part name.
		for (ZipEntry e; (e = zin.getNextEntry()) != null;) names.add(e.getName());
		// E.g. entries c6a.txt and c6b.txt print as [c6a.txt, c6b.txt]; removing the spaces gives
		// c6a.txt.all.zip[c6a.txt,c6b.txt].
		return part[0] + (names.isEmpty() ? "" : names.toString().replace(" ", ""));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	@Test
	public void zipAndGzipOnFlySendEachFileCompressed() throws Exception {
		File a = file("a.txt", 300), b = file("b.txt", 500);
		// ziponfly zip sends each file as its own zip, named after the file plus .zip and holding
		// that one entry.
		upload(new String[] { "ziponfly", "zip" }, a, b);
		List<Object[]> p = parts();
		assertEquals(2, p.size());
		assertEquals("a.txt.zip[a.txt]", zip(p.get(0)));
		assertEquals("b.txt.zip[b.txt]", zip(p.get(1)));
		assertEquals(Arrays.asList("compressStarted", "compressCompleted", "compressStarted", "compressCompleted",
				"done"), events);
		// The temporary zips are gone once the transfer is done.
		assertEquals(0, tmp.list().length);

		upload(new String[] { "ziponfly", "gzip" }, a);
		p = parts();
		assertEquals("a.txt.gz", p.get(0)[0]);
		// gzip gives a .gz part that inflates back to the 300 bytes written.
		assertEquals(300, read(new GZIPInputStream(new ByteArrayInputStream((byte[]) p.get(0)[1]))).length);
		assertEquals(0, tmp.list().length);
	}

	@Test
	public void zipIgnoreListSendsMatchingFilesAsTheyAre() throws Exception {
		// A file matching the ignore list goes uncompressed; the other is still zipped.
		upload(new String[] { "ziponfly", "zip", "zipignorelist", "*.txt" }, file("a.txt", 300), file("b.dat", 300));
		List<Object[]> p = parts();
		assertEquals("a.txt", zip(p.get(0)));
		assertEquals("b.dat.zip[b.dat]", zip(p.get(1)));
	}

	@Test
	public void tooLargeZipOrArchiveIsRefusedWithItsMessage() throws Exception {
		File a = file("c6big.txt", 3000);
		// The 3000 patterned bytes still compress to more than 20 bytes, so compression finishes
		// and the transfer then fails before any POST.
		upload(new String[] { "ziponfly", "zip", "zipmaxsize", "20" }, a);
		assertEquals(Arrays.asList("compressStarted", "compressCompleted", "failed:compressed max size exceeded"), events);
		assertEquals(0, server.requests("POST").size());
		assertEquals(0, tmp.list().length);
		// getErrorMessage turns the failure into text that carries the configured limit.
		assertEquals("Size limit of 20 bytes exceeded", conf.getErrorMessage(failure));

		// The archiver's own limit, passed as preprocessingfilterparam1/value1, fails the same way
		// and leaves no archive in the system temp directory.
		upload(new String[] { "preprocessingfilter", "archiver", "preprocessingfilterparam1", "archivemaxsize",
				"preprocessingfiltervalue1", "30" }, a);
		assertEquals("failed:archive max size exceeded", events.get(events.size() - 1));
		assertEquals(0, server.requests("POST").size());
		assertFalse(new File(sysTmp, "c6big.txt.archive.zip").exists());
		assertEquals("Size limit of 30 bytes exceeded", conf.getErrorMessage(failure));
	}

	@Test
	public void archiverSendsOneZipOfAllFiles() throws Exception {
		// archiveextension .all.zip names the single archive after the first file; filterStarted
		// fires once per file, between one filterStarting and one filterCompleted.
		upload(new String[] { "preprocessingfilter", "archiver", "preprocessingfilterparam1", "archiveextension",
				"preprocessingfiltervalue1", ".all.zip" }, file("c6a.txt", 300), file("c6b.txt", 500));
		List<Object[]> p = parts();
		assertEquals(1, p.size());
		assertEquals("c6a.txt.all.zip[c6a.txt,c6b.txt]", zip(p.get(0)));
		assertEquals(Arrays.asList("filterStarting", "filterStarted", "filterStarted", "filterCompleted", "done"), events);
		assertFalse(new File(sysTmp, "c6a.txt.all.zip").exists());
	}

	/**
	 * Only the callbacks that add to events matter to the assertions; progress and cancel
	 * callbacks are ignored so the event list stays comparable.
	 */
	public void compressStarted(Object source, long size) { events.add("compressStarted"); }
	public void dataCompressed(long read) {}
	public void compressCompleted(Object target, long size) { events.add("compressCompleted"); }
	public void compressFailed(ClientException e) { events.add("compressFailed"); }
	public void compressCancelled() {}
	public void filterStarting(Object source, String custom, Object id) { events.add("filterStarting"); }
	public void filterStarted(Object source, String custom, Object id) { events.add("filterStarted"); }
	public void dataFiltered(long read) {}
	public void filterCompleted(Object target, String custom) { events.add("filterCompleted"); }
	public void filterFailed(ClientException e) { events.add("filterFailed"); }
	public void transferTriggered(List files, int type) {}
	public void transferStarted(Object source, long contentlength) {}
	public void dataRead(long read) {}
	public void transferCompleted(Object source, byte[] response) {}
	public void transferCancelled() {}
	/**
	 * Records the message with a failed: prefix and keeps the exception for getErrorMessage.
	 */
	public void transferFailed(ClientException e) { events.add("failed:" + e.getMessage()); failure = e; }
	public void transferDone(List files) { events.add("done"); }
}
