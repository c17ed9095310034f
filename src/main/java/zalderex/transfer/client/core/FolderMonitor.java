/*
 * Watches one directory and hands its readable entries to the controller for transfer. The
 * constructor resolves the directory from the "startdir" setting and creates it if it is missing.
 * Each pass of run first sleeps one period. When the controller status is not 1, it lists the
 * directory, sets the collected paths as the controller's source and calls begin. The loop stops
 * only when the abort flag inherited from Monitor is set.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Monitors an specific directory, and transfers all the files existing in the directory.
 *   
 */
public class FolderMonitor extends Monitor {

    /** The log. */
    private static final Log log = LogFactory.getLog(FolderMonitor.class);

    /** Directory to monitor. */
    private File dir = null;
    
    /**
     * Default constructor.
     * 
     * @param tc The controller that will handle the transfers.
     * @param period Monitoring interval.
     */
    public FolderMonitor(TransferController tc, int period) {
        // The superclass stores the period converted from seconds to milliseconds and registers
        // this monitor as a transfer listener.
        super(tc, period);

        String startDir = tc.getRawConf().getProperty("startdir");
        if (startDir != null) {
            File directory = new File(startDir);
            if (!directory.exists()) {
                // A failed mkdirs is only logged as false; the check below then leaves dir null.
                boolean b = directory.mkdirs();
                log.info("FolderMonitor directory creation: " + directory + " is " + b);
            }
            if (directory.exists() && directory.isDirectory()) {
                // While dir stays null (no startdir, or the path is not a directory), run returns
                // at once.
                this.dir = directory;
            }
            else {
                log.error("FolderMonitor cannot start on: " + directory);
            }
        }
    }
    
    /** 
     * It periodically monitors the existing files in the desired directory, and transfers them. 
     *
     */
    public void run() {
        if (this.dir != null) {
            log.info("FolderMonitor running (" + (time / 1000) + "s)");
            while (!abort) {
                try {
                    // Interruptions are swallowed, so only abort ends the loop; the first scan
                    // happens a full period after start.
                    Thread.currentThread().sleep(time);
                }
                catch (InterruptedException e) {
                }
    
                // skip scanning while a transfer is running
                if (controller.getStatus() != 1) {
                    log.debug("Scanning directory");
        
                    File[] files = dir.listFiles();
                    if (files != null
                            && files.length > 0) {
                        List paths = new ArrayList();
                        for (int i = 0; i < files.length; i++) {
                            File f = files[i];
                            if (f.canRead()) {
                                // A max depth of 0 keeps only plain files; any other value,
                                // negative included, also passes folders.
                                if (this.controller.getMaxDepth() != 0) {
                                    paths.add(f.getAbsolutePath());
                                }
                                else {
                                    if (f.isFile()) {
                                        paths.add(f.getAbsolutePath());
                                    }
                                }
                            }
                        }
                        if (paths.size() > 0) {
                            log.debug(paths.size() + " items detected, uploading ...");
                            // The source must be set before begin so that the transfer works on
                            // this scan's paths.
                            controller.setSource(paths);
                            controller.begin();
                        }
                    }
                }
            }
            log.info("FolderMonitor completed");
        }
    }

}
