package zalderex.testutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Test HTTP server on 127.0.0.1 that records every request and answers with the status and body
 * that the test's Responder gives (200 and an empty body by default).
 */
public class RecordingServer implements HttpHandler {

	public static class Request {
		public String method;
		public String uri;
		public Map<String, List<String>> headers;
		public byte[] body;

		/**
		 * First value of the header, or null when absent.
		 */
		public String header(String name) {
			List<String> v = headers.get(name);
			return v == null ? null : v.get(0);
		}

		/** The multipart parts of the body as {name, file name or null, content}. */
		public List<Object[]> parts() throws Exception {
			// Feeds the stored body to commons-fileupload as if it were a servlet request; the
			// boundary comes from the Content-Type header.
			FileItemIterator it = new FileUpload().getItemIterator(new RequestContext() {
				public String getCharacterEncoding() { return "ISO-8859-1"; }
				public String getContentType() { return header("Content-Type"); }
				public int getContentLength() { return body.length; }
				public InputStream getInputStream() { return new ByteArrayInputStream(body); }
			});
			List<Object[]> parts = new ArrayList<Object[]>();
			while (it.hasNext()) {
				FileItemStream item = it.next();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				// Each part is read to its end and its stream closed before the iterator moves on.
				Streams.copy(item.openStream(), content, true);
				// getName is null for plain form fields, which lets callers tell file parts apart.
				parts.add(new Object[] { item.getFieldName(), item.getName(), content.toByteArray() });
			}
			return parts;
		}
	}

	public interface Responder {
		/** Fills the response headers and returns {status, body} for the request. */
		Object[] respond(Request r, HttpExchange ex);
	}

	/**
	 * Filled by handle; requests(method) copies it under the lock, while tests that clear it
	 * directly do so between uploads.
	 */
	public final List<Request> requests = new ArrayList<Request>();
	public Responder responder = null;
	private final HttpServer server;

	public RecordingServer() throws IOException {
		this(null);
	}

	/** With an SSL context the server speaks HTTPS. */
	public RecordingServer(SSLContext ssl) throws IOException {
		if (ssl == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} else {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		server.createContext("/", this);
		server.start();
	}

	public String url(String path) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Request> requests(String method) {
		List<Request> l = new ArrayList<Request>();
		for (Request r : requests) if (r.method.equals(method)) l.add(r);
		return l;
	}

	public void handle(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.uri = ex.getRequestURI().toString();
		r.headers = ex.getRequestHeaders();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads the body to its end before answering.
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		r.body = out.toByteArray();
		synchronized (this) {
			requests.add(r);
		}
		// The responder must return an Integer status and a body; the body is turned to text and
		// encoded as ISO-8859-1, one byte per char.
		Object[] answer = responder == null ? new Object[] { 200, "" } : responder.respond(r, ex);
		byte[] body = String.valueOf(answer[1]).getBytes("ISO-8859-1");
		boolean head = r.method.equals("HEAD");
		// -1 means no response body, used for HEAD and for an empty body; otherwise the exact
		// length is sent.
		ex.sendResponseHeaders((Integer) answer[0], head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
		}
		ex.close();
	}
}
