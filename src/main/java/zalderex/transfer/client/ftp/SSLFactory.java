package zalderex.transfer.client.ftp;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Gives FTPSSocketFactory the SSL socket factories it uses.
 */
public interface SSLFactory
{
    public SSLSocketFactory getSSLSocketFactory();

    public SSLServerSocketFactory getSSLServerSocketFactory();
}
