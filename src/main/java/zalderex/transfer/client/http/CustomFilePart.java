package zalderex.transfer.client.http;

import java.io.IOException;

import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * File part of the multipart upload whose source can be closed to stop a running upload.
 */
public class CustomFilePart extends FilePart {

	private CustomFilePartSource source = null;

	public CustomFilePart(String name, CustomFilePartSource source, String contentType, String charset) {
		super(name, source, contentType, charset);
		this.source = source;
	}

	/**
	 * Closes the stream the part is reading from.
	 */
	public void close() throws IOException {
		if (source != null) source.close();
	}
}
