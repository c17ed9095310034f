// Stand-in for Java Web Start's javax.jnlp.ServiceManager (Web Start, the desktop client's host, is not on these machines).
package javax.jnlp;

public class ServiceManager {

	/** The desktop client looks up only "javax.jnlp.BasicService". */
	public static Object lookup(String name) {
		return new BasicService();
	}
}
