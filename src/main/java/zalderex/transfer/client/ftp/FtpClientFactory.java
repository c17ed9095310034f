/*
 * Singleton that creates FTP, FTPS and class-named clients and records in a map whether each one
 * has an open session. With a positive concurrency, each getClient variant keeps returning one
 * shared client of its kind; otherwise every call makes and registers a new client.
 * closeSessions() disconnects the clients flagged open, and reset() forgets them all.
 */
package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;

public class FtpClientFactory {
	private static final Log log = LogFactory.getLog(FtpClientFactory.class);

	private static FtpClientFactory instance = null;
	/**
	 * Stays -1 until setConcurrency parses a value; any positive value switches on shared clients.
	 */
	private int concurrency = -1;
	private FTPClient ftpclient = null;
	private FTPSClient ftpsclient = null;
	private FTPClient sftpclient = null;
	private Map clientPool = null;

	private FtpClientFactory() {
		this.clientPool = new HashMap();
	}

	public static synchronized FtpClientFactory getInstance() {
		if (instance == null) {
			instance = new FtpClientFactory();
		}
		return instance;
	}

	public FTPClient getClient() {
		if (concurrency > 0) {
			if (ftpclient == null) {
				ftpclient = new FTPClient();
				addToPool(ftpclient);
			}
			return ftpclient;
		}
		FTPClient clt = new FTPClient();
		addToPool(clt);
		return clt;
	}

	/**
	 * A single shared slot serves every impl, so in shared mode the first class name given is
	 * reused. A class that cannot be loaded or built gives null, and the next call tries again.
	 */
	public FTPClient getClient(String impl) {
		if (concurrency > 0) {
			if (sftpclient == null) {
				sftpclient = getFTPClientInstance(impl);
				addToPool(sftpclient);
			}
			return sftpclient;
		}
		FTPClient clt = getFTPClientInstance(impl);
		addToPool(clt);
		return clt;
	}

	public FTPSClient getClient(String ftpsmode, String ftpsprot) {
		if (concurrency > 0) {
			if (ftpsclient == null) {
				ftpsclient = new FTPSClient(ftpsmode, ftpsprot);
				addToPool(ftpsclient);
			}
			return ftpsclient;
		}
		FTPSClient clt = new FTPSClient(ftpsmode, ftpsprot);
		addToPool(clt);
		return clt;
	}

	private void addToPool(FTPClient clt) {
		// New clients start flagged as having no open session.
		clientPool.put(clt, Boolean.FALSE);
	}

	public boolean isSessionOpened(FTPClient clt) {
		boolean ret = false;
		Boolean b = (Boolean) clientPool.get(clt);
		if (b != null)
			ret = b.booleanValue();
		return ret;
	}

	public void setSessionOpened(FTPClient clt, boolean opened) {
		clientPool.put(clt, new Boolean(opened));
	}

	/**
	 * Disconnect errors are ignored, and the entries and their flags stay in the map.
	 */
	public void closeSessions() {
		Iterator it = clientPool.keySet().iterator();
		while (it.hasNext()) {
			FTPClient clt = (FTPClient) it.next();
			Boolean b = (Boolean) clientPool.get(clt);
			if (b != null && b.booleanValue()) {
				try {
					clt.disconnect();
				} catch (IOException e) {
				}
			}
		}
	}

	public void reset() {
		clientPool.clear();
		ftpclient = null;
		ftpsclient = null;
		sftpclient = null;
	}

	/**
	 * An empty or unparsable value leaves the previous setting in place.
	 */
	public void setConcurrency(String value) {
		if (value != null && !value.equals("")) {
			try {
				concurrency = Integer.parseInt(value);
				log.info("Ftp simultaneous connections = " + concurrency);
			} catch (NumberFormatException e) {
				log.info("Cannot parse concurrency" + e.getMessage());
			}
		}
	}

	private FTPClient getFTPClientInstance(String impl) {
		FTPClient client = null;
		if (impl != null) {
			try {
				Class implClass = Class.forName(impl);
				Class[] noArgTypes = new Class[0];
				Constructor constructor = implClass.getConstructor(noArgTypes);
				client = (FTPClient) constructor.newInstance();
			} catch (Exception e) {
				log.error(e);
			}
		}
		return client;

	}
}
