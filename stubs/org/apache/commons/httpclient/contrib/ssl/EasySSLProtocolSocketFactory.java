// Stand-in for httpclient 3.x contrib's EasySSLProtocolSocketFactory (not served as a package): accepts self-signed certificates, by the trust rule of zalderex.transfer.client.ftp.WeakSSLFactory.
package org.apache.commons.httpclient.contrib.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import zalderex.transfer.client.ftp.WeakSSLFactory;

public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final SSLSocketFactory factory;

	public EasySSLProtocolSocketFactory() throws Exception {
		factory = new WeakSSLFactory().getSSLSocketFactory();
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	/**
	 * This stub ignores params, so no connection timeout applies; the contrib class connects
	 * within the timeout when one is set, and rejects null params.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}
}
