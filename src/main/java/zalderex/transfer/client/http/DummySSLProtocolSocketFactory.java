/*
 * Adapts commons-httpclient's SecureProtocolSocketFactory to the JSSE factory from
 * DummySSLFactory, so HTTPS connections opened through it use that factory's certificate checks.
 * Every createSocket form passes its arguments to the one factory built in the constructor.
 */
package zalderex.transfer.client.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import zalderex.transfer.client.ftp.DummySSLFactory;

/**
 * HTTPS socket factory for weakssl=dummy: accepts any server certificate, self-signed ones included.
 */
public class DummySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory factory = null;

	public DummySSLProtocolSocketFactory() throws Exception {
		// Building the context can throw GeneralSecurityException, which leaves through the
		// constructor's broad throws clause.
		factory = new DummySSLFactory().getSSLSocketFactory();
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// The connection params are not used, so this form behaves exactly like the four-argument
		// one.
		return createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, as for a proxy tunnel. autoClose decides
		// whether closing the TLS socket also closes the one beneath it.
		return factory.createSocket(socket, host, port, autoClose);
	}
}
