package zalderex.transfer.client.ftp;

import zalderex.transfer.client.core.ProtocolListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.MalformedServerReplyException;

/**
 * Monitor commands.
 * <ul>
 * <li> Some servers drop inactive connections.
 * <li> Usually, connection monitoring done at the SOCKET level is not effective.
 * <li> Use NOOP to check connections.
 * <li> Threading is important here ! The monitor is IDLE most of the time. We must avoid multiple socket problems.
 * </ul>
 */
public class CommandMonitor extends Thread implements ProtocolListener
{
    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(CommandMonitor.class);

    /**
     * FTP NOOP.
     */
    public static final String FTP_NOOP = "NOOP";

    /**
     * FTP STAT.
     */
    public static final String FTP_STAT = "STAT";

    /**
     * FTP client.
     */
    private FTPTransfer client = null;

    /**
     * Period between commands.
     */
    private long period = -1;

    /**
     * Status.
     */
    private volatile boolean completed = false;

    /**
     * Last command.
     */
    private long lastCommand = 0;

    /**
     * Commands in queue ?
     */
    private volatile int queue = 0;

    /**
     * Error with command ?
     */
    private int errQueue = 0;

    /**
     * FTP command.
     */
    private String cmd = null;

    /**
     * Constructor.
     * 
     * @param client FTP client to monitor.
     * @param period Period between commands.
     * @param cmd Command to send (NOOP or STAT).
     */
    public CommandMonitor(final FTPTransfer client, final long period, final String cmd)
    {
        super("COMMANDMONITOR");
        this.client = client;
        this.period = period;
        this.cmd = cmd;
        // A null command, or anything other than STAT (any case), becomes NOOP. STAT keeps the
        // caller's casing.
        if (this.cmd == null)
        {
            this.cmd = FTP_NOOP;
        } else if (this.cmd.equalsIgnoreCase(FTP_STAT))
        {
            // Ok
        } else
        {
            this.cmd = FTP_NOOP;
        }
        // Listen to ALL sent/received commands.
        client.addProtocolListener(this);
    }

    public void requestSent(final Object info)
    {
        // Any request resets the idle timer, so the keep-alive only fires after period ms with no
        // sent request.
        this.lastCommand = System.currentTimeMillis();
        if (info != null)
        {
            if (info instanceof String)
            {
                // This is a transfer event.
                final String inf = (String) info;
                // Only a String info is checked. A DISCONNECT event ends the loop at its next
                // wake-up.
                if (inf.startsWith("DISCONNECT"))
                {
                    this.completed = true;
                }
            }
        }
    }

    public void responseReceived(final Object info)
    {

    }

    /**
     * Main routine.
     */
    public void run()
    {
        log.info(getName() + " started (" + this.period + " ms)");
        while (!this.completed)
        {
            try
            {
                // The loop polls once a second, so commands go out up to about a second after
                // period expires. A period under 1000 ms gives roughly one command per second. An
                // interrupt is logged and does not stop the loop.
                sleep(1000);
            } catch (InterruptedException e)
            {
                log.error(e);
            }
            final long time = System.currentTimeMillis();
            // lastCommand starts at 0, so if nothing has been sent yet, the first command goes out
            // after the first one-second sleep. No command goes out while the previous one runs.
            if (((time - this.lastCommand) > this.period) && (this.queue <= 0))
            {
                if ((this.client != null) && !this.completed)
                {
                    // Send command regularly. Usually, it's NOOP to keep the connection alive.
                    final Thread thread = new Thread()
                    {
                        public void run()
                        {
                            CommandMonitor.this.queue++;
                            log.debug(CommandMonitor.this.cmd + " " + this.getName());
                            try
                            {
                                CommandMonitor.this.client.notifyProtocolListeners(new String[] { CommandMonitor.this.cmd },
                                        false);
                                if (CommandMonitor.this.cmd.equalsIgnoreCase(FTP_STAT))
                                {
                                    CommandMonitor.this.client.getClient().stat();
                                } else
                                {
                                    CommandMonitor.this.client.getClient().sendNoOp();
                                }
                                CommandMonitor.this.client.notifyProtocolListeners(
                                        CommandMonitor.this.client.getClient().getReplyStrings(), true);
                            } catch (MalformedServerReplyException ex)
                            {
                                log.error(ex);
                                CommandMonitor.this.errQueue++;
                            } catch (Exception e)
                            {
                                log.error(e);
                            }
                            log.debug(CommandMonitor.this.cmd + " Completed " + this.getName());
                            CommandMonitor.this.queue--;
                        }
                    };
                    thread.start();
                    // The next command is due period after this one was started, once it has
                    // finished.
                    this.lastCommand = time;
                } else
                {
                    // A monitor without a client stops at once.
                    this.completed = true;
                }
            }
        }
        log.info(getName() + " completed");
        // The monitor unregisters itself so the client no longer calls back into a finished
        // monitor.
        if (this.client != null)
        {
            this.client.removeProtocolListener(this);
        }
        this.client = null;
    }

    /**
     * Abort this thread.
     */
    public void abort()
    {
        // This takes effect at the next wake-up, up to about a second later. A command thread
        // already started still runs to its end.
        this.completed = true;
    }


    public int getQueueSize()
    {
        return this.queue;
    }


    public int getErrorQueueSize()
    {
        return this.errQueue;
    }


    /**
     * The error count is also adjusted from outside and has no lower bound.
     */
    public void removeError()
    {
        this.errQueue--;

    }


    public void addError()
    {
        this.errQueue++;

    }

}
