/*
 * Each overridden call runs the matching ChannelSftp operation and records the outcome through
 * reply. reply stores a numeric code and a "code text" string, and returns whether the code is a
 * positive completion. JSch exceptions become false results through failed, with the exception
 * message as text. Path and transfer calls need a successful login first, because they use the
 * channel it opens. Calls that are not overridden keep the inherited FTP behaviour.
 */
package zalderex.transfer.client.sftp;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * FTPClient for sftp:// targets: the members FTPTransfer and FTPUploadTransfer call, done over
 * SSH with JSch. connect() only records the server; login() opens the SSH session and the sftp
 * channel. Each call leaves an FTP-like reply code and string for the protocol listeners.
 */
public class SFTPClient extends FTPClient {
	private static final Log log = LogFactory.getLog(SFTPClient.class);

	/**
	 * One JSch instance per client, so a key file added at one login stays registered for later
	 * logins.
	 */
	private JSch jsch = new JSch();
	private Session session = null;
	private ChannelSftp sftp = null;
	private String host = null;
	/**
	 * SSH default, replaced by whatever connect is given.
	 */
	private int port = 22;
	private int replyCode = 0;
	private String replyString = "";

	public SFTPClient() {
		super();
	}

	/**
	 * For example, reply(FTPReply.COMMAND_OK, "NOOP") stores 200 and "200 NOOP" and returns true,
	 * since 2xx codes are positive completions. A 550 code would return false.
	 */
	private boolean reply(int code, String text) {
		this.replyCode = code;
		this.replyString = code + " " + text;
		return FTPReply.isPositiveCompletion(code);
	}

	private boolean failed(Exception e) {
		log.debug(e);
		// Every failure is reported as 550, whatever the cause. String.valueOf turns a null
		// message into the text "null" instead of throwing.
		return reply(FTPReply.FILE_UNAVAILABLE, String.valueOf(e.getMessage()));
	}

	@Override
	public int getReplyCode() {
		return this.replyCode;
	}

	@Override
	public String getReplyString() {
		return this.replyString;
	}

	@Override
	public String[] getReplyStrings() {
		// One element only, because each call keeps a single reply line.
		return new String[] { this.replyString };
	}

	@Override
	public void connect(String hostname) throws IOException {
		connect(hostname, 22);
	}

	@Override
	public void connect(String hostname, int hostport) throws IOException {
		// Sends nothing over the network. The 220 reply is made up so that callers checking the
		// connect reply see success.
		this.host = hostname;
		this.port = hostport;
		reply(FTPReply.SERVICE_READY, "SSH " + hostname + ":" + hostport);
	}

	@Override
	public boolean isConnected() {
		// Stays false after connect until login creates and connects the session.
		return (this.session != null) && this.session.isConnected();
	}

	@Override
	public void disconnect() throws IOException {
		// The channel is closed before the session it runs on. Nulling both makes isConnected
		// false and lets a later login start fresh.
		if (this.sftp != null)
			this.sftp.disconnect();
		if (this.session != null)
			this.session.disconnect();
		this.sftp = null;
		this.session = null;
		reply(FTPReply.SERVICE_CLOSING_CONTROL_CONNECTION, "Disconnected");
	}

	/**
	 * The third argument is a private key file, tried before the password.
	 */
	@Override
	public boolean login(String username, String password, String keyfile) throws IOException {
		try {
			if (keyfile != null)
				this.jsch.addIdentity(keyfile);
			this.session = this.jsch.getSession(username, this.host, this.port);
			this.session.setPassword(password);
			// With this setting, JSch accepts a host key it has not seen before instead of
			// refusing the session.
			this.session.setConfig("StrictHostKeyChecking", "no");
			// Reuses the inherited default time-out in milliseconds for both the session and the
			// channel. A value of 0 means no time-out.
			this.session.connect(getDefaultTimeout());
			this.sftp = (ChannelSftp) this.session.openChannel("sftp");
			this.sftp.connect(getDefaultTimeout());
			return reply(FTPReply.USER_LOGGED_IN, "Logged in as " + username);
		} catch (JSchException e) {
			// Tears down any half-open session or channel, so a failed login leaves isConnected
			// false.
			disconnect();
			// A server that cannot be reached fails with its IOException; 530 is a refused login.
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			return reply(FTPReply.NOT_LOGGED_IN, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Only "chmod OCTAL file" is understood.
	 */
	@Override
	public boolean sendSiteCommand(String arguments) throws IOException {
		// The limit of 3 keeps spaces in the file name: "chmod 644 my file.txt" gives ["chmod",
		// "644", "my file.txt"].
		String[] args = arguments.trim().split(" ", 3);
		if ((args.length < 3) || !args[0].equalsIgnoreCase("chmod"))
			return reply(FTPReply.COMMAND_NOT_IMPLEMENTED, "SITE " + arguments + " not supported over SFTP");
		try {
			// The mode is read as octal, so "644" becomes 420 decimal. A mode such as "9" throws
			// NumberFormatException, which the catch turns into a 550 reply.
			this.sftp.chmod(Integer.parseInt(args[1], 8), args[2]);
			return reply(FTPReply.COMMAND_OK, "SITE " + arguments);
		} catch (Exception e) {
			return failed(e);
		}
	}

	@Override
	public String printWorkingDirectory() throws IOException {
		try {
			String wd = this.sftp.pwd();
			// Uses 257, the code FTP gives a PWD reply, with the path in quotes as FTP writes it.
			reply(FTPReply.PATHNAME_CREATED, "\"" + wd + "\"");
			return wd;
		} catch (SftpException e) {
			failed(e);
			return null;
		}
	}

	@Override
	public boolean changeWorkingDirectory(String pathname) throws IOException {
		try {
			this.sftp.cd(pathname);
			return reply(FTPReply.FILE_ACTION_OK, "CWD " + pathname);
		} catch (SftpException e) {
			return failed(e);
		}
	}

	@Override
	public boolean makeDirectory(String pathname) throws IOException {
		try {
			this.sftp.mkdir(pathname);
			return reply(FTPReply.PATHNAME_CREATED, "MKD " + pathname);
		} catch (SftpException e) {
			return failed(e);
		}
	}

	@Override
	public boolean deleteFile(String pathname) throws IOException {
		try {
			this.sftp.rm(pathname);
			return reply(FTPReply.FILE_ACTION_OK, "DELE " + pathname);
		} catch (SftpException e) {
			return failed(e);
		}
	}

	@Override
	public int noop() throws IOException {
		try {
			// The keep-alive is the only real traffic. Any failure, including a missing session
			// before login, is reported as a closed connection.
			this.session.sendKeepAliveMsg();
		} catch (Exception e) {
			throw new FTPConnectionClosedException(String.valueOf(e.getMessage()));
		}
		reply(FTPReply.COMMAND_OK, "NOOP");
		return this.replyCode;
	}

	/**
	 * SFTP always moves bytes as they are.
	 */
	@Override
	public boolean setFileType(int fileType) throws IOException {
		// Every type, ASCII included, gets a 200 reply and leaves the transfers unchanged.
		return reply(FTPReply.COMMAND_OK, "TYPE " + fileType);
	}

	@Override
	public boolean completePendingCommand() throws IOException {
		// put has already returned by the time this runs, so there is nothing to wait for, and 226
		// is reported.
		return reply(FTPReply.CLOSING_DATA_CONNECTION, "Done");
	}

	@Override
	public boolean abort() throws IOException {
		return reply(FTPReply.CLOSING_DATA_CONNECTION, "ABOR");
	}

	/**
	 * The remote file's name and size, or none when it is missing.
	 */
	@Override
	public FTPFile[] listFiles(String pathname) throws IOException {
		try {
			SftpATTRS attrs = this.sftp.stat(pathname);
			FTPFile file = new FTPFile();
			// The name is the path exactly as given, not its last component.
			file.setName(pathname);
			file.setSize(attrs.getSize());
			reply(FTPReply.CLOSING_DATA_CONNECTION, "LIST " + pathname);
			return new FTPFile[] { file };
		} catch (SftpException e) {
			failed(e);
			// Any stat error gives an empty array and a 550 reply, so a missing file and a refused
			// one differ only in the reply text.
			return new FTPFile[0];
		}
	}

	@Override
	public String[] listNames(String pathname) throws IOException {
		FTPFile[] files = listFiles(pathname);
		// Returns the path itself, never the entries inside it, so a directory yields just its own
		// path.
		return (files.length > 0) ? new String[] { pathname } : new String[0];
	}

	/**
	 * With a restart offset set, that is where the remote file ends, the rest is appended.
	 */
	@Override
	public boolean storeFile(String remote, InputStream local) throws IOException {
		// Only whether the offset is positive matters. With an offset of 1000, the data is
		// appended to the remote file as it stands rather than written at byte 1000, so the stream
		// must already be positioned to match.
		int mode = (getRestartOffset() > 0) ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE;
		// Cleared so that the next store overwrites unless a new offset is set.
		setRestartOffset(0);
		return put(remote, local, mode);
	}

	@Override
	public boolean appendFile(String remote, InputStream local) throws IOException {
		// Also cleared here, so a stale offset cannot turn a later storeFile into an append.
		setRestartOffset(0);
		return put(remote, local, ChannelSftp.APPEND);
	}

	private boolean put(String remote, InputStream local, int mode) {
		try {
			this.sftp.put(local, remote, mode);
			return reply(FTPReply.CLOSING_DATA_CONNECTION, "Transfer complete " + remote);
		} catch (SftpException e) {
			return failed(e);
		}
	}
}
