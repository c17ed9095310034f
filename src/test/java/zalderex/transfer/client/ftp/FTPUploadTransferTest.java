/*
 * Starts a local FTP, FTPS or SFTP server, uploads a 150000-byte random file through a controller
 * built by Conf, and checks the file in the server's home, the listener events and the commands
 * the FTP server saw. upload blocks on a latch that the done or failed callback releases, so each
 * test's checks run after the transfer has ended. In the FTP tests ftpServer runs first, setting
 * home and returning the port put into the URL; the FTPS certificate comes from keytool and its
 * name from certName.
 */
package zalderex.transfer.client.ftp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

/**
 * FTP, FTPS and SFTP uploads through the controller as MApplication builds it, against
 * Apache FtpServer and MINA SSHD on 127.0.0.1.
 */
public class FTPUploadTransferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer ftp;
	private SshServer ssh;
	private File home;
	/**
	 * A seeded Random gives the same bytes on every run.
	 */
	private final byte[] data = new byte[150000];
	{
		new Random(7).nextBytes(data);
	}
	/**
	 * Synchronized, since listener callbacks may arrive on a thread other than the test's.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Commands the FTP server received, in order. */
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	/** Name the FTPS server's certificate is issued for. */
	private String certName = "127.0.0.1";
	/** Milliseconds the listener takes over the first block the upload reads. */
	private long readPause;

	@After
	public void stop() throws Exception {
		// Either server may be unset, since each test starts at most one kind.
		if (ftp != null) ftp.stop();
		if (ssh != null) ssh.stop(true);
	}

	/** Starts an FTP server (explicit FTPS when ssl) for joe/secret; returns its port. */
	private int ftpServer(boolean ssl) throws Exception {
		home = tmp.newFolder("home");
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		// Idle timeout of 10 seconds for control connections.
		lf.setIdleTimeout(10);
		if (ssl) {
			File ks = new File(tmp.getRoot(), "server.jks");
			// keytool from the running JDK creates an RSA key pair whose self-signed certificate
			// is issued to certName; the wait fails the test if it takes over 30 seconds.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
				"RSA", "-alias", "ftp", "-dname", "CN=" + certName, "-validity", "2", "-keystore", ks.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			SslConfigurationFactory ssf = new SslConfigurationFactory();
			ssf.setKeystoreFile(ks);
			ssf.setKeystorePassword("secret");
			lf.setSslConfiguration(ssf.createSslConfiguration());
		}
		sf.addListener("default", lf.createListener());
		// Records each command name before the server handles it, for
		// keepAliveSendsOneCommandAtATime.
		sf.getFtplets().put("commands", new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				commands.add(request.getCommand());
				return FtpletResult.DEFAULT;
			}
		});
		BaseUser u = new BaseUser();
		u.setName("joe");
		u.setPassword("secret");
		u.setHomeDirectory(home.getPath());
		// Write permission lets the client create the dir folder and store into it.
		u.setAuthorities(Arrays.<Authority> asList(new WritePermission()));
		sf.getUserManager().save(u);
		ftp = sf.createServer();
		ftp.start();
		// The listener was bound to port 0, so the actual port is read from it after start.
		return ((DefaultFtpServer) ftp).getListener("default").getPort();
	}

	/** Builds the controller from -name value pairs as MApplication.init does, uploads, waits. */
	private void upload(String... args) throws Exception {
		File file = new File(tmp.getRoot(), "a.bin");
		Files.write(file.toPath(), data);
		Conf conf = new Conf(null);
		Properties props = conf.getProperties();
		props.setProperty("mode", "ftp");
		props.setProperty("username", "joe");
		props.setProperty("timeout", "10000");
		// Passive mode, and account dir with account creation: the file lands in home/dir, as
		// assertLanded checks.
		props.setProperty("param1", "pasv");
		props.setProperty("value1", "true");
		props.setProperty("param2", "account");
		props.setProperty("value2", "dir");
		props.setProperty("param3", "accountcreation");
		props.setProperty("value3", "true");
		// Test arguments come last and may override these settings or add to them, e.g.
		// param4/value4.
		for (int i = 0; i < args.length; i += 2) props.setProperty(args[i], args[i + 1]);
		conf.loadResources("zalderex/transfer/client/util/resources");
		TransferController transfer = conf.getTransferController(null);
		final CountDownLatch end = new CountDownLatch(1);
		transfer.addTransferListener(new TransferListener() {
			public void transferTriggered(List files, int type) {}
			public void transferStarted(Object source, long contentlength) {}
			// Sleeps readPause only on the first block, then resets it to zero, so a test can
			// stretch one store.
			public void dataRead(long read) {
				try {
					Thread.sleep(readPause);
				} catch (InterruptedException e) {}
				readPause = 0;
			}
			public void transferCompleted(Object source, byte[] response) { events.add("completed"); }
			public void transferCancelled() {}
			// Both end callbacks release the latch; a failure is recorded with a failed prefix.
			public void transferFailed(ClientException e) { events.add("failed " + e.getMessage()); end.countDown(); }
			public void transferDone(List files) { events.add("done"); end.countDown(); }
		});
		transfer.setSource(new ArrayList<String>(Arrays.asList(file.getPath())));
		transfer.begin();
		// Fails rather than hangs if neither callback arrives within 30 seconds.
		assertTrue("transfer did not end", end.await(30, TimeUnit.SECONDS));
	}

	private void assertLanded() throws Exception {
		// Exactly one completed then one done, and the remote bytes equal the source.
		assertEquals(Arrays.asList("completed", "done"), events);
		assertArrayEquals(data, Files.readAllBytes(new File(home, "dir/a.bin").toPath()));
	}

	@Test
	public void ftpUploadLands() throws Exception {
		int port = ftpServer(false);
		upload("url", "ftp://127.0.0.1:" + port + "/", "password", "secret");
		assertLanded();
	}

	@Test
	public void ftpsUploadWithWeakSSLLands() throws Exception {
		int port = ftpServer(true);
		// weakssl true lets the upload accept the self-signed keytool certificate.
		upload("url", "ftps://127.0.0.1:" + port + "/", "password", "secret", "param4", "weakssl", "value4", "true");
		assertLanded();
	}

	@Test
	public void ftpsRefusesATrustedCertificateForAnotherHost() throws Exception {
		// the JVM trusts the server's certificate, but it is issued for another host
		certName = "other.example";
		int port = ftpServer(true);
		// Trusts the server's own keystore, so only the host name check can fail.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "server.jks"))) {
			ks.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, tmf.getTrustManagers(), null);
		SSLContext jvm = SSLContext.getDefault();
		// The JVM default context is swapped for the trusting one and put back in finally, so
		// later tests see the original.
		SSLContext.setDefault(trusting);
		FTPSSocketFactory.registerSSLFactory(null); // the default mode, whatever an earlier case registered
		try {
			upload("url", "ftps://127.0.0.1:" + port + "/", "password", "secret");
		} finally {
			SSLContext.setDefault(jvm);
		}
		// One event only, the handshake failure, and no file on the server.
		assertEquals(1, events.size());
		assertTrue(events.get(0), events.get(0).startsWith("failed javax.net.ssl.SSLHandshakeException"));
		assertFalse(new File(home, "dir/a.bin").exists());
	}

	@Test
	public void keepAliveSendsOneCommandAtATime() throws Exception {
		// a store of about 4 s (a slow listener) with a NOOP due each second: the server answers the
		// first NOOP after the store, and no other goes out while it waits
		readPause = 4000;
		int port = ftpServer(false);
		upload("url", "ftp://127.0.0.1:" + port + "/", "password", "secret", "param4", "commandmonitor", "value4",
			"1");
		// Exactly one NOOP over the whole transfer.
		assertEquals(1, Collections.frequency(commands, "NOOP"));
	}

	@Test
	public void sftpUploadLands() throws Exception {
		home = tmp.newFolder("home");
		ssh = SshServer.setUpDefaultServer();
		ssh.setHost("127.0.0.1");
		ssh.setPort(0);
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Accepts only the same user and password as the FTP server; the virtual file system roots
		// / at home, so the upload lands in home/dir.
		ssh.setPasswordAuthenticator((user, password, session) -> "joe".equals(user) && "secret".equals(password));
		ssh.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		ssh.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		ssh.start();
		// The same URL serves all three uploads below.
		String url = "sftp://127.0.0.1:" + ssh.getPort() + "/";
		upload("url", url, "password", "secret");
		assertLanded();
		// a refused login stays "Invalid credentials"; a server that cannot be reached gives its error
		events.clear();
		upload("url", url, "password", "wrong");
		assertEquals(Arrays.asList("failed Invalid credentials"), events);
		// With the server stopped, the third upload's failure carries the connection error.
		ssh.stop(true);
		events.clear();
		upload("url", url, "password", "secret");
		assertEquals(Arrays.asList("failed java.net.ConnectException: Connection refused"), events);
	}

	@Test
	public void wrongPasswordFailsTheTransfer() throws Exception {
		int port = ftpServer(false);
		upload("url", "ftp://127.0.0.1:" + port + "/", "password", "wrong");
		// A refused FTP login gives only the failure event, with no completed.
		assertEquals(Arrays.asList("failed Invalid credentials"), events);
	}

	@Test
	public void resumeCompletesPartialRemoteFile() throws Exception {
		int port = ftpServer(false);
		new File(home, "dir").mkdir();
		for (String command : new String[] { "stor", "append" }) {
			events.clear();
			// Each pass starts with the first 40000 bytes already on the server; resume with stor
			// and then with append must both end with the full file.
			Files.write(new File(home, "dir/a.bin").toPath(), Arrays.copyOf(data, 40000));
			upload("url", "ftp://127.0.0.1:" + port + "/", "password", "secret", "resume", "true", "param4",
				"resumecommand", "value4", command);
			assertLanded();
		}
	}
}
