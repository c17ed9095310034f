/*
 * Checks how MApplication.formatParameters turns a mode, a file list and an extra string into a
 * query string. The "true" mode numbers the file names, "short" joins them with ";" under one key
 * and appends the extra, "long" uses encoded absolute paths, "longer" adds sizes, and "extra" adds
 * dates and the -paramN/-valueN pairs. "false" and unknown modes give only the extra, and a null
 * mode gives null.
 */
package zalderex.upload.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parameter modes of the status, post and forward calls.
 */
public class FormatParametersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * ISO-8859-1 URL encoding with "+" swapped for "%20", so "a b.txt" becomes "a%20b.txt" as
	 * formatParameters writes it.
	 */
	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "ISO-8859-1").replace("+", "%20");
	}

	@Test
	public void modesListTheFilesAndAddOpt() throws Exception {
		File a = new File(tmp.getRoot(), "a b.txt");
		FileOutputStream out = new FileOutputStream(a);
		// Three bytes, so filesize1 is 3 in the "longer" and "extra" modes.
		out.write(new byte[3]);
		out.close();
		// Relative and never created, so File.length gives 0 and filesize2 is 0.
		File b = new File("rel/c.txt");
		List files = Arrays.asList(a, b);
		String pa = enc(a.getAbsolutePath()), pb = enc(b.getAbsolutePath());
		MApplication app = MApplicationTest.start("-url", "http://127.0.0.1:1/upload",
				"-param1", "title", "-value1", "x y", "-param2", "id", "-value2", "7");
		try {
			assertEquals("filename1=a%20b.txt&filename2=c.txt", app.formatParameters("true", files, null));
			assertEquals("filename=a%20b.txt;c.txt&status=completed", app.formatParameters("short", files, "status=completed"));
			assertEquals("filename1=" + pa + "&filename2=" + pb, app.formatParameters("long", files, null));
			assertEquals("filename1=" + pa + "&filesize1=3&filename2=" + pb + "&filesize2=0",
					app.formatParameters("longer", files, null));
			String dyn = app.formatParameters("extra", new ArrayList(), null);
			// The two dynamic pairs may come out in either order, so both orders pass.
			assertTrue(dyn, dyn.equals("title=x%20y&id=7") || dyn.equals("id=7&title=x%20y"));
			assertEquals("filename1=" + pa + "&filesize1=3&filedate1=" + a.lastModified() + "&" + dyn,
					app.formatParameters("extra", Arrays.asList(a), null));
			// "extrarelative" sends the path as built, with "/" encoded, and no size or date.
			assertEquals("filename1=rel%2Fc.txt&" + dyn, app.formatParameters("extrarelative", Arrays.asList(b), null));
			assertEquals("status=failed", app.formatParameters("false", files, "status=failed"));
			assertEquals("status=failed", app.formatParameters("other", files, "status=failed"));
			assertNull(app.formatParameters(null, files, "status=failed"));
		} finally {
			app.dispose();
		}
	}
}
