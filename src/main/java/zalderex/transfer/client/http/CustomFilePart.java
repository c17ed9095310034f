package zalderex.transfer.client.http;

import java.io.IOException;
import java.io.OutputStream;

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
	 * Ends the header block with one more CRLF, so the file data arrives led by two bytes; the
	 * server's UPLOAD_FILES service (com.torletec.utils.uploader.UploadService) drops them.
	 */
	protected void sendEndOfHeader(OutputStream out) throws IOException {
		super.sendEndOfHeader(out);
		out.write(CRLF_BYTES);
	}

	/**
	 * Closes the stream the part is reading from.
	 */
	public void close() throws IOException {
		if (source != null) source.close();
	}
}
