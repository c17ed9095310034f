// Stand-in for Java Web Start's javax.jnlp.BasicService: prints the page it is asked to show, as standin.AppletHost does for the applet.
package javax.jnlp;

import java.net.URL;

public class BasicService {

	public boolean showDocument(URL url) {
		System.out.println("showDocument " + url);
		return true;
	}
}
