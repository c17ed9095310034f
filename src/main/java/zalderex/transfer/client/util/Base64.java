/*
 * Converts text to Base64 text and back through commons-codec. UTF-8 is used both for the bytes of
 * the input and for building the result.
 */
package zalderex.transfer.client.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 coding of parameter values, handed on to commons-codec.
 */
public class Base64 {

	private static final String CHARSET = "UTF-8";

	public String decode(String data) {
		try {
			return new String(org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes(CHARSET)), CHARSET);
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this case should not occur; it is rethrown
			// unchecked.
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String encodeBase64(String data) {
		try {
			return new String(org.apache.commons.codec.binary.Base64.encodeBase64(data.getBytes(CHARSET)), CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
