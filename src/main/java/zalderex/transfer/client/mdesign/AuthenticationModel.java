/*
 * Carries the values of one authentication prompt between the dialog and its caller, through plain
 * getters and setters with no checks. The strings start null and the three flags start false.
 */
package zalderex.transfer.client.mdesign;

/**
 * What the authentication dialog shows and returns: server, realm, scheme, credentials and,
 * for NTLM, host and domain.
 */
public class AuthenticationModel {

	private String server = null;
	private String realm = null;
	private String scheme = null;
	private String username = null;
	/**
	 * The setter stores the caller's array and the getter returns that same array, not a copy, so
	 * clearing it anywhere clears it for every holder.
	 */
	private char[] password = null;
	private String host = null;
	private String domain = null;
	/**
	 * The three flags are independent. Nothing here stops http and proxy from both being set, or
	 * requires either one.
	 */
	private boolean http = false;
	private boolean proxy = false;
	private boolean ntlm = false;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isHttp() {
		return http;
	}

	public void setHttp(boolean http) {
		this.http = http;
	}

	public boolean isProxy() {
		return proxy;
	}

	public void setProxy(boolean proxy) {
		this.proxy = proxy;
	}

	public boolean isNTLM() {
		return ntlm;
	}

	public void setNTLM(boolean ntlm) {
		this.ntlm = ntlm;
	}
}
