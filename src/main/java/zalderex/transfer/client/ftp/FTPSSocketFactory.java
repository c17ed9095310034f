package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.DefaultSocketFactory;

/**
 * FTPS Socket Factory.
 * @see FTPSClient
 * @see FTPTransfer
 */

public class FTPSSocketFactory extends DefaultSocketFactory
{
    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(FTPSSocketFactory.class);

    /**
     * SSL Connect Mode.
     */
    public static final String SSLCONNECTMODE = "SSL_CONNECT";

    /**
     * AUTH SSL Mode.
     */
    public static final String AUTHSSLMODE = "AUTH_SSL";

    /**
     * AUTH TLS Mode
     */
    public static final String AUTHTLSMODE = "AUTH_TLS";

    /**
     * PROT P.
     */
    public static final String PROTP = "PROT_P";
    
    /**
     * PROT C.
     */
    public static final String PROTC = "PROT_C";
    
    /**
     * PBSZ command.
     */
    public static final String PBSZ = "PBSZ 0";

    /**
     * Security Mode.
     */
    private String mode = SSLCONNECTMODE;

    /**
     * Data Protection Mode.
     */
    private String prot = null;

    /**
     * Use the socket currently created.
     */
    private Socket useSocket = null;

    /**
     * Command Port.
     */
    private int commandport = -1;

    /**
     * SSL Socket Factory.
     */
    private SSLSocketFactory sslfactory = null;

    /**
     * SSL Server Socket Factory.
     */
    private SSLServerSocketFactory sslserverfactory = null;
    
    /**
     * SSL Factory.
     */
    private static SSLFactory securefactory = null;

    /**
     * Constructor.
     */
    public FTPSSocketFactory()
    {
        super();
        // The SSL factory is static and shared. Instances capture their socket factories here, so
        // a later registerSSLFactory call only affects factories created afterwards.
        if (this.securefactory == null)
        {
            this.securefactory = new DefaultSSLFactory();
        }
        this.sslfactory = (this.securefactory.getSSLSocketFactory());
        this.sslserverfactory = (this.securefactory.getSSLServerSocketFactory()); 
    }

    /**
     * SSL Factory.
     * @param factory SSL Factory.
     */
    public static void registerSSLFactory(final SSLFactory factory)
    {
        // Passing null makes the next constructed instance install DefaultSSLFactory again.
        securefactory = factory;
    }
    
    /**
     * FTPS Mode.
     * 
     * @return FTPS Mode.
     */
    public String getMode()
    {
        return this.mode;
    }

    /**
     * FTPS Mode.
     * 
     * @param mode FTPS Mode.
     */
    public void setMode(final String mode)
    {
        this.mode = mode;
        log.info("Mode : " + this.mode);
    }

    /**
     * FTPS Prot.
     * 
     * @param prot FTPS Prot.
     */
    public void setProt(final String prot)
    {
        this.prot = prot;
        log.info("Prot : " + this.prot);
    }

    /**
     * FTPS Prot.
     * 
     * @return FTPS Prot.
     */
    public String getProt()
    {
        return this.prot;
    }

    /**
     * Command Port.
     * 
     * @param port Command Port.
     */
    public void setCommandPort(final int port)
    {
        this.commandport = port;
    }

    /**
     * Command Port.
     * 
     * @return Command Port.
     */
    public int getCommandPort()
    {
        return this.commandport;
    }

    /**
     * 
     * @param s Use this socket
     */
    public void setUseSocket(final Socket s)
    {
        this.useSocket = s;
    }

    /**
     * 
     * @param socket Socket
     * @param host Remote Host
     * @param port Remote Port
     * @param autoclose Close stream
     * @return Secure Socket
     */
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoclose)
            throws IOException
    {
        log.debug("createSocket(" + socket + "," + host + "," + port + "," + autoclose + ")");
        // This wraps an already connected socket. With autoclose set, closing the TLS socket also
        // closes the underlying one.
        final SSLSocket sslsocket = (SSLSocket) this.sslfactory.createSocket(socket, host, port, autoclose);
        initSSLSocket(sslsocket);
        identifyEndpoint(sslsocket);
        
        final OutputStream out = sslsocket.getOutputStream();
        // Every call of this overload writes PBSZ 0 straight onto the new TLS stream, so it is
        // only suited to wrapping the control connection. The first write also starts the TLS
        // handshake.
        out.write((PBSZ + "\r\n").getBytes());
        out.flush();
           
        return sslsocket;
    }

    /**
     * @param host the name of the remote host to which the socket will be connected
     * @param port the remote port to which the socket will be connected
     * @return Secure Socket
     */
    public Socket createSocket(final String host, final int port) throws UnknownHostException, IOException
    {
        log.debug("createSocket(" + host + "," + port + ")");
        // When useSocket is set, the host and port arguments are ignored and the existing socket
        // is wrapped instead.
        if (this.useSocket != null)
        {
            return createSocket(this.useSocket, this.useSocket.getInetAddress().getHostName(), this.useSocket.getPort(),
                    true);
        }
        // In SSL_CONNECT mode, every socket made through this overload is TLS from the start, both
        // control and data.
        if (this.mode.equalsIgnoreCase(SSLCONNECTMODE))
        {
            final SSLSocket sslsocket = (SSLSocket) this.sslfactory.createSocket(host, port);
            initSSLSocket(sslsocket);
            // prot is still null for the control connection; data connections come after it.
            if (this.prot == null)
            {
                identifyEndpoint(sslsocket);
            }
            return sslsocket;
        } else
        {
            // A null prot means nothing has been negotiated yet, so the socket is plain.
            if (this.prot == null)
            {
                // AUTH TLS handshake.
                return super.createSocket(host, port);
            } else
            {
                if (this.prot.equalsIgnoreCase(PROTP))
                {
                    final SSLSocket sslsocket = (SSLSocket) this.sslfactory.createSocket(host, port);
                    initSSLSocket(sslsocket);
                    return sslsocket;
                } else if (this.prot.equalsIgnoreCase(PROTC))
                {
                    // Under PROT_C, only a connection to the command port is TLS. With command
                    // port 21, a data connection to port 50000 is plain.
                    if (this.commandport == port)
                    {
                        final SSLSocket sslsocket = (SSLSocket) this.sslfactory.createSocket(host, port);
                        initSSLSocket(sslsocket);
                        return sslsocket;
                    } else
                    {
                        return super.createSocket(host, port);
                    }
                } else
                {
                    // An unknown prot value gives a plain socket.
                    return super.createSocket(host, port);
                }
            }
        }
    }

    /**
     * 
     * @param address the address of the remote host to which the socket is to be connected
     * @param port the port number of the remote host to which the socket is to be connected
     * @return Secure Socket
     */
    public Socket createSocket(final InetAddress address, final int port) throws IOException
    {
        log.debug("createSocket(" + address + "," + port + ")");
        // This overload and the ones below ignore the mode and command port. Any non-null prot,
        // including PROT_C, gives a TLS socket.
        if (this.prot == null)
        {
            return super.createSocket(address, port);
        } else
        {
            final SSLSocket sslsocket = (SSLSocket) this.sslfactory.createSocket(address, port);
            initSSLSocket(sslsocket);
            return sslsocket;
        }
    }

    /**
     * 
     * @param host the name of the remote host to which the socket will be connected
     * @param port the remote port to which the socket will be connected
     * @param localAddr the local address to bind the socket to
     * @param localPort the local port to bind the socket to
     * @exception UnknownHostException
     * @exception IOException
     */
    public Socket createSocket(final String host, final int port, final InetAddress localAddr, final int localPort)
            throws UnknownHostException, IOException
    {
        log.debug("createSocket(" + host + "," + port + "," + localAddr + "," + localPort + ")");
        if (this.prot == null)
        {
            return super.createSocket(host, port, localAddr, localPort);
        } else
        {
            final SSLSocket sslsocket = (SSLSocket) this.sslfactory.createSocket(host, port, localAddr, localPort);
            initSSLSocket(sslsocket);
            return sslsocket;
        }
    }

    /**
     * 
     * @param address the address of the remote host to which the socket is to be connected
     * @param port the port number of the remote host to which the socket is to be connected
     * @param localAddr the local address to bind the socket to
     * @param localPort the local port to bind the socket to
     */
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddr,
            final int localPort) throws IOException
    {
        log.debug("createSocket(" + address + "," + port + "," + localAddr + "," + localPort + ")");
        if (this.prot == null)
        {
            return super.createSocket(address, port, localAddr, localPort);
        } else
        {
            final SSLSocket sslsocket = (SSLSocket) this.sslfactory.createSocket(address, port, localAddr, localPort);
            initSSLSocket(sslsocket);
            return sslsocket;
        }
    }

    /**
     * Create a server ssl socket.
     */
    public ServerSocket createServerSocket(final int port) throws IOException
    {
        log.debug("createServerSocket(" + port + ")");
        // prot must be set before a server socket is created. Only PROT_P gives a TLS listener;
        // PROT_C gives a plain one.
        if (this.prot.equalsIgnoreCase(PROTP))
        {
            final SSLServerSocket sslserversocket = (SSLServerSocket) this.sslserverfactory.createServerSocket(port);
            initSSLServerSocket(sslserversocket);
            return sslserversocket;
        } else
        {
            return super.createServerSocket(port);
        }
    }

    /**
     * Create server ssl socket.
     * @param port Port
     * @param backlog Backlog
     * @return ServerSocket
     * @exception IOException
     */
    public ServerSocket createServerSocket(final int port, final int backlog) throws IOException
    {
        log.debug("createServerSocket(" + port + "," + backlog + ")");
        if (this.prot.equalsIgnoreCase(PROTP))
        {
            final SSLServerSocket sslserversocket = (SSLServerSocket) this.sslserverfactory.createServerSocket(port,
                    backlog);
            initSSLServerSocket(sslserversocket);
            return sslserversocket;
        } else
        {
            return super.createServerSocket(port, backlog);
        }
    }

    /**
     * Create server ssl socket.
     * @param port Port
     * @param backlog Backlog
     * @param bindAddr Bind Address.
     * @return ServerSocket
     * @exception IOException
     */
    public ServerSocket createServerSocket(final int port, final int backlog, final InetAddress bindAddr)
            throws IOException
    {
        log.debug("createServerSocket(" + port + "," + backlog + "," + bindAddr + ")");
        if (this.prot.equalsIgnoreCase(PROTP))
        {
            final SSLServerSocket sslserversocket = (SSLServerSocket) this.sslserverfactory.createServerSocket(port,
                    backlog, bindAddr);
            initSSLServerSocket(sslserversocket);
            return sslserversocket;
        } else
        {
            return super.createServerSocket(port, backlog, bindAddr);
        }
    }

    /**
     * Mode is "client".
     * 
     * @param sslsocket Init.
     */
    private void initSSLSocket(final SSLSocket sslsocket) throws IOException
    {
        // The client always acts as the TLS client and does not ask the peer for a certificate.
        sslsocket.setUseClientMode(true);
        sslsocket.setWantClientAuth(false);
        log.debug("initSSLSocket : " + sslsocket);
    }

    /**
     * With the default (verifying) SSL factory, the server's certificate must be issued for the host
     * name of the control connection, as for HTTPS. Data connections go to the address of the PASV
     * reply and are not checked against it. The weak and dummy factories check no name.
     * 
     * @param sslsocket Control connection.
     */
    private void identifyEndpoint(final SSLSocket sslsocket)
    {
        if (securefactory instanceof DefaultSSLFactory)
        {
            final SSLParameters params = sslsocket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslsocket.setSSLParameters(params);
        }
    }

    /**
     * Mode is "client".
     * 
     * @param sslserversocket
     */
    private void initSSLServerSocket(final SSLServerSocket sslserversocket) throws IOException
    {
        // Sockets accepted from this listener also perform the handshake as the TLS client, even
        // though the server opened the connection.
        sslserversocket.setUseClientMode(true);
        sslserversocket.setWantClientAuth(false);
        log.debug("initSSLServerSocket : " + sslserversocket);
    }
}
