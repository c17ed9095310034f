/*
 * Runs a standalone Swing window that drives a file-transfer controller, then reports to and
 * redirects to configured URLs once transfers finish. main builds the frame from the command-line
 * arguments. init copies base64-decoded "-name value" arguments into the configuration properties,
 * loads resources, optionally installs a custom security manager, gets the controller from Conf
 * and builds the UI. The frame registers itself as a transfer listener: each completed transfer
 * posts a status request, and transferDone posts the file list and opens the forward URL through
 * the JNLP BasicService. The shared conf and transfer fields are read throughout, so init must run
 * before any callback arrives.
 */
package zalderex.upload.client;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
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

import javax.swing.ImageIcon;
import javax.swing.JFrame;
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
 * Main window and transfer listener. Most listener callbacks are empty; only completion and done
 * trigger HTTP requests.
 */
public class MApplication extends JFrame implements TransferListener {
  
  private static final Log log = LogFactory.getLog(MApplication.class);

  /**
   * Created in the constructor and read by nearly every method, so it is never null after
   * construction.
   */
  private Conf conf = null;
  /**
   * Raw command-line arguments scanned by getParameter; null means every parameter lookup returns
   * null.
   */
  private String[] args = null;
  /**
   * Set by init from the configuration; transferDone, encode, post, sendStatus and
   * buildMetaProperties all dereference it.
   */
  protected TransferController transfer = null;
  /**
   * Optional pluggable UIs named by the "transferui" and "uihelper" properties; stopApplication
   * stops each one that is non-null.
   */
  protected TransferUI ui = null;
  protected TransferUI uihelper = null;

  /**
   * Only stores the arguments and creates the configuration; nothing is parsed or shown until init
   * runs.
   */
  public MApplication(String[] arguments) {
    super();
    conf = new Conf(null);
    log.info("ECSFileUpload 2.6-ECS Build FINAL.002");
    args = arguments;
  }

  protected void loadResources() {
    conf.loadResources("zalderex/transfer/client/util/resources");
  }

  /**
   * Parameters must be loaded first so that command-line values decide the "sm" setting, the
   * controller Conf builds and the UI layout.
   */
  public void init() {
    loadParameters(conf.getProperties());
    loadResources();
    setSM(conf.getProperty("sm"));
    transfer = conf.getTransferController(null);
    loadUI(null, transfer);
  }

  /**
   * A null list leaves the current security manager in place. "enabled" (any case) yields the
   * single entry "A:/"; otherwise the value is split on commas and trimmed, so "C:/, D:/" gives
   * ["C:/", "D:/"]. The list is handed to CustomSM.
   */
  protected void setSM(String drivelist) {
    if (drivelist != null) {
      ArrayList drives = new ArrayList();
      if (!drivelist.equalsIgnoreCase("enabled")) {
        StringTokenizer st = new StringTokenizer(drivelist, ",");
        while (st.hasMoreTokens()) {
          String token = st.nextToken().trim();
          drives.add(token);
        }
      } else {
        drives.add("A:/");
      }
      // If the current security manager refuses the replacement with an AccessControlException,
      // the error is logged and startup continues without the custom manager.
      try {
        log.info("CustomSM enabled");
        System.setSecurityManager(new CustomSM(drives));
      } catch (AccessControlException e) {
        log.error(e);
      }
    }
  }

  /**
   * Fills props in three passes: the fixed names in Conf.PARAMS, then filter-specific names, then
   * numbered template items. Every stored value is passed through conf.decodeBase64, so arguments
   * are expected in base64.
   */
  public void loadParameters(Properties props) {
    for (int i = 0; i < Conf.PARAMS.length; i++) {
      String value = getParameter(Conf.PARAMS[i]);
      if (value != null) {
        props.setProperty(Conf.PARAMS[i], conf.decodeBase64(value));
      }
    }
    // The filter id list itself is read raw, not decoded. For ids "img, doc", each suffix S in
    // TEMPLATEFILTERPARAMS is looked up as "imgS" and "docS".
    String filterids = getParameter(Conf.TEMPLATEFILTER);
    if (filterids != null) {
      StringTokenizer st = new StringTokenizer(filterids, ",");
      while (st.hasMoreTokens()) {
        String token = st.nextToken().trim();
        if ((token != null) && (token.length() > 0)) {
          for (int i = 0; i < Conf.TEMPLATEFILTERPARAMS.length; i++) {
            String value = getParameter(token + Conf.TEMPLATEFILTERPARAMS[i]);
            if (value != null) {
              props.setProperty(token + Conf.TEMPLATEFILTERPARAMS[i], conf
                  .decodeBase64(value));
            }
          }
        }
      }
    }
    // Numbered items start at 1 and stop at the first missing index, so if items 1, 2 and 4 are
    // given, only 1 and 2 are stored.
    int i = 1;
    while (true) {
      String name = Conf.TEMPLATEITEM + i;
      String value = getParameter(name);
      if (value == null) {
        return;
      }
      props.setProperty(name, conf.decodeBase64(value));
      i++;
    }
  }

  /**
   * Matches "-" + param case-insensitively and returns the next argument. For {"-width", "300"},
   * "width" gives "300". A flag in last position has no value, so the loop goes on and may still
   * match a later occurrence.
   */
  public String getParameter(String param) {
    String arg = "-" + param;
    if (args != null) {
      for (int index = 0; index < args.length; index++) {
        if (args[index].equalsIgnoreCase(arg) && index + 1 < args.length) {
          return args[index + 1];
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Builds the frame. A configured TransferUI that initialises successfully takes over the
   * content; otherwise the built-in info and progress panels are laid out. The frame is then shown
   * and the custom UI started.
   */
  public void loadUI(Locale locale, TransferController transferc) {
    ProgressPanel progress = null;
    InfoPanel info = null;
    JMenuBar bar = null;
    // Closing the window saves state and optionally cancels the transfer via stopApplication, then
    // ends the JVM.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        stopApplication();
        System.exit(0);
      }
    });
    // Negative configured sizes fall back to 250 pixels per dimension.
    int width = (int) conf.getLong(conf.getProperty("width"));
    int height = (int) conf.getLong(conf.getProperty("height"));
    if (width < 0) {
      width = 250;
    }
    if (height < 0) {
      height = 250;
    }
    setSize(width, height);
    String title = conf.getResource("frame.title");
    if (title == null) {
      title = "ECSFileUpload 2.6-ECS";
    }
    setTitle(title);
    ImageIcon icon = conf.loadIcon(conf.getResource("frame.icon"));
    if (icon != null) {
      setIconImage(icon.getImage());
    }
    transferc.addTransferListener(this);
    ui = null;
    uihelper = null;
    if (transferc != null) {
      transferc.setParentContainer(this);
    }
    // The short-circuit below calls init only on a non-null UI; if init returns false, the default
    // panels are built instead.
    if (conf.getProperty("transferui") != null) {
      ui = conf.getTransferUI(conf.getProperty("transferui"));
    }
    if ((ui != null) && (ui.init(this, conf, transferc))) {
      conf.getShared().put("transferui", ui);
      String hidebar = conf.getProperty("hidebar");
      if (hidebar != null && hidebar.equalsIgnoreCase("false")) {
        bar = new MenuBar(conf);
        transferc.addTransferListener((MenuBar) bar);
        transferc.addFilterListener((MenuBar) bar);
        ((MenuBar) bar).setController(transferc);
        setJMenuBar(bar);
      }
    } else {
      // Default layout: info panel in CENTER and progress panel in SOUTH. Each panel subscribes to
      // the controller event types it displays.
      getContentPane().setLayout(new BorderLayout());
      progress = new ProgressPanel(conf);
      transferc.addTransferListener(progress);
      transferc.addSplitListener(progress);
      transferc.addCompressListener(progress);
      transferc.addFilterListener(progress);
      transferc.addChecksumListener(progress);
      progress.setController(transferc);
      info = new InfoPanel(conf);
      transferc.addTransferListener(info);
      transferc.addSplitListener(info);
      transferc.addCompressListener(info);
      transferc.addFilterListener(info);
      transferc.addProtocolListener(info);
      info.setController(transferc);
      // In the default layout the menu bar is shown unless "hidebar" is exactly "true" (any case).
      String hidebar = conf.getProperty("hidebar");
      if (hidebar != null && hidebar.equalsIgnoreCase("true")) {
        log.debug("Menu bar hidden");
      } else {
        bar = new MenuBar(conf);
        transferc.addTransferListener((MenuBar) bar);
        transferc.addFilterListener((MenuBar) bar);
        ((MenuBar) bar).setController(transferc);
        setJMenuBar(bar);
      }
      // When "hideinfo" is true, only the progress panel is added, and the info panel stays
      // subscribed but unseen.
      String hideinfo = conf.getProperty("hideinfo");
      if (hideinfo != null && hideinfo.equalsIgnoreCase("true")) {
        log.debug("Info panel hidden");
        getContentPane().add(progress, BorderLayout.SOUTH);
      } else {
        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(progress, BorderLayout.SOUTH);
      }
    }
    if (conf.getProperty("uihelper") != null) {
      uihelper = conf.getTransferUI(conf.getProperty("uihelper"));
    }
    if (uihelper != null) {
      uihelper.init(this, conf, transferc);
      conf.getShared().put("uihelper", uihelper);
    }
    // A saved position is restored only when both coordinates are positive; stopApplication writes
    // them back on close.
    if (conf.getProperty("preferences") != null) {
      int x = (int) conf.getLong(conf.getPreferences().getProperty("location.x"));
      int y = (int) conf.getLong(conf.getPreferences().getProperty("location.y"));
      if (x > 0 && y > 0) {
        setLocation(x, y);
      }
    }
    // The frame is made visible before freezeUI and before the custom UI is started.
    setVisible(true);
    conf.freezeUI(getRootPane(), null);
    // The lock applies only to the built-in info panel; info stays null when a custom UI took
    // over.
    if (conf.getProperty("freezeui") != null && info != null) {
      if (conf.getProperty("freezeui").equalsIgnoreCase("true")) {
        info.setLock(true);
      } else {
        info.setLock(false);
      }
    }
    if (ui != null) {
      ui.start();
    }
  }

  /**
   * Runs on window close, just before System.exit. It stops the UIs, cancels the transfer when
   * "cancelonstop" is true, and persists the window position when preferences are enabled.
   */
  protected void stopApplication() {
    if (ui != null) {
      ui.stop();
    }
    if (uihelper != null) {
      uihelper.stop();
    }
    if (conf != null) {
      String cnl = conf.getProperty("cancelonstop");
      if (cnl != null && cnl.equalsIgnoreCase("true")) {
        if (transfer != null) {
          transfer.cancel();
        }
      }
      if (conf.getProperty("preferences") != null) {
        conf.getPreferences().setProperty("location.x", String.valueOf(getLocation().x));
        conf.getPreferences().setProperty("location.y", String.valueOf(getLocation().y));
        conf.savePreferences();
      }
    }
  }

  /**
   * No action is taken on trigger, start, progress, cancel or failure.
   */
  public void transferTriggered(List files, int type) {
  }

  public void transferStarted(Object source, long contentlength) {
  }

  public void dataRead(long read) {
  }

  /**
   * Each completed source triggers one status request with status "completed".
   */
  public void transferCompleted(Object source, byte[] response) {
    sendStatus(source, "completed");
  }

  public void transferCancelled() {
  }

  public void transferFailed(ClientException e) {
  }

  /**
   * First posts the file list to the "post" URL if one is set, then redirects to "forward". Meta
   * properties join whichever request the controller's meta scope names ("post" or "forward").
   */
  public void transferDone(List files) {
    String post = conf.getProperty("post");
    if (post != null && !post.equals("")) {
      String postparams = conf.getProperty("postparameters");
      String opt = null;
      String scope = transfer.getMetaScope();
      if (scope != null && scope.equalsIgnoreCase("post")) {
        opt = buildMetaProperties(opt);
      }
      postparams = formatParameters(postparams, files, opt);
      post(post, postparams);
    }
    String forward = conf.getProperty("forward");
    String urlparams = conf.getProperty("forwardparameters");
    String opt = null;
    String scope = transfer.getMetaScope();
    if (scope != null && scope.equalsIgnoreCase("forward")) {
      opt = buildMetaProperties(opt);
    }
    urlparams = formatParameters(urlparams, files, opt);
    // The joiner depends on the forward URL: "page?x=1" with params "a=b" becomes "page?x=1&a=b",
    // while "page" becomes "page?a=b".
    if (urlparams != null && !urlparams.equals("")) {
      int ind = forward.indexOf("?");
      if (ind != -1) {
        urlparams = "&" + urlparams;
      } else {
        urlparams = "?" + urlparams;
      }
    }
    redirect(forward, null, urlparams);
  }

  /**
   * Calls the JNLP API through reflection, so the class loads without that API on the classpath.
   * Any failure, including not running under Java Web Start, is logged and ignored. urlparams is
   * appended as is, so it must already begin with "?" or "&".
   */
  public void redirect(String targetpage, String targetframe, String urlparams) {
    if (targetpage != null && !targetpage.equals("")) {
      try {
        log.info("Forwarding");
        if (urlparams != null) {
          targetpage = targetpage + urlparams;
        }
        URL url = new URL(targetpage);
        Class serviceManagerClass = Class.forName("javax.jnlp.ServiceManager");
        Class[] paramTypes = {String.class};
        Method method = serviceManagerClass.getMethod("lookup", paramTypes);
        Object basicService = method.invoke(null, new Object[] { "javax.jnlp.BasicService" });
        // The same type array is reused for the showDocument(URL) lookup.
        paramTypes[0] = URL.class;
        method = basicService.getClass().getMethod("showDocument", paramTypes);
        method.invoke(basicService, new Object[] { url });
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * Builds a query string for the mode named in params. With "true" and files a.txt and b.txt, it
   * gives N1=a.txt&N2=b.txt, where N is Conf.REDIRECTPARAMNAME. "long" uses absolute paths, and
   * "longer" adds sizes. A null params returns null even when opt is set; an unknown mode yields
   * just opt.
   */
  public String formatParameters(String params, List files, String opt) {
    String urlparams = null;
    if (params != null) {
      if (params.equalsIgnoreCase("true")) {
        if (files != null && !files.isEmpty()) {
          String sep = "";
          urlparams = "";
          int i = 0;
          File current = null;
          for (Iterator it = files.iterator(); it.hasNext();) {
            current = (File) it.next();
            i++;
            urlparams = urlparams + sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(current.getName());
            sep = "&";
          }
        }
      } else if (params.equalsIgnoreCase("long")) {
        if (files != null && !files.isEmpty()) {
          String sep = "";
          urlparams = "";
          int i = 0;
          File current = null;
          for (Iterator it = files.iterator(); it.hasNext();) {
            current = (File) it.next();
            i++;
            urlparams = urlparams + sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(current.getAbsolutePath());
            sep = "&";
          }
        }
      } else if (params.equalsIgnoreCase("longer")) {
        if (files != null && !files.isEmpty()) {
          String sep = "";
          urlparams = "";
          int i = 0;
          File current = null;
          for (Iterator it = files.iterator(); it.hasNext();) {
            current = (File) it.next();
            i++;
            urlparams = urlparams + sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(current.getAbsolutePath());
            sep = "&";
            urlparams = urlparams + sep + Conf.SIZEPARAMNAME + i + "=" + encode(String.valueOf(current.length()));
          }
        }
      } else if (params.startsWith("extra")) {
        String sep = "";
        File current = null;
        if (files != null && !files.isEmpty()) {
          urlparams = "";
          int i = 0;
          for (Iterator it = files.iterator(); it.hasNext();) {
            current = (File) it.next();
            i++;
            String path = "";
            // "extrarelative" uses the path as given; other "extra" modes use absolute paths. Only
            // exactly "extra" adds the size and last-modified values.
            if (params.equalsIgnoreCase("extrarelative")) {
              path = current.getPath();
            } else {
              path = current.getAbsolutePath();
            }
            urlparams = urlparams + sep + Conf.REDIRECTPARAMNAME + i + "=" + encode(path);
            sep = "&";
            if (params.equalsIgnoreCase("extra")) {
              urlparams = urlparams + sep + Conf.SIZEPARAMNAME + i + "=" + encode(String.valueOf(current.length()))
                  + sep + Conf.DATEPARAMNAME + i + "=" + encode(String.valueOf(current.lastModified()));
            }
          }
        }
        // Dynamic controller parameters are appended after the file entries. sep carries "&" over
        // from the file loop, or stays empty when there were no files.
        HashMap extra = transfer.getParameters("dynamic");
        String value = null;
        if (urlparams == null) {
          urlparams = "";
        }
        for (Iterator it = extra.keySet().iterator(); it.hasNext();) {
          String name = (String) it.next();
          value = (String) extra.get(name);
          urlparams = urlparams + sep + name + "=" + encode(value);
          sep = "&";
        }
      } else if (params.equalsIgnoreCase("short")) {
        // "short" puts all names under one key, separated by semicolons: N=a.txt;b.txt.
        if (files != null && !files.isEmpty()) {
          String sep = Conf.REDIRECTPARAMNAME + "=";
          urlparams = "";
          File current = null;
          for (Iterator it = files.iterator(); it.hasNext();) {
            current = (File) it.next();
            urlparams = urlparams + sep + encode(current.getName());
            sep = ";";
          }
        }
      } else if (params.equalsIgnoreCase("false")) {
        urlparams = "";
      }
      // Extra options are joined with "&", or become the whole string when nothing else was
      // produced.
      if (opt != null && !opt.equals("")) {
        if (urlparams != null && urlparams.length() > 0) {
          urlparams = urlparams + "&" + opt;
        } else {
          urlparams = opt;
        }
      }
    }
    return urlparams;
  }

  /**
   * Percent-encodes a value so that spaces come out as %20 rather than "+". The simple route is
   * used when configured or on a 1.3 runtime. It uses the single-argument URLEncoder.encode and
   * rebuilds the string between "+" tokens, so "my file.txt" becomes "my+file.txt" and then
   * "my%20file.txt".
   */
  public String encode(String url) {
    String encoding = null;
    String enc = null;
    String encoded = null;
    if (transfer != null) {
      encoding = transfer.getEncoding();
    }
    String encoder = conf.getProperty("encoder");
    String javaVersion = System.getProperty("java.version");
    if ((encoder != null && encoder.equalsIgnoreCase("simple")) ||
        (javaVersion != null && javaVersion.startsWith("1.3"))) {
      // simple encoder, used when configured or on a 1.3 platform
      enc = URLEncoder.encode(url);
      StringTokenizer st = new StringTokenizer(enc, "+");
      encoded = "";
      if (st.hasMoreTokens()) {
        int cnt = st.countTokens();
        for (int i = 0; i < cnt; i++) {
          String token = st.nextToken();
          if (i + 1 == cnt) {
            encoded += token;
          } else {
            encoded += token + "%20";
          }
        }
      } else {
        encoded = enc;
      }
    } else {
      // Uses the controller's encoding when it has one, and the default encoder when the named
      // encoding is unsupported. A literal "+" is encoded as %2B, so the replacement only affects
      // spaces.
      if (encoding == null) {
        enc = URLEncoder.encode(url);
      } else {
        try {
          enc = URLEncoder.encode(url, encoding);
        } catch (UnsupportedEncodingException e) {
          log.error("Cannot encode URL", e);
          enc = URLEncoder.encode(url);
        }
      }
      encoded = enc.replaceAll("[+]", "%20");
    }
    return encoded;
  }

  // send a HTTP POST request
  public void post(String url, String postData) {
    // Sends postData as a form body and reads the whole response only to log it; malformed URLs
    // and I/O errors are logged, not rethrown.
    try {
      log.info("Posting");
      URL postURL = new URL(url);
      URLConnection connection = postURL.openConnection();
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      // The body is buffered first so its exact byte count can be sent as Content-Length. The
      // charset comes from the "encoding" property, not from the controller.
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      PrintWriter out = null;
      String encoding = conf.getProperty("encoding");
      if (encoding == null) {
        out = new PrintWriter(byteStream, true);
      } else {
        out = new PrintWriter(
            new OutputStreamWriter(byteStream, encoding), true);
      }
      if (postData != null) {
        out.print(postData);
      }
      out.flush();
      String lengthString = String.valueOf(byteStream.size());
      connection.setRequestProperty("Content-Length", lengthString);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      String username = transfer.getUsername();
      String password = transfer.getPassword();
      // Basic authentication is added only when both username and password are set; a trailing
      // CRLF from the base64 encoder is stripped.
      if (username != null && password != null) {
        String encoded = username + ":" + password;
        encoded = conf.getBase64().encodeBase64(encoded);
        if (encoded.endsWith("\r\n")) {
          encoded = encoded.substring(0, encoded.length() - 2);
        }
        connection.setRequestProperty("Authorization", "Basic " + encoded);
      }
      // Cookies are read as pairs cookiename/cookievalue, cookiename1/cookievalue1,
      // cookiename2/cookievalue2, and so on, stopping at the first incomplete pair.
      HashMap extra = transfer.getParameters(null);
      if (extra != null) {
        String cookiename = null;
        String cookievalue = null;
        String cIdStr = "";
        int cId = 1;
        while (true) {
          cookiename = (String) extra.get("cookiename" + cIdStr);
          cookievalue = (String) extra.get("cookievalue" + cIdStr);
          if (cookiename != null && cookievalue != null) {
            connection.addRequestProperty("Cookie", cookiename + "=" + cookievalue);
            cIdStr = String.valueOf(cId++);
          } else {
            break;
          }
        }
      }
      // The body must be written before getInputStream, which completes the request.
      byteStream.writeTo(connection.getOutputStream());
      BufferedReader in = new BufferedReader(new InputStreamReader(connection
          .getInputStream()));
      String line = null;
      StringBuffer resp = new StringBuffer();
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
   * Posts a status report for one source when a "status" URL is configured. The source is wrapped
   * in a one-element list, and opt starts as S=status, where S is Conf.STATUSPARAMNAME.
   */
  protected void sendStatus(Object source, String status) {
    String httpstatus = conf.getProperty("status");
    if (httpstatus != null && !httpstatus.equals("")) {
      log.debug("Send status : " + status);
      String statusparams = conf.getProperty("statusparameters");
      ArrayList files = new ArrayList(1);
      files.add(source);
      String opt = Conf.STATUSPARAMNAME + "=" + status;
      String scope = transfer.getMetaScope();
      if (scope != null && scope.equalsIgnoreCase("status")) {
        opt = buildMetaProperties(opt);
      }
      statusparams = formatParameters(statusparams, files, opt);
      post(httpstatus, statusparams);
    }
  }

  /**
   * Appends "&name=value" for each meta property, encoding the value. A null map returns init
   * unchanged; a null init with map {k=v} gives "&k=v".
   */
  protected String buildMetaProperties(String init) {
    String opt = init;
    HashMap map = transfer.getMetaProperties();
    String name = null;
    String value = null;
    if (map != null) {
      if (opt == null) {
        opt = "";
      }
      for (Iterator it = map.keySet().iterator(); it.hasNext();) {
        name = (String) it.next();
        value = (String) map.get(name);
        opt += "&" + name + "=" + encode(value);
      }
    }
    return opt;
  }
  
  /**
   * Entry point: builds the frame from the arguments and runs init, which also shows the window.
   */
  public static void main(String[] args) {
    MApplication app = new MApplication(args);
    app.init();
  }

}
