package zalderex.transfer.client.ftp;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;

/**
 * FTPS Client.
 * @see zalderex.transfer.client.ftp.FTPSSocketFactory
 * @see zalderex.transfer.client.ftp.FTPTransfer
 */

public class FTPSClient extends FTPClient
{

    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(FTPSClient.class);

    /**
     * FTPS Mode.
     */
    private String mode = FTPSSocketFactory.AUTHTLSMODE;

    /**
     * FTPS Prot.
     */
    private String prot = FTPSSocketFactory.PROTP;


    /**
     * Constructor.
     * 
     * @param ftpsmode FTPS Mode.
     * @param ftpsprot FTPS PROT.
     */
    public FTPSClient(final String ftpsmode, final String ftpsprot)
    {
        // A null or unknown mode keeps AUTH_TLS. Accepted values are upper-cased to match the
        // constants.
        if (ftpsmode != null)
        {
            if (ftpsmode.equalsIgnoreCase(FTPSSocketFactory.SSLCONNECTMODE)
                    || ftpsmode.equalsIgnoreCase(FTPSSocketFactory.AUTHSSLMODE)
                    || ftpsmode.equalsIgnoreCase(FTPSSocketFactory.AUTHTLSMODE))
            {
                this.mode = ftpsmode.toUpperCase();
            } else
            {
                log.info("Unknown FTPS mode : " + ftpsmode);
            }
        }

        // A null or unknown value keeps PROT_P.
        if (ftpsprot != null)
        {
            if (ftpsprot.equalsIgnoreCase(FTPSSocketFactory.PROTP) || ftpsprot.equalsIgnoreCase(FTPSSocketFactory.PROTC))
            {
                this.prot = ftpsprot.toUpperCase();
            } else
            {
                log.info("Unknown FTPS PROT value : " + ftpsprot);
            }
        }

        // Only the mode is passed on here. The factory's prot stays null until enableSSLMode, so
        // the first control socket in the AUTH modes is plain.
        final FTPSSocketFactory ftpsocketfactory = new FTPSSocketFactory();
        ftpsocketfactory.setMode(this.mode);

        setSocketFactory(ftpsocketfactory);
    }

    /**
     * Connect.
     * 
     * @param host Server.
     */
    public void connect(final String host) throws IOException
    {
        setReaderThread(false);
        // The command port is recorded only after connecting, so it is still unset while the first
        // control socket is created.
        super.connect(host, DEFAULT_PORT);

        ((FTPSSocketFactory) this._socketFactory_).setCommandPort(DEFAULT_PORT);

        // Runs after connect because the AUTH commands need the open control connection.
        enableSSLMode();
    }

    /**
     * Connect.
     * 
     * @param host Server.
     * @param port Port.
     */
    public void connect(final String host, final int port) throws IOException
    {
        setReaderThread(false);
        super.connect(host, port);

        ((FTPSSocketFactory) this._socketFactory_).setCommandPort(port);

        enableSSLMode();
    }

    /**
     * Disconnect.
     */
    public void disconnect() throws IOException
    {
        // prot is reset to null so that reconnecting with this client starts again with a plain
        // control socket in the AUTH modes.
        // A client never connected, or already disconnected, has no socket to close.
        if (this._socket_ != null)
        {
            this._socket_.close();
            super.disconnect();
        }
        ((FTPSSocketFactory) this._socketFactory_).setProt(null);
    }

    private void enableSSLMode() throws IOException
    {
        final FTPSSocketFactory fsf = ((FTPSSocketFactory) _socketFactory_);
        // The control socket is already TLS in this mode, and data protection is always PROT_P
        // here, whatever was passed as ftpsprot.
        if (fsf.getMode().equalsIgnoreCase(FTPSSocketFactory.SSLCONNECTMODE))
        {
            // SSL is enabled right away,
            // Just prepare for encrypted data connection.
            fsf.setProt(FTPSSocketFactory.PROTP);
        } else
        {
            int rcode = -1;
            if (fsf.getMode().equalsIgnoreCase(FTPSSocketFactory.AUTHTLSMODE))
            {
                // AUTH TLS
                rcode = sendCommand("AUTH TLS");
            } else if (fsf.getMode().equalsIgnoreCase(FTPSSocketFactory.AUTHSSLMODE))
            {
                // AUTH SSL.
                rcode = sendCommand("AUTH SSL");
            }

            log.info(getReplyString());

            // The order matters here. useSocket makes the factory wrap the existing plain socket
            // instead of opening a new one, and that wrap also sends PBSZ 0. prot is set before
            // the reconnect. useSocket is then cleared so that later sockets are opened fresh.
            if (rcode >= 200 && rcode < 300)
            {
                // Switch to secure socket.
                fsf.setUseSocket(_socket_);
                
                // use default prot
                fsf.setProt(this.prot);

                // Connect secure socket.
                super.connect(_socket_.getInetAddress().getHostName(), _socket_.getPort());

                // reset socket to null
                fsf.setUseSocket(null);

                // set data protection level.
                if (fsf.getProt().equalsIgnoreCase(FTPSSocketFactory.PROTP))
                {
                    // PBSZ 0 was already written while the socket was being wrapped, and it has to
                    // come before PROT.
                    rcode = sendCommand("PROT P");
                } else if (fsf.getProt().equalsIgnoreCase(FTPSSocketFactory.PROTC))
                {
                    rcode = sendCommand("PROT C");
                }
            } else
            {
                // Any reply outside 2xx to AUTH ends the connection attempt.
                throw new IOException("SSL/TLS not supported");
            }
        }
    }


}
