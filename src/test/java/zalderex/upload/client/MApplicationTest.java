/*
 * Builds MApplication on the event thread as main does, with the constructor and then init. It
 * checks the window's title, panels and menu bar, and that -hidebar and -hideinfo drop the menu
 * bar and InfoPanel. start and find are reused by the other client tests.
 */
package zalderex.upload.client;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.mdesign.MenuBar;
import zalderex.transfer.client.mdesign.ProgressPanel;

/**
 * The desktop client started as main starts it.
 */
public class MApplicationTest {

	static MApplication start(String... args) throws Exception {
		// A one-element array lets the anonymous Runnable hand the built window back to the
		// caller.
		final MApplication[] app = new MApplication[1];
		final String[] a = args;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app[0] = new MApplication(a);
				app[0].init();
			}
		});
		return app[0];
	}

	/**
	 * Depth first, testing each child before descending into it, so the first match in that order
	 * wins. Returns null when nothing matches.
	 */
	public static Component find(Container c, Class type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return child;
			if (child instanceof Container) {
				Component f = find((Container) child, type);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void windowHasPanelsAndMenuBar() throws Exception {
		MApplication app = start("-url", "http://127.0.0.1:8080/upload");
		try {
			assertTrue(app.isVisible());
			assertEquals("File Upload", app.getTitle());
			assertNotNull(find(app.getContentPane(), InfoPanel.class));
			ProgressPanel progress = (ProgressPanel) find(app.getContentPane(), ProgressPanel.class);
			assertNotNull(progress);
			assertNotNull(find(progress, JButton.class));
			assertTrue(app.getJMenuBar() instanceof MenuBar);
		} finally {
			app.dispose();
		}
	}

	@Test
	public void hidebarAndHideinfoDropTheirParts() throws Exception {
		// Only the menu bar and info panel go; the ProgressPanel must remain.
		MApplication app = start("-url", "http://127.0.0.1:8080/upload", "-hidebar", "true", "-hideinfo", "true");
		try {
			assertNull(app.getJMenuBar());
			assertNull(find(app.getContentPane(), InfoPanel.class));
			assertNotNull(find(app.getContentPane(), ProgressPanel.class));
		} finally {
			app.dispose();
		}
	}
}
