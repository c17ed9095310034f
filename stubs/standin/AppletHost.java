// Stand-in for the browser's applet host: runs MApplet in a frame with parameters from the command line or a file.
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import zalderex.upload.client.MApplet;

public class AppletHost implements AppletStub, AppletContext {

	public final Properties params = new Properties();
	public final MApplet applet = new MApplet();
	public final JFrame frame = new JFrame("MApplet");
	private final URL base;

	/** Arguments are "-name value" pairs; any other argument is a properties file of parameters. */
	public AppletHost(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-") && i + 1 < args.length) {
				params.setProperty(args[i].substring(1).toLowerCase(), args[++i]);
			} else {
				Properties file = new Properties();
				InputStream in = new FileInputStream(args[i]);
				file.load(in);
				in.close();
				for (Iterator it = file.keySet().iterator(); it.hasNext();) {
					String name = (String) it.next();
					params.setProperty(name.toLowerCase(), file.getProperty(name));
				}
			}
		}
		base = new URL(params.getProperty("documentbase", new File("").toURI().toString()));
		applet.setStub(this);
		frame.add(applet);
		frame.setSize(Integer.parseInt(params.getProperty("width", "500")), Integer.parseInt(params.getProperty("height", "400")));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					new AppletHost(args).frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
		});
	}

	public boolean isActive() { return frame.isDisplayable(); }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return params.getProperty(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public void showDocument(URL url) { showDocument(url, null); }
	/**
	 * This only prints the URL; a browser would show the document in the named frame or window.
	 */
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + (target == null ? "" : " " + target)); }
	public void showStatus(String status) { System.out.println("status " + status); }
	/**
	 * This gives null, where a browser loads a clip from the URL; getImage below likewise gives no
	 * image.
	 */
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	/**
	 * Streams are dropped here, so getStream gives null; the applet context API keeps each stream
	 * under its key for later reads.
	 */
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return Collections.emptyIterator(); }
}
