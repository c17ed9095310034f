package zalderex.upload.client;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JMenuBar;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.mdesign.MenuBar;
import zalderex.transfer.client.mdesign.ProgressPanel;
import zalderex.transfer.client.util.Conf;
import zalderex.transfer.client.util.CustomSM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as its own TransferListener: the state table, the current key and the two script flags are
 * shared between the callbacks and the page-facing getters and setters. state stays null until
 * transferTriggered sees a batch of type 1, and is replaced rather than cleared for each new
 * batch. current is only ever assigned while state is non-null.
 */
public class MApplet extends JApplet implements TransferListener {

    private static final Log log = LogFactory.getLog(MApplet.class);
    /**
     * The applet configuration
     */
    protected Conf conf = null;
    /**
     * The TransferController instance
     */
    protected TransferController transfer = null;
    /**
     * Contains pairs of (file name , file status) if files are transferred
     */
    private Properties state = null;
    /**
     * The current file
     */
    private String current = null;
    /**
     * Whether file names include the path
     */
    private boolean currentfullfilename = false;
    /**
     * Base64 flag
     */
    private boolean jsbase64 = false;
    /**
     * The info panel
     */
    protected InfoPanel info = null;
    /**
     * The progress panel
     */
    protected ProgressPanel progress = null;
    /**
     * The TransferUI object if any
     */
    protected TransferUI ui = null;
    /**
     * The TransferUI helper object if any
     */
    protected TransferUI uihelper = null;

    /**
     * Instantiates the applet
     */
    public MApplet() {
        super();
        // Conf exists from construction so every method can read properties; it only receives its
        // codebase and document base later, in init.
        conf = new Conf(null);
        log.info(getVersion());
    }

    /**
     * Return the version
     *
     * @return the version
     */
    public String getVersion() {
        return("ECSFileUpload 2.6-ECS Build FINAL.002 (ECS Extensions)");
    }

    /**
     * Load the resources
     */
    protected void loadResources() {
        conf.loadResources("zalderex/transfer/client/util/resources");
    }

    /**
     * Initialize the applet
     */
    public void init() {
        conf.setCodebase(getCodeBase());
        conf.setDocumentbase(getDocumentBase());
        // Parameters must be in the properties before the sm lookup and loadUI below, both of
        // which read them.
        loadParameters(conf.getProperties());
        loadResources();
        setSM(conf.getProperty("sm"));
        // The controller is created before loadUI because loadUI registers listeners on it and
        // hands it to the UI objects.
        transfer = conf.getTransferController(null);
        loadUI(null, transfer);
    }

    /**
     * Set the SecurityManager
     *
     * @param drivelist the drive(s) to authorize
     */
    protected void setSM(String drivelist) {
        // A missing sm property leaves the current security manager untouched.
        if ( drivelist != null ) {
            ArrayList drives = new ArrayList();
            // The literal value enabled, in any case, authorizes only A:/; any other value is a
            // comma list, so "C:/, D:/" gives the two trimmed entries C:/ and D:/.
            if ( !drivelist.equalsIgnoreCase("enabled") ) {
                StringTokenizer st = new StringTokenizer(drivelist, ",");
                while ( st.hasMoreTokens() ) {
                    String token = st.nextToken().trim();
                    drives.add(token);
                }
            } else {
                drives.add("A:/");
            }
            try {
                log.info("CustomSM enabled");
                // If the installed manager refuses the replacement with an AccessControlException,
                // it is logged and init continues under the old manager.
                System.setSecurityManager(new CustomSM(drives));
            } catch (AccessControlException e) {
                log.error(e);
            }
        }
    }

    /**
     * Set a dynamic parameter of the transfer component. If jsbase64 is set the value will be Base64 encoded
     *
     * @param name the parameter name
     * @param value the parameter value
     */
    public void setParameter(String name, String value) {
        // A null name or value is ignored. The two js names are local switches and never reach the
        // controller; any other name is stored in the controller's dynamic parameter map, which
        // formatParameters appends in its extra modes.
        if ( name != null && value != null ) {
            if ( name.equalsIgnoreCase("jsfullfilename") ) {
                if ( value.equalsIgnoreCase("true") ) {
                    currentfullfilename = true;
                } else {
                    currentfullfilename = false;
                }
            } else if ( name.equalsIgnoreCase("jsbase64") ) {
                // Any value other than true, in any case, turns the flag off.
                if ( value.equalsIgnoreCase("true") ) {
                    jsbase64 = true;
                } else {
                    jsbase64 = false;
                }
            } else {
                log.debug("setParameter('" + name + "','" + value + "')");
                // The flag is read at the time of each call, so jsbase64 must be set before the
                // values it is meant to cover; values stored earlier are not re-encoded.
                if ( jsbase64 ) {
                    transfer.getParameters("dynamic").put(name, conf.encodeBase64(value));
                } else {
                    transfer.getParameters("dynamic").put(name, value);
                }
            }
        }
    }

    /**
     * Set a configuration property
     *
     * @param name the parameter name
     * @param value the parameter value
     */
    public void setProperty(String name, String value) {
        // Every name is stored in the shared Conf properties; only freezeui has an immediate
        // effect beyond that.
        if ( name != null && value != null ) {
            log.debug("setProperty('" + name + "','" + value + "')");
            conf.getProperties().put(name, value);
            if ( name.equalsIgnoreCase("freezeui") ) {
                // The raw value goes to Conf, and the info panel lock is set separately because
                // that panel only exists in the built-in layout; info is null when a TransferUI
                // took over.
                conf.freezeUI(getRootPane(), value);
                if ( info != null ) {
                    if ( value.equalsIgnoreCase("true") ) {
                        info.setLock(true);
                    } else {
                        info.setLock(false);
                    }
                }
            }
        }
    }

    /**
     * Return the current upload status for filename
     *
     * @param filename the name of the file
     * @return the current upload status, empty if undetermined
     */
    public String getState(String filename) {
        // Returns an empty string rather than null when there is no table, when the name is null
        // or empty, or when the name is not in the table, so callers never need a null test.
        String status = "";
        if ( state != null && filename != null && filename.length() > 0 ) {
            // The key must match the form used when the batch was triggered: the bare name, or the
            // absolute path when jsfullfilename was true.
            status = state.getProperty(filename);
            if ( status == null ) {
                status = "";
            }
        }
        return(status);
    }

    /**
     * Return the filenames collected for processing as a list separated by |
     *
     * @return the filenames as a list separated by |
     */
    public String getFilenames() {
        // Properties is hash based, so names come out in hash order and not in queue order. Two
        // files a.txt and b.txt give "a.txt|b.txt" or "b.txt|a.txt", and with no batch yet the
        // result is an empty string.
        StringBuffer sb = new StringBuffer();
        if ( state != null ) {
            Iterator it = state.keySet().iterator();
            while ( it.hasNext() ) {
                sb.append((String) it.next());
                // The separator is added only between names, never after the last one.
                if ( it.hasNext() ) {
                    sb.append("|");
                }
            }
        }
        return(sb.toString());
    }

    /**
     * Load all additional parameters
     *
     * @param props the configuration
     */
    public void loadParameters(Properties props) {
        // Each known parameter found on the page is passed through conf.decodeBase64 before it is
        // stored; a parameter that is absent leaves any existing property as it is.
        for (int i = 0; i < Conf.PARAMS.length; i++) {
            String p = getParameter(Conf.PARAMS[i]);
            if ( p != null ) {
                props.setProperty(Conf.PARAMS[i], conf.decodeBase64(p));
            }
        }
        // The filter parameter is a comma list of ids. For each id, every suffix in
        // TEMPLATEFILTERPARAMS is looked up as id plus suffix, so one id with three suffixes reads
        // up to three extra parameters.
        String filterids = getParameter(Conf.TEMPLATEFILTER);
        if ( filterids != null ) {
            StringTokenizer st = new StringTokenizer(filterids, ",");
            while ( st.hasMoreTokens() ) {
                String token = st.nextToken().trim();
                if ( token != null && token.length() > 0 ) {
                    for (int i = 0; i < Conf.TEMPLATEFILTERPARAMS.length; i++) {
                        String p = getParameter(token + Conf.TEMPLATEFILTERPARAMS[i]);
                        if ( p != null ) {
                            props.setProperty(token + Conf.TEMPLATEFILTERPARAMS[i], conf.decodeBase64(p));
                        }
                    }
                }
            }
        }
        // template items, numbered from 1
        int i = 1;
        // Items are read in sequence and the loop stops at the first missing number, so if items
        // 1, 2 and 4 are present only 1 and 2 are loaded.
        while ( true ) {
            String name = Conf.TEMPLATEITEM + i;
            String value = getParameter(name);
            if ( value == null ) {
                break;
            }
            props.setProperty(name, conf.decodeBase64(value));
            i++;
        }
    }

    /**
     * Show the Transfer UI interface
     *
     * @param locale the locale to use
     * @param transferc the TransferController instance
     */
    public void loadUI(Locale locale, TransferController transferc) {
        // All UI references are reset first, so fields from an earlier call never survive into the
        // new layout.
        progress = null;
        info = null;
        JMenuBar bar = null;
        ui = null;
        uihelper = null;
        // set parent container of the controller
        if ( transferc != null ) {
            // The controller gets the applet as its parent container before any UI object is
            // initialized with it.
            transferc.setParentContainer(this);
        }
        if ( conf.getProperty("transferui") != null ) {
            ui = conf.getTransferUI(conf.getProperty("transferui"));
        }
        // The custom UI is used only when it is configured, Conf resolves it and its init returns
        // true; otherwise the built-in layout below is built instead.
        if ( ui != null && ui.init(this, conf, transferc) ) {
            conf.getShared().put("transferui", ui);
            String hidebar = conf.getProperty("hidebar");
            // With a custom UI the menu bar is opt-in and appears only when hidebar is false in
            // any case, while the built-in layout shows it unless hidebar is true.
            if ( hidebar != null && hidebar.equalsIgnoreCase("false") ) {
                bar = new MenuBar(conf);
                transferc.addTransferListener((MenuBar)bar);
                transferc.addFilterListener((MenuBar)bar);
                ((MenuBar)bar).setController(transferc);
                setJMenuBar(bar);
            }
        } else {
            // In the built-in layout both panels listen for transfer, split, compress and filter
            // events; only the progress panel also listens for checksum events, and only the info
            // panel for protocol events.
            getContentPane().setLayout(new BorderLayout());
            // progress
            progress = new ProgressPanel(conf);
            transferc.addTransferListener(progress);
            transferc.addSplitListener(progress);
            transferc.addCompressListener(progress);
            transferc.addFilterListener(progress);
            transferc.addChecksumListener(progress);
            progress.setController(transferc);
            // info panel
            info = new InfoPanel(conf);
            transferc.addTransferListener(info);
            transferc.addSplitListener(info);
            transferc.addCompressListener(info);
            transferc.addFilterListener(info);
            transferc.addProtocolListener(info);
            info.setController(transferc);
            // bar
            String hidebar = conf.getProperty("hidebar");
            if ( hidebar != null && hidebar.equalsIgnoreCase("true") ) {
                log.debug("Menu bar hidden");
            } else {
                bar = new MenuBar(conf);
                transferc.addTransferListener((MenuBar)bar);
                transferc.addFilterListener((MenuBar)bar);
                ((MenuBar)bar).setController(transferc);
                setJMenuBar(bar);
            }
            String hideinfo = conf.getProperty("hideinfo");
            // When hidden, the info panel is still created and registered as a listener but is not
            // added to the content pane; the progress panel sits in the south region either way.
            if ( hideinfo != null && hideinfo.equalsIgnoreCase("true") ) {
                log.debug("Info panel hidden");
                getContentPane().add(progress, BorderLayout.SOUTH);
            } else {
                getContentPane().add(info, BorderLayout.CENTER);
                getContentPane().add(progress, BorderLayout.SOUTH);
            }
        }
        // instantiate the TransferUI Helper if any
        if ( conf.getProperty("uihelper") != null ) {
            // The helper is optional and independent of the chosen layout. Its init result is not
            // checked, so it is stored in the shared map whenever Conf returns one.
            uihelper = conf.getTransferUI(conf.getProperty("uihelper"));
        }
        if ( uihelper != null ) {
            uihelper.init(this, conf, transferc);
            conf.getShared().put("uihelper", uihelper);
        }
        // This registration feeds the status table read by getState and getFilenames; without it
        // state would stay null.
        transferc.addTransferListener(this);
        setVisible(true);
        // freeze
        conf.freezeUI(getRootPane(), null);
        if ( conf.getProperty("freezeui") != null && info != null ) {
            if ( conf.getProperty("freezeui").equalsIgnoreCase("true") ) {
                info.setLock(true);
            } else {
                info.setLock(false);
            }
        }
    }

    /**
     * Start the applet, check JRE version
     */
    public void start() {
        // The custom UI and helper are started before the version check, so any redirect caused by
        // an old JRE happens after they are already running.
        super.start();
        // starts TransferUI if any
        if ( ui != null ) {
            ui.start();
        }
        // start TransferUI Helper if any
        if ( uihelper != null ) {
            uihelper.start();
        }
        // Check JRE version
        String mjv = conf.getProperty("mjv");
        // Without an mjv property no version check takes place, even if mjvmac is set.
        if ( mjv != null ) {
            String ext = "";
            String MAC = "mac";
            String mjvMac = conf.getProperty("mjv" + MAC);
            if ( mjvMac != null ) {
                String os = System.getProperty("os.name");
                // On a system whose os.name contains mac in any case, such as "Mac OS X", mjvmac
                // replaces mjv and the suffix mac makes the forward lookup use mjvforwardmac and
                // mjvforwardtargetmac.
                if ( os != null && os.toLowerCase().indexOf(MAC) > -1 ) {
                    mjv = mjvMac;
                    ext = MAC;
                }
            }
            checkJREVersion(mjv, ext);
        }
    }

    /**
     * Stop the applet, cancel all ongoing transfers if cancel on stop is set
     */
    public void stop() {
        super.stop();
        // stops TransferUI if any
        if ( ui != null ) {
            ui.stop();
        }
        // stop TransferUI Helper if any
        if ( uihelper != null ) {
            uihelper.stop();
        }
        // cancel any transfer if needed, save preferences if needed
        if ( conf != null ) {
            // Cancelling happens only when cancelonstop is true and init has created the
            // controller. Preferences are saved whenever the preferences property exists, whatever
            // its value.
            String cnl = conf.getProperty("cancelonstop");
            if ( cnl != null && cnl.equalsIgnoreCase("true") && transfer != null ) {
                transfer.cancel();
            }
            // save preferences if needed
            if ( conf.getProperty("preferences") != null ) {
                conf.savePreferences();
            }
        }
    }

    /**
     * Redirect to a page
     *
     * @param targetpage the page to redirect to
     * @param targetframe the null or frame to use to show the page
     * @param urlparams forwarding parameters if any
     */
    public void redirect(String targetpage, String targetframe, String urlparams) {
        // A null or empty target page does nothing. Parameters are appended as given, so they must
        // already carry their leading ? or & and be URL-encoded.
        if ( targetpage != null && !targetpage.equals("") ) {
            try {
                log.info("Forwarding");
                if ( urlparams != null ) {
                    targetpage += urlparams;
                }
                // The page is resolved against the document base, so a relative name such as
                // done.html lands beside the hosting page, while an absolute URL is used as it is.
                URL url = new URL(getDocumentBase(), targetpage);
                // With a frame name the browser shows the page in that frame; without one it
                // replaces the current page.
                if ( targetframe != null ) {
                    getAppletContext().showDocument(url, targetframe);
                } else {
                    getAppletContext().showDocument(url);
                }
            } catch (MalformedURLException e) {
                log.info(e);
            }
        }
    }

    /**
     * Check if the requested JRE version is available
     *
     * @param minVersionStr the minimum JRE version
     * @param ext a string to add on the parameter name to check
     */
    private void checkJREVersion(String minVersionStr, String ext) {
        String mjvforward = conf.getProperty("mjvforward" + ext);
        // The browser is sent elsewhere only when Conf reports the JRE below the minimum and a
        // forward page is configured for the chosen suffix; a failed check with no forward page
        // does nothing.
        if ( !conf.checkJREVersion(minVersionStr) && mjvforward != null ) {
            redirect(mjvforward, conf.getProperty("mjvforwardtarget" + ext), null);
        }
    }

    /**
     * Mark all files to transfer as waiting
     *
     * @param files the list of files to transfer
     * @param type the transfer type
     */
    public void transferTriggered(List files, int type) {
        // Only type 1 batches are tracked, and each new batch replaces the table, so the statuses
        // of the previous batch are no longer reachable.
        if ( files != null && files.size() > 0 && type == 1 ) {
            state = new Properties();
            Iterator it = files.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // Entries that are not File objects are skipped. Two files with the same bare name
                // in different folders share one key unless full names are enabled.
                if ( obj instanceof File ) {
                    File f = (File)obj;
                    if ( !currentfullfilename ) {
                        state.setProperty(f.getName(), "WAITING");
                    } else {
                        state.setProperty(f.getAbsolutePath(), "WAITING");
                    }
                }
            }
        }
    }

    /**
     * Records the key that the following completion, cancel or failure callbacks update; files
     * started while state is null are ignored.
     */
    public void transferStarted(Object source, long contentlength) {
        if ( state != null && source != null ) {
            if ( source instanceof File ) {
                File f = (File)source;
                if ( !currentfullfilename ) {
                    current = f.getName();
                } else {
                    current = f.getAbsolutePath();
                }
                state.setProperty(current, "INPROGRESS");
            }
        }
    }

    public void dataRead(long read) {
    }

    /**
     * The status post goes out for every completion, including sources that are not files or were
     * never tracked in the table.
     */
    public void transferCompleted(Object source, byte[] response) {
        if ( state != null && source != null ) {
            if ( source instanceof File && current != null ) {
                state.setProperty(current, "COMPLETED");
            }
        }
        sendStatus(source, "completed");
    }

    /**
     * current is only set while state is non-null, and state is never reset to null, so the table
     * exists here. Only the last file started is marked, and other queued files keep WAITING.
     */
    public void transferCancelled() {
        if ( current != null ) {
            state.setProperty(current, "CANCELLED");
        }
    }

    /**
     * As with cancellation, only the last file started is marked; every other entry keeps its
     * status.
     */
    public void transferFailed(ClientException e) {
        if ( current != null ) {
            state.setProperty(current, "FAILED");
        }
    }

    /**
     * The form post, when a post URL is set, is sent before the redirect. The controller's meta
     * scope decides where meta properties go: post adds them to this post, forward adds them to
     * the redirect, and status adds them to the status posts in sendStatus.
     */
    public void transferDone(List files) {
        String post = conf.getProperty("post");
        if ( post != null && !post.equals("") ) {
            String postparams = conf.getProperty("postparameters");
            String opt = null;
            String scope = transfer.getMetaScope();
            if ( scope != null && scope.equalsIgnoreCase("post") ) {
                opt = buildMetaProperties(opt);
            }
            postparams = formatParameters(postparams, files, opt);
            post(post, postparams);
        }
        String forward = conf.getProperty("forward");
        String frame = conf.getProperty("forwardtarget");
        String urlparams = conf.getProperty("forwardparameters");
        String opt = null;
        String scope = transfer.getMetaScope();
        if ( scope != null && scope.equalsIgnoreCase("forward") ) {
            opt = buildMetaProperties(opt);
        }
        urlparams = formatParameters(urlparams, files, opt);
        // A formatted string p is joined as ?p, or as &p when the forward page already contains a
        // query, so done.jsp?x=1 becomes done.jsp?x=1& followed by p.
        if ( urlparams != null && !urlparams.equals("") ) {
            int ind = forward.indexOf("?");
            if ( ind != -1 ) {
                urlparams = "&" + urlparams;
            } else {
                urlparams = "?" + urlparams;
            }
        }
        redirect(forward, frame, urlparams);
    }

    /**
     * Create the request parameters for the given files
     *
     * @param params the parameters to use
     * @param files the list of files to forward
     * @param opt the optional arguments if any, null if not defined
     * @return the parameters to add to the request
     */
    public String formatParameters(String params, List files, String opt) {
        // A null params gives null, even when opt is set. The mode is chosen by value: true gives
        // bare names, long gives absolute paths, longer adds sizes, values starting with extra add
        // dynamic parameters, short gives one parameter holding all names, and false gives
        // nothing. Any other value yields only opt, or null.
        String urlparams = null;
        if ( params != null ) {
            if ( params.equalsIgnoreCase("true") ) {
                // Each file becomes REDIRECTPARAMNAME with its 1-based index appended, so the
                // first file gets suffix 1 and the second suffix 2, joined by &.
                if ( files != null && !files.isEmpty() ) {
                    String sep = "";
                    urlparams = "";
                    int i = 0;
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        // Every element is cast to File, so the list must hold File objects only.
                        File current = (File)it.next();
                        i++;
                        urlparams += sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(current.getName());
                        sep = "&";
                    }
                }
            } else if ( params.equalsIgnoreCase("long") ) {
                // provide long name
                if ( files != null && !files.isEmpty() ) {
                    String sep = "";
                    urlparams = "";
                    int i = 0;
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        File current = (File)it.next();
                        i++;
                        urlparams += sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(current.getAbsolutePath());
                        sep = "&";
                    }
                }
            } else if ( params.equalsIgnoreCase("longer") ) {
                // provide long name and file length
                if ( files != null && !files.isEmpty() ) {
                    String sep = "";
                    urlparams = "";
                    int i = 0;
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        File current = (File)it.next();
                        i++;
                        // The size is File.length() in bytes and uses the same index as the path.
                        urlparams += sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(current.getAbsolutePath());
                        sep = "&";
                        urlparams += sep + Conf.SIZEPARAMNAME + i + "=" + encode(String.valueOf(current.length()));
                    }
                }
            } else if ( params.startsWith("extra") ) {
                String sep = "";
                // Provide long file name, length, date
                if ( files != null && !files.isEmpty() ) {
                    urlparams = "";
                    int i = 0;
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        File current = (File)it.next();
                        i++;
                        String path = "";
                        // extrarelative uses the path as the File was created instead of the
                        // absolute one. Only the exact mode extra adds size and date, so other
                        // extra variants send the path alone.
                        if ( params.equalsIgnoreCase("extrarelative") ) {
                            path = current.getPath();
                        } else {
                            path = current.getAbsolutePath();
                        }
                        urlparams += sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(path);
                        sep = "&";
                        if ( params.equalsIgnoreCase("extra") ) {
                            // The date is File.lastModified(), in milliseconds since the epoch,
                            // and the size is 0 when the file does not exist.
                            urlparams += sep + Conf.SIZEPARAMNAME + i + "=" + encode(String.valueOf(current.length())) + sep + Conf.DATEPARAMNAME + i + "=" + encode(String.valueOf(current.lastModified()));
                        }
                    }
                }
                // The dynamic parameters set through setParameter are appended in these modes even
                // when there are no files; sep is still empty then, so the first pair has no
                // leading &.
                HashMap extra = transfer.getParameters("dynamic");
                if ( urlparams == null ) {
                    urlparams = "";
                }
                Iterator it = extra.keySet().iterator();
                while (it.hasNext()) {
                    String name = (String)it.next();
                    String value = (String)extra.get(name);
                    urlparams += sep + name + "=" + encode(value);
                    sep = "&";
                }
            } else if ( params.equalsIgnoreCase("short") ) {
                // file are separated by ;
                if ( files != null && !files.isEmpty() ) {
                    // Short mode writes the parameter name once and separates the file names with
                    // ; inside its value, so two files give the constant followed by =a.txt;b.txt.
                    // Names are encoded one by one, so the separators stay literal.
                    String sep = Conf.REDIRECTPARAMNAME + "=";
                    urlparams = "";
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        File current = (File)it.next();
                        urlparams += sep + encode(current.getName());
                        sep = ";";
                    }
                }
            } else if ( params.equalsIgnoreCase("false") ) {
                // no file parameters
                urlparams = "";
            }
            // opt is joined with & only when there is already text; otherwise it becomes the whole
            // result.
            if ( opt != null && !opt.equals("") ) {
                if ( urlparams != null && urlparams.length() > 0 ) {
                    urlparams += "&" + opt;
                } else {
                    urlparams = opt;
                }
            }
        }
        return(urlparams);
    }

    /**
     * URL encode using global encoding or encoder
     *
     * @param url the string to encode
     * @return the URL encoded parameter
     */
    public String encode(String url) {
        // The controller's encoding is used on the standard path; without a controller or an
        // encoding, the platform default applies.
        String encoding = null;
        String enc = null;
        if ( transfer != null ) {
            encoding = transfer.getEncoding();
        }
        String encoder = conf.getProperty("encoder");
        String javaVersion = System.getProperty("java.version");
        // simple override
        if ( encoder != null && encoder.equalsIgnoreCase("simple") || javaVersion != null && javaVersion.startsWith("1.3") ) {
            // encode using the default encoding without checking for errors
            enc = URLEncoder.encode(url);
            // replace + by %20
            StringTokenizer st = new StringTokenizer(enc, "+");
            // Reached when encoder is simple or java.version starts with 1.3, since && binds
            // tighter than ||. URLEncoder writes spaces as +, so splitting on + and rejoining with
            // %20 turns "my file.txt" into my%20file.txt; a literal + was already encoded as %2B.
            String encoded = "";
            // An empty input yields no tokens, and the empty encoded string is returned as it is.
            if ( st.hasMoreTokens() ) {
                int cnt = st.countTokens();
                for (int i = 0; i < cnt; i++) {
                    String token = st.nextToken();
                    if ( i + 1 == cnt ) {
                        encoded += token;
                    } else {
                        encoded += token + "%20";
                    }
                }
                return(encoded);
            } else {
                return(enc);
            }
        }
        // default
        if ( encoding == null ) {
            // The one-argument form uses the platform default charset.
            enc = URLEncoder.encode(url);
        } else {
            try {
                enc = URLEncoder.encode(url, encoding);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name falls back to the platform default rather than failing
                // the request.
                log.error("Cannot encode URL", e);
                enc = URLEncoder.encode(url);
            }
        }
        // switch + for %20
        return(enc.replaceAll("[+]", "%20"));
    }

    /**
     * Post data
     *
     * @param url the URL to post to
     * @param postData the post data
     */
    protected void post(String url, String postData) {
        // Malformed URLs and I/O errors are logged, not thrown, so a failed post never stops the
        // redirect in transferDone or the completion handling that follows.
        try {
            log.info("Posting");
            URL postURL = new URL(url);
            URLConnection connection = postURL.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // 1. set the post string
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            PrintWriter out = null;
            String encoding = conf.getProperty("encoding");
            if ( encoding == null ) {
                // The body is built in memory first so its byte length is known for
                // Content-Length. With an encoding property the characters are converted with that
                // charset; an unsupported name throws an IOException subclass, so nothing is
                // posted.
                out = new PrintWriter(byteStream, true);
            } else {
                out = new PrintWriter(new OutputStreamWriter(byteStream, encoding), true);
            }
            if ( postData != null ) {
                out.print(postData);
            }
            out.flush();
            // The length counts bytes after encoding, not characters, so multibyte text is
            // measured correctly.
            String lengthString = String.valueOf(byteStream.size());

            // 2. set the content length
            connection.setRequestProperty("Content-Length", lengthString);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // 3. set the authorization
            String username = transfer.getUsername();
            String password = transfer.getPassword();
            if ( username != null && password != null ) {
                // Basic authentication is sent only when both username and password are set. A
                // trailing CRLF from the Base64 output is trimmed so the header value stays on one
                // line.
                String encoded = username + ":" + password;
                encoded = conf.getBase64().encodeBase64(encoded);
                if ( encoded.endsWith("\r\n") ) {
                    encoded = encoded.substring(0, encoded.length() - 2);
                }
                connection.setRequestProperty("Authorization", "Basic " + encoded);
            }
            // 4. set cookies
            HashMap extra = transfer.getParameters(null);
            if ( extra != null ) {
                String cIdStr = "";
                int cId = 1;
                while (true) {
                    // Cookies are read from the controller parameters as cookiename and
                    // cookievalue, then cookiename1 and cookievalue1, then cookiename2 and so on.
                    // The first missing name or value ends the list, so a gap at 2 hides 3 and
                    // every later pair.
                    String cookiename = (String)extra.get("cookiename" + cIdStr);
                    String cookievalue = (String)extra.get("cookievalue" + cIdStr);
                    if ( cookiename == null || cookievalue == null ) {
                        break;
                    }
                    connection.addRequestProperty("Cookie", cookiename + "=" + cookievalue);
                    cIdStr = String.valueOf(cId++);
                }
            }
            // 5. send the post
            byteStream.writeTo(connection.getOutputStream());
            // 6. get response from post
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            StringBuffer resp = new StringBuffer();
            // The reply is read fully and only logged; its content does not change what happens
            // next.
            while ((line = in.readLine()) != null) {
                resp.append(line).append(Conf.CR);
            }
            log.debug(resp.toString());
            in.close();
        } catch (MalformedURLException e) {
            log.error(e);
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Send status to the configured status URL
     *
     * @param source the file
     * @param status the current status
     */
    protected void sendStatus(Object source, String status) {
        // A missing or empty status URL means nothing is sent. The single source is wrapped in a
        // one-element list so that formatParameters applies the same modes as the final post.
        String httpstatus = conf.getProperty("status");
        if ( httpstatus != null && !httpstatus.equals("") ) {
            log.debug("Send status : " + status);
            String statusparams = conf.getProperty("statusparameters");
            ArrayList files = new ArrayList(1);
            files.add(source);
            // The status pair always comes first in opt, and meta properties follow it only when
            // the meta scope is status.
            String opt = Conf.STATUSPARAMNAME + "=" + status;
            // check for meta scope if any
            String scope = transfer.getMetaScope();
            if ( scope != null && scope.equalsIgnoreCase("status") ) {
                opt = buildMetaProperties(opt);
            }
            statusparams = formatParameters(statusparams, files, opt);
            post(httpstatus, statusparams);
        }
    }

    /**
     * Build the customized additional parameters used in requests
     *
     * @param init the first parameters to use for building
     * @return the passed parameters extended with meta properties if any, unchanged if there are no meta properties
     */
    protected String buildMetaProperties(String init) {
        // check for meta properties if any
        String opt = init;
        // Each entry is appended as &name=value with only the value encoded, so an init of x=1 and
        // a map holding a = "b c" give x=1&a=b%20c, while a null init gives &a=b%20c. Order
        // follows the map's iteration, and a null map returns init unchanged, possibly null.
        HashMap map = transfer.getMetaProperties();
        if ( map != null ) {
            if ( opt == null ) {
                opt = "";
            }
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String name = (String)it.next();
                String value = (String)map.get(name);
                opt += "&" + name + "=" + encode(value);
            }
            return(opt);
        } else {
            return(opt);
        }
    }

    /**
     * Notify a JavaScript method
     *
     * @param function the JavaScript method name to call
     * @param params the parameters associated to this method
     * @param targetFrame the null or frame to use to show the page
     */
    public void notifyJS(String function, List params, String targetFrame) {
    }
}
