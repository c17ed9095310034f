package zalderex.transfer.client.core;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for implementing classes which ensure a Client is running. 
 *   
 */
public class Monitor implements TransferListener, Runnable {

    /** The log. */
    private static final Log log = LogFactory.getLog(Monitor.class);

    /** Whether the current upload has been cancelled or not. */
    protected boolean cancelled = false;

    /** Whether the current upload has failed or not. */
    protected boolean failed = false;
    
    /** Whether we want to shutdown the monitor or not. */
    protected volatile boolean abort = false;
    
    /** Monitored controller. */
    protected TransferController controller = null;

    /**
     * Monitoring interval.
     */
    protected long time = 15 * 1000;

    /**
     * Default constructor.
     * 
     * @param tc The controller to monitor.
     * @param period Monitoring period.
     */
    public Monitor(TransferController tc, int period) {
        // period is in seconds: 15 gives 15000 ms.
        time = period * 1000;
        controller = tc;

        // The monitor registers itself so that the cancelled and failed flags follow the
        // controller's transfers.
        controller.addTransferListener(this);
    }

    /**
     * Required by {@link TransferListener} interface. This implemented method does nothing.
     * 
     * @param read The amount of data read so far.
     */
    public void dataRead(long read) {
    }

    /**
     * Method implementing {@link TransferListener} interface.
     *  
     */
    public void transferCancelled() {
        // Marks a user cancel, so run() does not restart that transfer.
        cancelled = true;
    }

    /**
     * Required by {@link TransferListener} interface. This implemented method does nothing.
     * 
     * @param source An object representing the source processed by the transfer.
     * @param response The response sent by the server for a given transfer.
     */
    public void transferCompleted(Object source, byte[] response) {
    }

    /**
     * Method implementing {@link TransferListener} interface.
     *  
     */
    public void transferDone(List files) {
        // Both flags are cleared when a transfer finishes or is triggered, so only a newer failure
        // causes a restart.
        this.cancelled = false;
        this.failed = false;
    }

    /**
     * Method implementing {@link TransferListener} interface.
     *  
     */
    public void transferFailed(ClientException e) {
        this.failed = true;
    }

    /**
     * Required by {@link TransferListener} interface. This implemented method does nothing.
     * 
     * @param source The source that is being processed.
     * @param contentlength Size of the source.
     */
    public void transferStarted(Object source, long contentlength) {
    }

    /**
     * Required by {@link TransferListener} interface. Resets the cancelled and failed states.
     * 
     * @param files The files to transfer.
     * @param type The transfer type.
     */
    public void transferTriggered(List files, int type) {
        this.cancelled = false;
        this.failed = false;
    }

    /** 
     * Invoked when the Threads starts. Will restart the transfers periodically. 
     *  
     */
    public void run() {
        log.info("Monitor running (" + (time / 1000) + "s)");
        while (!abort) {
            // A restart happens only when the status is 2, the last transfer failed and it was not
            // cancelled. The check runs before sleeping, so the first one is immediate.
            if (controller.getStatus() == 2) {
                if (!cancelled
                        && failed) {
                    log.info("Failure detected, restarting");
                    controller.begin();
                }
            }
            try {
                // Interruptions are ignored. The loop ends only after setAbort(true).
                Thread.currentThread().sleep(time);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Aborts the monitor.
     * 
     * @param b Whether to abort or not.
     */    
    public void setAbort(boolean b) {
        this.abort = b;
    }
}
