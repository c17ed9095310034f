/*
 * Builds a TLS context whose only trust manager is this object. Each certificate check goes first
 * to the JVM's default trust manager, and acceptUntrusted is consulted only when that check
 * refuses. Both socket factories come from that one context, so every socket they make runs these
 * checks. A subclass changes the policy by overriding acceptUntrusted alone.
 */
package zalderex.transfer.client.ftp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Weak SSL Factory (weakssl=true): trusts what the JVM trusts and, besides, a server
 * certificate that is self-signed and within its validity dates.
 */
public class WeakSSLFactory implements SSLFactory, X509TrustManager
{
    /**
     * SSL Context.
     */
    private SSLContext context = null;

    /**
     * Default trust manager.
     */
    private X509TrustManager defaultTrust = null;

    /**
     * Constructor.
     */
    public WeakSSLFactory() throws GeneralSecurityException
    {
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store.
        tmf.init((KeyStore) null);
        // The cast assumes the first manager returned is an X509TrustManager. Otherwise the
        // constructor fails with ClassCastException.
        this.defaultTrust = (X509TrustManager) tmf.getTrustManagers()[0];
        this.context = SSLContext.getInstance("TLS");
        // Making this object the sole trust manager routes every handshake check through the
        // methods below. Null key managers mean no client certificate is offered, and a null
        // SecureRandom leaves the choice to the JVM.
        this.context.init(null, new TrustManager[] { this }, null);
    }

    /**
     * SSL Factory.
     * 
     * @return SSL Socket Factory.
     */
    public SSLSocketFactory getSSLSocketFactory()
    {
        return this.context.getSocketFactory();
    }

    /**
     * SSL Server Factory.
     * 
     * @return SSL Server Socket Factory.
     */
    public SSLServerSocketFactory getSSLServerSocketFactory()
    {
        return this.context.getServerSocketFactory();
    }

    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
    {
        try
        {
            this.defaultTrust.checkServerTrusted(chain, authType);
        } catch (CertificateException e)
        {
            // The default refusal is handed on so acceptUntrusted can rethrow it unchanged when
            // its own test fails.
            acceptUntrusted(chain, e);
        }
    }

    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
    {
        try
        {
            this.defaultTrust.checkClientTrusted(chain, authType);
        } catch (CertificateException e)
        {
            acceptUntrusted(chain, e);
        }
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return this.defaultTrust.getAcceptedIssuers();
    }

    /**
     * Accepts a single self-signed certificate within its dates, else throws the refusal.
     */
    protected void acceptUntrusted(final X509Certificate[] chain, final CertificateException refusal)
            throws CertificateException
    {
        // Only a chain of exactly one certificate is considered. A null chain, or a leaf sent with
        // its issuer, gets the original refusal.
        if ((chain == null) || (chain.length != 1))
        {
            throw refusal;
        }
        // When today falls outside the certificate's dates, this throws the expired or
        // not-yet-valid exception itself, not the original refusal.
        chain[0].checkValidity();
        try
        {
            // Verifying the signature with the certificate's own key is what shows it is
            // self-signed. Any failure, including a missing algorithm, becomes the default
            // refusal.
            chain[0].verify(chain[0].getPublicKey());
        } catch (GeneralSecurityException e)
        {
            throw refusal;
        }
    }
}
