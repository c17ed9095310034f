/*
 * Drives FTP, FTPS and SFTP transfers through an FTPClient chosen by the target URL's scheme,
 * leaving the actual transfer steps to subclasses. init builds and configures the client once;
 * FTPConnect and FTPDisconnect then open and close the control connection, and they can keep one
 * session alive across calls when the meta map asks for it. connect runs the whole login sequence:
 * host and port, reply check, passive mode, credentials with optional prompted retries, SITE
 * command, and the initial directory. Each command and reply is echoed to the protocol listeners.
 * An optional CommandMonitor runs beside the transfer, and closeCommandMonitor drains it
 * afterwards.
 */
package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.ProtocolListener;
import zalderex.transfer.client.mdesign.AuthenticationModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public abstract class FTPTransfer extends AbstractTransferController {

	private static final Log log = LogFactory.getLog(FTPTransfer.class);

	/**
	 * The public string constants below are keys that connect and its helpers look up in the
	 * per-transfer meta map or the parameters map.
	 */
	public static String PASV = "pasv";

	public static String FTPSMODE = "ftpsmode";

	public static String FTPSPROT = "ftpsprot";

	public static String FTPSESSION = "ftpsession";

	public static String WEAKSSL = "weakssl";

	public static String DEPRECATEDUSERNAME = "username";

	public static String DEPRECATEDPASSWORD = "password";

	public static String DEPRECATEDURL = "url";

	public static String ACCOUNT = "account";

	public static String KEYFILE = "keyfile";

	public static String SITECOMMAND = "sitecommand";

	public static String DISABLEAUTH = "disableauth";

	public static String ACCOUNTCREATION = "accountcreation";

	public static String ACCOUNTCREATIONCHMOD = "accountcreationchmod";

	public static String ACCOUNTPWD = "accountpwd";

	public static String TRANSFERTYPE = "transfertype";

	public static String REMOTEVERIFICATION = "remoteverification";

	public static String DELETEFOLDER = "deletefolder";

	public static String COMMANDMONITOR = "commandmonitor";

	public static String FTPCOMMANDMONITOR = "ftpcommandmonitor";

	public static String FTPPOSITIVELOGIN = "ftppositivelogin";

	protected static String SFTPCLIENT = "zalderex.transfer.client.sftp.SFTPClient";

	/**
	 * Created in init and reused for every later connect; it stays null until init runs.
	 */
	private FTPClient client = null;

	/**
	 * Set from the first target in init; connect may replace it with the meta map's url entry.
	 */
	protected String targetURL = null;

	/**
	 * Prefix for the account directory; init resets it to "" and connect fills it from PWD only
	 * when accountpwd is true.
	 */
	protected String wd = null;

	/**
	 * Stays null until runCommandMonitor starts one; closeCommandMonitor does nothing while it is
	 * null.
	 */
	protected CommandMonitor commandMonitor = null;

	@Override
	public void init() throws ClientException {
		// The SSL factory is registered before the client is obtained, so an FTPS client created
		// here can pick it up.
		super.init();
		registerSSLSocketFactory();
		FtpClientFactory ftpfactory = FtpClientFactory.getInstance();
		ftpfactory.setConcurrency(getRawConf().getProperty("concurrency"));
		this.targetURL = null;
		this.wd = "";
		List target = getTarget();
		// Only the first target URL is used; an empty or missing list stops the transfer here.
		if ((target == null) || (target.size() <= 0)) {
			throw new ClientException("FTP url parameter is missing");
		}
		this.targetURL = ((String) target.get(0));
		if (this.targetURL.toLowerCase().startsWith("ftps://")) {
			this.client = ftpfactory.getClient((String) getParameters(null).get(FTPSMODE),
				(String) getParameters(null).get(FTPSPROT));
		} else if (this.targetURL.toLowerCase().startsWith("sftp://")) {
			this.client = ftpfactory.getClient(SFTPCLIENT);
		} else {
			this.client = ftpfactory.getClient();
		}

		if (getEncoding() != null) {
			this.client.setControlEncoding(getEncoding());
		}
		// A timeout of zero or less keeps the client's default; larger values are narrowed to int
		// milliseconds.
		long timeout = getTimeOut();
		if (timeout > 0L) {
			this.client.setDefaultTimeout((int) timeout);
		}
		// The buffersize property is parsed through getLong; zero or negative leaves the client's
		// buffer size unchanged.
		int buffersize = (int) getRawConf().getLong(getRawConf().getProperty("buffersize"));
		if (buffersize > 0) {
			this.client.setBufferSize(buffersize);
			log.info("FTP buffer size = " + buffersize);
		}
		// Remote verification is turned off only for the literal "false", ignoring case; any other
		// value leaves it at the client's default.
		String remoteVerification = (String) getParameters(null).get(REMOTEVERIFICATION);
		if ((remoteVerification != null) && (remoteVerification.equalsIgnoreCase("false")))
			this.client.setRemoteVerificationEnabled(false);
	}

	/**
	 * Only "true" or "dummy", ignoring case, in the weakssl parameter installs a factory: "dummy"
	 * loads one class by name and "true" loads the other. Each is built through its no-argument
	 * constructor. Any failure is logged and not rethrown, so init goes on without it.
	 */
	public void registerSSLSocketFactory() {
		if (super.getParameters(null) == null)
			return;
		String enabled = (String) super.getParameters(null).get(WEAKSSL);

		if ((enabled == null) || ((!enabled.equalsIgnoreCase("true")) && (!enabled.equalsIgnoreCase("dummy"))))
			return;
		try {
			Class aClass = null;
			if (enabled.equalsIgnoreCase("dummy"))
				aClass = Class.forName("zalderex.transfer.client.ftp.DummySSLFactory");
			else {
				aClass = Class.forName("zalderex.transfer.client.ftp.WeakSSLFactory");
			}

			Class[] argsClass = new Class[0];
			Constructor c = aClass.getConstructor(argsClass);
			SSLFactory factory = (SSLFactory) c.newInstance(null);

			FTPSSocketFactory.registerSSLFactory(factory);
			log.info("WeakSSL registered for FTPS");
		} catch (Exception e) {
			log.error("Cannot register WeakSSL for FTPS", e);
		}
	}

	@Override
	public abstract void begin();

	@Override
	public abstract Object execute() throws ClientException;

	@Override
	public abstract void cancel();

	public FTPClient getClient() {
		return this.client;
	}

	/**
	 * In session mode with a session already marked open, a NOOP keeps the connection in use. If
	 * the server has closed it, the client is disconnected and connect runs again; any other NOOP
	 * IOException is only logged. Without session mode, every call reconnects. In session mode
	 * with a null client, nothing happens.
	 */
	protected void FTPConnect(HashMap meta) throws ClientException {
		if ((meta.get(FTPSESSION) != null) && (meta.get(FTPSESSION).equals("true"))) {
			if (getClient() != null)
				if (!FtpClientFactory.getInstance().isSessionOpened(getClient())) {
					connect(meta);
					FtpClientFactory.getInstance().setSessionOpened(getClient(), true);
				} else
					try {
						notifyProtocolListeners(new String[] { "NOOP" }, false);
						getClient().noop();
						notifyProtocolListeners(getClient().getReplyStrings(), true);
					} catch (FTPConnectionClosedException ccex) {
						try {
							notifyProtocolListeners(new String[] { "DISCONNECT" }, false);
							getClient().disconnect();
							notifyProtocolListeners(getClient().getReplyStrings(), true);
						} catch (IOException e) {
							log.error("Cannot clean up", e);
						}
						connect(meta);
						FtpClientFactory.getInstance().setSessionOpened(getClient(), true);
					} catch (IOException ex) {
						log.error("NOOP failed", ex);
					}
		} else {
			connect(meta);
			FtpClientFactory.getInstance().setSessionOpened(getClient(), true);
		}
	}

	/**
	 * Session-mode connections stay open unless force is true, so a shared session survives
	 * between transfers. A disconnect error is logged and the session flag is left unchanged.
	 */
	protected void FTPDisconnect(HashMap meta, boolean force) {
		if (((meta.get(FTPSESSION) == null) || (!meta.get(FTPSESSION).equals("true"))
			|| force) && (getClient() != null) && (getClient().isConnected())) {
			try {
				notifyProtocolListeners(new String[] { "DISCONNECT" }, false);
				getClient().disconnect();
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				FtpClientFactory.getInstance().setSessionOpened(getClient(), false);
				log.info("Disconnected from " + this.targetURL);
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	protected void FTPDisconnect(HashMap meta) {
		FTPDisconnect(meta, false);
	}

	protected void connect(HashMap meta) throws ClientException {
		try {
			String serverUrlStr = (String) meta.get(DEPRECATEDURL);
			// A url entry in meta that starts with "ftp", which covers ftps too, replaces the
			// target for this and later connects.
			if ((serverUrlStr != null) && (serverUrlStr.startsWith("ftp"))) {
				this.targetURL = serverUrlStr;
			}
			String urlStr = this.targetURL;
			if (urlStr.startsWith("ftps://"))
				urlStr = "ftp://" + urlStr.substring(7, urlStr.length());
			else if (urlStr.startsWith("sftp://"))
				urlStr = "ftp://" + urlStr.substring(7, urlStr.length());
			URL url = new URL(urlStr);
			String host = url.getHost();
			int port = url.getPort();
			String username = (String) meta.get(DEPRECATEDUSERNAME);
			String password = (String) meta.get(DEPRECATEDPASSWORD);
			// Credentials in meta take precedence; the configured ones are used only when the meta
			// entry is absent.
			if (username == null)
				username = getUsername();
			if (password == null) {
				password = getPassword();
			}
			String account = (String) meta.get(ACCOUNT);
			String keyfile = (String) meta.get(KEYFILE);
			String pasv = (String) meta.get(PASV);
			String custom = (String) meta.get(SITECOMMAND);
			String disableauth = (String) meta.get(DISABLEAUTH);
			String accountcreation = (String) meta.get(ACCOUNTCREATION);
			notifyProtocolListeners(new String[] { "CONNECT " + host }, false);
			// URL.getPort returns -1 when no port is given, so the client's default port is used
			// then.
			if (port > 0)
				getClient().connect(host, port);
			else
				getClient().connect(host);
			log.info("Connected to " + this.targetURL);
			log.info(getClient().getReplyString());
			notifyProtocolListeners(getClient().getReplyStrings(), true);
			int reply = getClient().getReplyCode();
			boolean checkPositive = true;
			String positiveLogin = (String) meta.get(FTPPOSITIVELOGIN);
			if ((positiveLogin != null) && (positiveLogin.equalsIgnoreCase("false"))) {
				checkPositive = false;
			}
			// A non-2xx greeting disconnects and fails with the reply code, unless
			// ftppositivelogin is "false".
			if (!(FTPReply.isPositiveCompletion(reply)) && (checkPositive)) {
				notifyProtocolListeners(new String[] { "DISCONNECT" }, false);
				getClient().disconnect();
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				log.info("FTP server refused connection.");
				throw new ClientException("Connection denied", String.valueOf(reply));
			}
			// With no pasv entry the client's current mode is kept; any value other than "true"
			// forces active mode.
			if (pasv != null) {
				if (pasv.equalsIgnoreCase("true")) {
					notifyProtocolListeners(new String[] { "PASV" }, false);
					getClient().enterLocalPassiveMode();
					log.info("PASV enabled");
				} else {
					getClient().enterLocalActiveMode();
					log.info("PASV disabled");
				}
			}
			boolean loggedin = false;
			// Setting disableauth to any value skips this first login, so login then depends on
			// the auto prompt below.
			if ((username != null) && (password != null) && (disableauth == null)) {
				// The password is masked in listener output; only the username is shown.
				notifyProtocolListeners(new String[] { "USER " + username + " PASS ******" }, false);
				loggedin = getClient().login(username, password, keyfile);
				log.debug(getClient().getReplyString());
				notifyProtocolListeners(getClient().getReplyStrings(), true);
			}
			if (!(loggedin)) {
				if ((getAuthentication() != null) && (getAuthentication().equalsIgnoreCase("auto"))) {
					int attempt = 0;
					// At most three prompted attempts; attempt is 1, 2, 3 when passed to
					// authenticate. A null answer ends the loop and the transfer fails with
					// invalid credentials.
					while ((!(loggedin)) && (attempt++ < 3)) {
						AuthenticationModel model = new AuthenticationModel();
						String srv = getServerUrl().getHost();
						if (getServerUrl().getPort() > 0)
							srv = srv + ":" + getServerUrl().getPort();
						model.setServer(srv);
						model.setUsername(username);
						if (password != null)
							model.setPassword(password.toCharArray());
						PasswordAuthentication pa = authenticate(model, attempt);
						if (pa == null)
							break;
						username = pa.getUserName();
						password = new String(pa.getPassword());
						// Prompted credentials are written back into meta, so a later connect with
						// the same map logs in with them directly.
						meta.put(DEPRECATEDUSERNAME, username);
						meta.put(DEPRECATEDPASSWORD, password);
						notifyProtocolListeners(new String[] { "USER " + username + " PASS ******" }, false);
						loggedin = getClient().login(username, password, keyfile);
						log.debug(getClient().getReplyString());
						notifyProtocolListeners(getClient().getReplyStrings(), true);
					}
					if (!(loggedin))
						throw new ClientException("Invalid credentials");
				} else {
					throw new ClientException("Invalid credentials");
				}
			}
			// The SITE command's own result is only logged, but a failed login afterwards aborts
			// the connect.
			if (custom != null) {
				notifyProtocolListeners(new String[] { "SITE QUOTE " + custom }, false);
				boolean executed = getClient().sendSiteCommand(custom);
				if (!(executed))
					log.info(
						"Custom SITE command failed : " + custom + " (" + getClient().getReplyString() + ")");
				else {
					log.info("Custom SITE command succeeded : " + custom);
				}
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				if ((username != null) && (password != null)) {
					notifyProtocolListeners(new String[] { "USER " + username + " PASS ******" }, false);
					loggedin = getClient().login(username, password, keyfile);
					notifyProtocolListeners(getClient().getReplyStrings(), true);
					if (!(loggedin)) {
						log.info("Authentication after SITE failed : " + getClient().getReplyString());
						throw new ClientException("Invalid credentials");
					}
				}
			}
			String accountpwd = (String) meta.get(ACCOUNTPWD);
			if ((accountpwd != null) && (accountpwd.equalsIgnoreCase("true"))) {
				notifyProtocolListeners(new String[] { "PWD " }, false);
				this.wd = getClient().printWorkingDirectory();
				if (this.wd == null) {
					this.wd = "";
				}
				notifyProtocolListeners(getClient().getReplyStrings(), true);
			}
			// Example: wd "/home/u" and account "/in" give "/home/u/in"; with wd "/" the joined
			// "//in" normalizes to "/in".
			if ((account != null) && (!(account.equals("")))) {
				String wdStr = normalizePath(this.wd + account);
				notifyProtocolListeners(new String[] { "CWD " + wdStr }, false);
				boolean cd = getClient().changeWorkingDirectory(wdStr);
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				if (!(cd)) {
					// A missing account directory is created only when accountcreation is "true";
					// otherwise connect fails.
					if ((accountcreation != null) && (accountcreation.equalsIgnoreCase("true"))) {
						log.debug("Creating initial directory : " + wdStr);
						makeAndChangeDirectory(getClient(), wdStr, true,
							(String) meta.get(ACCOUNTCREATIONCHMOD));
					} else {
						throw new ClientException("Cannot change directory");
					}
				}
			}
		} catch (MalformedURLException me) {
			log.error(me);
			throw new ClientException(me);
		} catch (IOException e) {
			e.printStackTrace();
			log.error(e);
			throw new ClientException(e);
		}
	}

	/**
	 * The chmod string is parsed through getLong, and -1 means no chmod. MKD is tried on the whole
	 * path first. If that fails and recursive is set, the path is split on "/" and walked one
	 * component at a time from the current directory: each component is entered, or created and
	 * then entered. The result is the last makeDirectory outcome. Example for "a/b" where only "a"
	 * exists: MKD a/b fails, CWD a succeeds, CWD b fails, then MKD b and CWD b.
	 */
	protected boolean makeAndChangeDirectory(FTPClient ftpclient, String folder, boolean recursive,
		String chmod) throws IOException, ClientException {
		boolean mkdir = false;
		boolean cd = false;
		int permissions = -1;
		if ((chmod != null) && (chmod.length() > 0)) {
			permissions = (int) super.getLong(chmod);
		}
		folder = normalizePath(folder);
		log.debug("Creating subfolder : " + folder);
		notifyProtocolListeners(new String[] { "MKD " + folder }, false);
		mkdir = ftpclient.makeDirectory(folder);
		notifyProtocolListeners(ftpclient.getReplyStrings(), true);
		if (!(mkdir)) {
			if (recursive) {
				// StringTokenizer drops empty tokens, so a leading "/" is lost and every step is a
				// relative CWD.
				StringTokenizer st = new StringTokenizer(folder, "/");
				while (st.hasMoreTokens()) {
					String t = normalizePath(st.nextToken());
					notifyProtocolListeners(new String[] { "CWD " + t }, false);
					cd = ftpclient.changeWorkingDirectory(t);
					notifyProtocolListeners(ftpclient.getReplyStrings(), true);
					if (!(cd)) {
						notifyProtocolListeners(new String[] { "MKD " + t }, false);
						mkdir = ftpclient.makeDirectory(t);
						notifyProtocolListeners(ftpclient.getReplyStrings(), true);
						if (!(mkdir)) {
							throw new ClientException("Cannot make directory");
						}
						if (permissions != -1) {
							boolean ret = chmod(getClient(), folder, permissions);
							if (!(ret)) {
								log.error("Cannot chmod " + permissions + " on " + folder);
							}
						}
						notifyProtocolListeners(new String[] { "CWD " + t }, false);
						cd = ftpclient.changeWorkingDirectory(t);
						notifyProtocolListeners(ftpclient.getReplyStrings(), true);
						if (!(cd))
							throw new ClientException("Cannot change directory");
					}
				}
			} else {
				throw new ClientException("Cannot make directory");
			}
		} else {
			if (permissions != -1) {
				boolean ret = chmod(getClient(), folder, permissions);
				if (!(ret)) {
					log.error("Cannot chmod " + permissions + " on " + folder);
				}
			}
			notifyProtocolListeners(new String[] { "CWD " + folder }, false);
			cd = ftpclient.changeWorkingDirectory(folder);

			notifyProtocolListeners(ftpclient.getReplyStrings(), true);
			if (!(cd))
				throw new ClientException("Cannot change directory");
		}
		return (mkdir);
	}

	protected boolean chmod(FTPClient ftpclient, String file, int permissions) throws IOException {
		boolean ret = false;
		if ((file != null) && (ftpclient != null)) {
			String command = "chmod " + permissions + " " + file;
			log.debug("Running: " + command);
			notifyProtocolListeners(new String[] { "SITE QUOTE " + command }, false);
			ret = ftpclient.sendSiteCommand(command);
			notifyProtocolListeners(ftpclient.getReplyStrings(), true);
		}

		return ret;
	}

	/**
	 * Each line gets a trailing newline; {"220 a", "220 b"} is sent as "220 a\n220 b\n". The
	 * response flag decides whether listeners get responseReceived or requestSent. Null or empty
	 * input notifies nobody.
	 */
	protected void notifyProtocolListeners(String[] info, boolean response) {
		if ((info == null) || (info.length <= 0))
			return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < info.length; ++i)
			sb.append(info[i] + "\n");
		Iterator it = getProtocolListeners().iterator();
		while (it.hasNext()) {
			ProtocolListener lst = (ProtocolListener) it.next();
			if (response)
				lst.responseReceived(sb.toString());
			else
				lst.requestSent(sb.toString());
		}
	}

	protected void runCommandMonitor(HashMap meta) {
		// The commandmonitor value is in seconds and is scaled to milliseconds; 30 gives 30000.
		// Zero or less starts no monitor.
		long maxidle = getLong((String) meta.get(COMMANDMONITOR));
		if (maxidle <= 0L)
			return;
		this.commandMonitor = new CommandMonitor(this, maxidle * 1000L,
			(String) meta.get(FTPCOMMANDMONITOR));
		this.commandMonitor.start();
	}

	protected void closeCommandMonitor(Exception ex) {
		int waitLoop;
		if (this.commandMonitor != null) {
			this.commandMonitor.abort();
			// After a MalformedServerReplyException, one pending command is completed first; if
			// that fails, one error is added for the drain loop below.
			if ((ex != null) && (ex instanceof MalformedServerReplyException))
				try {
					log.info("Completing from COMMANDMONITOR transfer error: "
						+ this.commandMonitor.getErrorQueueSize());
					this.client.completePendingCommand();
				} catch (IOException e) {
					log.error(e);
					this.commandMonitor.addError();
				}
			// Wait a bounded number of rounds for pending monitor threads
			waitLoop = 10;
			while (true) {
				if (this.commandMonitor.getQueueSize() <= 0)
					break;
				try {
					try {
						log.info("Waiting for COMMANDMONITOR threads: "
							+ this.commandMonitor.getQueueSize());
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						log.error(e);
					}
				} finally {
					if (--waitLoop < 0) {
						log.info("Abort waiting for COMMANDMONITOR threads: "
							+ this.commandMonitor.getQueueSize());
						break;
					}
				}
			}

			// Each queued error is matched by completePendingCommand and then removed. A failure
			// adds an error back, and after 11 rounds the method returns with errors still queued.
			waitLoop = 10;
			while (this.commandMonitor.getErrorQueueSize() > 0)
				try {
					log.info("Completing from COMMANDMONITOR error: "
						+ this.commandMonitor.getErrorQueueSize());
					Thread.sleep(100L);
					this.client.completePendingCommand();
					this.commandMonitor.removeError();
				} catch (InterruptedException e) {
					log.error(e);
				} catch (IOException e) {
					log.error(e);
					this.commandMonitor.addError();
				} finally {
					if (--waitLoop < 0) {
						log.info("Abort completing for COMMANDMONITOR error: "
							+ this.commandMonitor.getErrorQueueSize());
						return;
					}
				}
		}
	}

	/**
	 * Triple slashes are collapsed first, then doubles; "a//b///c" becomes "a/b/c". Null is
	 * returned unchanged.
	 */
	public String normalizePath(String path) {
		String nPath = path;
		if (nPath != null) {
			nPath = nPath.replaceAll("///", "/");
			nPath = nPath.replaceAll("//", "/");
		}
		return nPath;
	}
}
