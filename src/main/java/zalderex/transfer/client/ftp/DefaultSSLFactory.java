package zalderex.transfer.client.ftp;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Default SSL Factory.
 */
public class DefaultSSLFactory implements SSLFactory
{

    /**
     * SSL Factory.
     * 
     * @return SSL Socket Factory.
     */
    public SSLSocketFactory getSSLSocketFactory()
    {
        // Uses the JVM-wide default TLS setup, including the javax.net.ssl system properties.
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
    
    /**
     * SSL Server Factory.
     * 
     * @return SSL Server Socket Factory.
     */
    public SSLServerSocketFactory getSSLServerSocketFactory()
    {
        // Uses the JVM-wide default TLS setup, including the javax.net.ssl system properties.
        return (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
    }    
}
