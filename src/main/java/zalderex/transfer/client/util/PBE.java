package zalderex.transfer.client.util;

import java.security.GeneralSecurityException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Password based hiding of parameter values ({...}) and of the preferences file
 * (preferences=pbe). Its key is not part of these sources, so this build refuses both ways.
 */
public class PBE {
	private static final Log log = LogFactory.getLog(PBE.class);

	public PBE(Conf conf) {
		super();
	}

	public byte[] cipher(String key, byte[] content, int offset, int length) throws GeneralSecurityException {
		throw new GeneralSecurityException("PBE is not supported");
	}

	public byte[] decipher(String key, byte[] content, int offset, int length) throws GeneralSecurityException {
		throw new GeneralSecurityException("PBE is not supported");
	}

	/**
	 * Always null: the value cannot be deciphered.
	 */
	public String decipherHexString(String hex) {
		log.error("PBE is not supported, value ignored");
		return null;
	}
}
