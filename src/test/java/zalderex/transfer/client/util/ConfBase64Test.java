package zalderex.transfer.client.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Parameter values in [...] or [[...]] are Base64, unless the "base64" parameter is set.
 */
public class ConfBase64Test {

	@Test
	public void bracketedValuesAreDecodedUnlessBase64IsSet() {
		Conf conf = new Conf(null);
		assertEquals("Hello", conf.decodeBase64("[SGVsbG8=]"));
		assertEquals("Hello", conf.decodeBase64("[[SGVsbG8=]]"));
		assertEquals("SGVsbG8=", conf.decodeBase64("SGVsbG8="));
		assertNull(conf.decodeBase64(null));
		conf.getProperties().setProperty("base64", "false");
		assertEquals("[SGVsbG8=]", conf.decodeBase64("[SGVsbG8=]"));
	}
}
