package zalderex.transfer.client.ftp;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Dummy SSL Factory (weakssl=dummy): trusts any certificate, checking nothing.
 */
public class DummySSLFactory extends WeakSSLFactory
{
    /**
     * Constructor.
     */
    public DummySSLFactory() throws GeneralSecurityException
    {
        super();
    }

    /**
     * Accepts the certificate whatever it is.
     */
    protected void acceptUntrusted(final X509Certificate[] chain, final CertificateException refusal)
    {
    }
}
