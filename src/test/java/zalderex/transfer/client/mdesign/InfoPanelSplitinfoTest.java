package zalderex.transfer.client.mdesign;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Test;

import zalderex.transfer.client.util.Conf;

/**
 * The splitinfo parameter turns the split texts of the info panel off.
 */
public class InfoPanelSplitinfoTest {

	@Test
	public void splitinfoParameterHidesSplitTexts() throws Exception {
		Conf conf = new Conf(null);
		conf.getProperties().setProperty("splitinfo", "disabled");
		conf.loadResources("zalderex/transfer/client/util/resources");
		InfoPanel info = new InfoPanel(conf);
		info.splitTriggered(new File("a.bin"), 700, 300, 3, "a.bin");
		info.splitStarted(1, 300);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertFalse(info.getTaskOutput().getText(), info.getTaskOutput().getText().contains("Splitting"));
	}
}
