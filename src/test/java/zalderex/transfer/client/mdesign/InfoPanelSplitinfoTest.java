/*
 * Two InfoPanel checks. The first sets splitinfo to disabled, sends split events, waits for the
 * Swing event queue, then expects no "Splitting" text in the task output. The second gives the
 * panel a proxy controller that only collects the list passed to setSource. It then drops a file
 * URI whose space is percent-encoded and expects the plain absolute path.
 */
package zalderex.transfer.client.mdesign;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

/**
 * The splitinfo parameter turns the split texts of the info panel off; a dropped file URI is decoded.
 */
public class InfoPanelSplitinfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitinfoParameterHidesSplitTexts() throws Exception {
		Conf conf = new Conf(null);
		conf.getProperties().setProperty("splitinfo", "disabled");
		conf.loadResources("zalderex/transfer/client/util/resources");
		InfoPanel info = new InfoPanel(conf);
		// Split events for a 700-byte file in 3 parts; if split texts were shown, they would be
		// written to the task output.
		info.splitTriggered(new File("a.bin"), 700, 300, 3, "a.bin");
		info.splitStarted(1, 300);
		// An empty task run with invokeAndWait returns only after the updates queued before it on
		// the event thread have run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertFalse(info.getTaskOutput().getText(), info.getTaskOutput().getText().contains("Splitting"));
	}

	@Test
	public void droppedUriTextIsDecoded() throws Exception {
		File f = new File(tmp.getRoot(), "a b.txt");
		assertTrue(f.createNewFile());
		Conf conf = new Conf(null);
		conf.loadResources("zalderex/transfer/client/util/resources");
		InfoPanel info = new InfoPanel(conf);
		final List<Object> source = new ArrayList<Object>();
		// A dynamic proxy implements the controller interface. It records the list passed to
		// setSource and returns null for every call.
		info.setController((TransferController) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { TransferController.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("setSource")) source.addAll((List) args[0]);
						return null;
					}
				}));
		// getRawPath keeps the space as %20, and the trailing CRLF is the line end of the dropped
		// text.
		info.processDrop("file://" + f.toURI().getRawPath() + "\r\n");
		assertEquals(Arrays.asList(f.getAbsolutePath()), source);
	}
}
