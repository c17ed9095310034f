/*
 * Builds controllers from Conf settings and asks each one whether a file may go, without starting
 * a transfer. rejection reduces the answer to null when the file is allowed, dropped when it is
 * refused silently, or the exception's message; the last test checks the file count limit against
 * folders searched to different depths.
 */
package zalderex.transfer.client.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.util.Conf;

/**
 * The file rules (maxsize, minsize, whitelist, blacklist, hiddenfile, policy, maxfiles,
 * folderdepth) of a controller built by Conf from the parameters.
 */
public class FileRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static AbstractTransferController controller(String... props) {
		Conf conf = new Conf(null);
		// No transfer starts here, so nothing needs to listen at this URL.
		conf.getProperties().setProperty("url", "http://127.0.0.1:1/upload");
		for (int i = 0; i < props.length; i += 2) conf.getProperties().setProperty(props[i], props[i + 1]);
		conf.loadResources("zalderex/transfer/client/util/resources");
		return (AbstractTransferController) conf.getTransferController(null);
	}

	File write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Size bytes of zeros; only the length matters to the rules.
		out.write(new byte[size]);
		out.close();
		return f;
	}

	static String rejection(AbstractTransferController c, File f) {
		try {
			return c.isAllowed(f) ? null : "dropped";
		} catch (ClientException e) {
			return e.getMessage();
		}
	}

	@Test
	public void eachRuleRejectsWithItsMessage() throws Exception {
		File txt = write(new File(tmp.getRoot(), "a.txt"), 10);
		File jar = write(new File(tmp.getRoot(), "b.JAR"), 10);
		File hidden = write(new File(tmp.getRoot(), ".h.txt"), 10);
		// Both limits are inclusive: a 10-byte file passes maxsize 10 and minsize 10.
		assertNull(rejection(controller("maxsize", "10", "minsize", "10"), txt));
		assertEquals("max size exceeded", rejection(controller("maxsize", "9"), txt));
		assertEquals("min size no reached", rejection(controller("minsize", "11"), txt));
		AbstractTransferController white = controller("whitelist", "*.jar,a.*");
		// b.JAR matches *.jar, so the match ignores case; .h.txt matches neither pattern.
		assertNull(rejection(white, jar));
		assertNull(rejection(white, txt));
		assertEquals("extension not allowed", rejection(white, hidden));
		assertEquals("extension not allowed", rejection(controller("blacklist", "*.jar"), jar));
		AbstractTransferController nohidden = controller("hiddenfile", "reject");
		assertEquals("hidden file not allowed", rejection(nohidden, hidden));
		assertNull(rejection(nohidden, txt));
		// With policy ignore a broken rule returns false instead of throwing.
		assertEquals("dropped", rejection(controller("maxsize", "9", "policy", "ignore"), txt));
	}

	@Test
	public void maxfilesCountsFilesOfChosenFoldersToFolderdepth() throws Exception {
		File dir = tmp.newFolder("d");
		write(new File(dir, "1.txt"), 1);
		write(new File(dir, "2.txt"), 1);
		write(new File(dir, "sub/3.txt"), 1);
		AbstractTransferController c = controller("maxfiles", "2");
		c.setSource(Arrays.asList(dir.getAbsolutePath()));
		// By default only the folder's own two files count, so the limit of 2 holds; with
		// folderdepth -1 the file in sub makes three, and the limit of 2 is reported in
		// getExtMessage.
		assertEquals(2, c.getAllowedSourceFiles().size());
		c = controller("maxfiles", "2", "folderdepth", "-1");
		c.setSource(Arrays.asList(dir.getAbsolutePath()));
		try {
			c.getAllowedSourceFiles();
			fail();
		} catch (ClientException e) {
			assertEquals("max files exceeded", e.getMessage());
			assertEquals("2", e.getExtMessage());
		}
	}
}
