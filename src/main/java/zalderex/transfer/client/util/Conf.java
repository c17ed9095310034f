/*
 * Central runtime configuration for the transfer client. It holds the parameter properties, the
 * user preferences and a resource bundle, and from them it builds and configures a
 * TransferController. The constructor may load resources first, then creates empty stores.
 * getTransferController reads every input from the property store returned by getProperties. That
 * method applies proxy, resource and preference settings, picks an implementation from mode,
 * unwraps PBE- and Base64-wrapped values, pushes each parameter into the controller and starts
 * optional monitor threads. Other helpers load fonts, icons and colors from the class path or
 * relative to the document base, map ClientException messages to localized text, and disable and
 * restore Swing container trees. Several public static fields are changed by instance methods, so
 * every Conf sees those changes.
 */
package zalderex.transfer.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FolderMonitor;
import zalderex.transfer.client.core.Monitor;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferFactory;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Conf {

	private static final Log log = LogFactory.getLog(Conf.class);
	public static final String PRODUCT = "ECSFileUpload";
	public static final String VERSION = "2.6-ECS";
	public static final String BUILD = "FINAL.002";
	public static final String HOMEPAGE = "http://www.vendor.example";
	
	public static String CR = "\n";
	/**
	 * While true, getTransferController skips the whole folder-monitor setup that reads the
	 * dirmonitor parameter.
	 */
	public static boolean SAFE = true;
	/**
	 * Path prefix marking a font or icon as packaged on the class path; loadFont and loadIcon load
	 * such paths through the class loader even when a document base is set.
	 */
	public static final String INTERNAL = "zalderex/";
	/**
	 * Single-character wrapper that decodeBase64 looks for; a value doubled on both sides, as in
	 * [[x]], has two characters stripped from each end instead of one.
	 */
	public static String BASE64BEGIN = "[";
	public static String BASE64END = "]";
	/**
	 * Single-character wrapper that decodePBE looks for; getTransferController replaces both from
	 * a two-character pbedelimiter parameter, and being static the change reaches every instance.
	 */
	public static String PBEBEGIN = "{";
	public static String PBEEND = "}";
	/**
	 * Class names passed to TransferFactory: mode http or https selects the first, ftp or ftps the
	 * second, and any other mode text is used as a class name itself.
	 */
	public static String HTTPUPLOADMODE = "zalderex.transfer.client.http.HTTPUploadTransfer";
	public static String FTPUPLOADMODE = "zalderex.transfer.client.ftp.FTPUploadTransfer";
	/**
	 * Substituted when the preprocessingfilter parameter equals archiver, ignoring case.
	 */
	public static String ARCHIVER = "zalderex.transfer.client.core.ArchiveFilter";
	/**
	 * JVM system property names that getTransferController sets or removes from the lower-case
	 * socksproxyhost and socksproxyport parameters.
	 */
	public static String SOCKSPROXYPORT = "socksProxyPort";
	public static String SOCKSPROXYHOST = "socksProxyHost";
	/**
	 * Optional subfolder under the base directory; when empty the preferences file sits directly
	 * in that directory.
	 */
	public static String PREFERENCESFOLDER = "";
	public static String PREFERENCESFILE = "zalderex.ini";
	/**
	 * Parameter holding a comma-separated list of extra filter ids; each id X is configured only
	 * when a parameter named Xfilter exists.
	 */
	public static String TEMPLATEFILTER = "additionalfilterid";
	public static String TEMPLATEITEM = "item";
	
	/**
	 * Names of the recognised parameters; the numbered groups run from 1 to 16, which matches the
	 * loop in getTransferController that reads paramN and valueN for N from 1 to 16.
	 */
	public static String [] PARAMS = {"base64",
									  "hidebar",
									  "hideprogress",
									  "hideinfo",
									  
									  "resetprogressbar",
									  
									  "startdir",
									  "startfilename",
									  
									  "authentication",
									  "url",
									  "tmpfolder",
									  "whitelist",
									  "maxsize",
									  "minsize",
									  "maxfiles",
									  "regfile",
									  "locale",
									  "resources",
									  "hiddenfile",
									  "fullmaxsize",
									  
									  "ziponfly",
									  "username",
									  "password",
									  "source",
									  "target",
									  "ext",
									  "template",
									  "templatescope",
									  "zipmaxsize",
									  "dirmonitor",
									  "blacklist",
									  "zipignorelist",
									  "zipfolder",
									  "threaded",
									  "freezeui",
									  "monitor",
									  
									  "inputstream",
									  
									  "retry",
									  "retrydelay",
									  
									  "preprocessingfilter",
									  "preprocessingfilterproperties",
									  "preprocessingfilterparam1",
									  "preprocessingfiltervalue1",
									  "preprocessingfilterparam2",
									  "preprocessingfiltervalue2",
									  "preprocessingfilterparam3",
									  "preprocessingfiltervalue3",
									  "preprocessingfilterparam4",
									  "preprocessingfiltervalue4",
									  "preprocessingfilterparam5",
									  "preprocessingfiltervalue5",
									  "preprocessingfilterparam6",
									  "preprocessingfiltervalue6",
									  "preprocessingfilterparam7",
									  "preprocessingfiltervalue7",
									  "preprocessingfilterparam8",
									  "preprocessingfiltervalue8",
									  "preprocessingfilterparam9",
									  "preprocessingfiltervalue9",
									  "preprocessingfilterparam10",
									  "preprocessingfiltervalue10",
									  "preprocessingfilterparam11",
									  "preprocessingfiltervalue11",
									  "preprocessingfilterparam12",
									  "preprocessingfiltervalue12",
									  "preprocessingfilterparam13",
									  "preprocessingfiltervalue13",
									  "preprocessingfilterparam14",
									  "preprocessingfiltervalue14",
									  "preprocessingfilterparam15",
									  "preprocessingfiltervalue15",
									  "preprocessingfilterparam16",
									  "preprocessingfiltervalue16",
									  
									  // primary filter is the default, with empty filterid
									  "filter",
									  "filterproperties",
									  "filterparam1",
									  "filtervalue1",
									  "filterparam2",
									  "filtervalue2",
									  "filterparam3",
									  "filtervalue3",
									  "filterparam4",
									  "filtervalue4",
									  "filterparam5",
									  "filtervalue5",
									  "filterparam6",
									  "filtervalue6",
									  "filterparam7",
									  "filtervalue7",
									  "filterparam8",
									  "filtervalue8",
									  "filterparam9",
									  "filtervalue9",
									  "filterparam10",
									  "filtervalue10",
									  "filterparam11",
									  "filtervalue11",
									  "filterparam12",
									  "filtervalue12",
									  "filterparam13",
									  "filtervalue13",
									  "filterparam14",
									  "filtervalue14",
									  "filterparam15",
									  "filtervalue15",
									  "filterparam16",
									  "filtervalue16",
									  
									  TEMPLATEFILTER,
									  
									  "filterchain",
									  
									  "preferences",
									  
									  "mjv",
									  "mjvforward",
									  "mjvforwardtarget",
									  "mjvmac",
									  "mjvforwardmac",
									  "mjvforwardtargetmac",
									  "menu.color.foreground",
									  "menu.color.background",
									  "browse",
									  "overwrite",
									  "resume",
									  "checksum",
									  
									  "localeresources",
									  "localeresourcesextension",
									  
									  "pbedelimiter",
									  "identifierinit",
									  
									  "metascope",
									  
									  "transferui",
									  "transferuiresources",
									  "transferuiproperties",
									  
									  "transferuiparam1",
									  "transferuivalue1",
									  "transferuiparam2",
									  "transferuivalue2",
									  "transferuiparam3",
									  "transferuivalue3",
									  "transferuiparam4",
									  "transferuivalue4",
									  "transferuiparam5",
									  "transferuivalue5",
									  "transferuiparam6",
									  "transferuivalue6",
									  "transferuiparam7",
									  "transferuivalue7",
									  "transferuiparam8",
									  "transferuivalue8",
									  "transferuiparam9",
									  "transferuivalue9",
									  "transferuiparam10",
									  "transferuivalue10",
									  "transferuiparam11",
									  "transferuivalue11",
									  "transferuiparam12",
									  "transferuivalue12",
									  "transferuiparam13",
									  "transferuivalue13",
									  "transferuiparam14",
									  "transferuivalue14",
									  "transferuiparam15",
									  "transferuivalue15",
									  "transferuiparam16",
									  "transferuivalue16",
									  
									  "uihelper",
									  "uihelperresources",
									  "uihelperparam1",
									  "uihelpervalue1",
									  "uihelperparam2",
									  "uihelpervalue2",
									  
									  "progress.bar.color.background",
									  "progress.bar.color.foreground",
									  "width",
									  "height",
									  "progress.button.cancel.color.background",
									  "progress.button.cancel.color.foreground",
									  
									  "taskoutput.color.foreground",
									  "taskoutput.color.background",
									  
									  "socksproxyport",
									  "socksproxyhost",
									  
									  "concurrency",
									  
									  "auto",
									  "sm",
									  "encoder",
									  "buffersize",
									  "cancelonstop",
									  
									  "paramfile",
									  
									  "encoding",
									  
									  "chunksize",
									  "chunkmode",
									  
									  "post",
									  "postparameters",
									  "policy",
									  "hidden",
									  
									  "status",
									  "statusparameters",
									  
									  "mode",
									  
									  "splitinfo",
									  
									  "folderdepth",
									  
									  "timeout",
									  
									  "forward",
									  "forwardtarget",
									  "forwardparameters",
									  
									  "param1",
									  "value1",
									  "param2",
									  "value2",
									  "param3",
									  "value3",
									  "param4",
									  "value4",
									  "param5",
									  "value5",
									  "param6",
									  "value6",
									  "param7",
									  "value7",
									  "param8",
									  "value8",
									  "param9",
									  "value9",
									  "param10",
									  "value10",
									  "param11",
									  "value11",
									  "param12",
									  "value12",
									  "param13",
									  "value13",
									  "param14",
									  "value14",
									  "param15",
									  "value15",
									  "param16",
									  "value16",
									  
									  "preuplcheck",
									  "preuplcheck_response_param_delimeter",
									  "preuplcheck_url",
									  
									  "emptydirectory",
									  "jobDocName",
									  "jobDocValue"
									  };

	/**
	 * The same names as the primary filter block in PARAMS, from filter through filtervalue16,
	 * listed without the filter id parameter.
	 */
	public static String [] TEMPLATEFILTERPARAMS = {
									  "filter",
									  "filterproperties",
									  "filterparam1",
									  "filtervalue1",
									  "filterparam2",
									  "filtervalue2",
									  "filterparam3",
									  "filtervalue3",
									  "filterparam4",
									  "filtervalue4",
									  "filterparam5",
									  "filtervalue5",
									  "filterparam6",
									  "filtervalue6",
									  "filterparam7",
									  "filtervalue7",
									  "filterparam8",
									  "filtervalue8",
									  "filterparam9",
									  "filtervalue9",
									  "filterparam10",
									  "filtervalue10",
									  "filterparam11",
									  "filtervalue11",
									  "filterparam12",
									  "filtervalue12",
									  "filterparam13",
									  "filtervalue13",
									  "filterparam14",
									  "filtervalue14",
									  "filterparam15",
									  "filtervalue15",
									  "filterparam16",
									  "filtervalue16"
									  };

	/**
	 * Parameter names for file name, size, date and status; REDIRECTPARAMNAME is replaced by the
	 * redirect.paramname resource whenever resources load, and the change is global because the
	 * field is static.
	 */
	public static String REDIRECTPARAMNAME = "filename";
	public static String SIZEPARAMNAME = "filesize";
	public static String DATEPARAMNAME = "filedate";
	public static String STATUSPARAMNAME = "status";

	/**
	 * Parameter store read by getProperty; preferences is a separate store that loadPreferences
	 * and savePreferences persist to disk.
	 */
	private Properties props = null;
	private Properties preferences = null;
	private CustomResourceBundle bundle = null;
	private Font font = null;
	private Base64 base64 = null;
	private URL codebase = null;
	private URL documentbase = null;
	/**
	 * Enabled flag per container, keyed by the container object, recorded by freezeUI with save
	 * true and read back when unfreezing.
	 */
	private HashMap uistatus = null;
	private Monitor monitor = null;
	private FolderMonitor dirMonitor = null;
	/**
	 * Map handed out by getShared; within this class it is only created.
	 */
	private HashMap shared = null;
	/**
	 * Counter behind getNextIdentifier, reset from the identifierinit parameter in
	 * getTransferController.
	 */
	private long identifier = 0;

	public Conf(String resources) {
		
		// At this point props and documentbase are still null, so loadResources sees no
		// localeresources or localeresourcesextension value and no base URL.
		if (resources != null) {
			loadResources(resources);
		}

		// The stores are created after the resource load, so that load never sees parameters;
		// getTransferController loads resources again once props holds a resources value.
		props = new Properties();
		preferences = new Properties();
		uistatus = new HashMap();
		base64 = new Base64();
		shared = new HashMap();
	}
	
	/**
	 * A null key or store gives null rather than reaching Properties, which rejects null keys.
	 */
	public String getProperty(String key) {
		
		if (props != null && key != null) {
			return props.getProperty(key);
		}
		
		return null;
	}
	
	public Properties getProperties() {
		
		return props;
	}
	
	public Properties getPreferences() {
		
		return preferences;
	}

	public HashMap getShared() {

		return shared;
	}
	
	/**
	 * Reads the whole file, deciphers it with PBE when the preferences parameter equals pbe in any
	 * case, then loads the key=value text into preferences; any exception is logged rather than
	 * thrown.
	 */
	public void loadPreferences() {
		
		File prefsFile = getPreferencesFile();
		if (prefsFile != null && prefsFile.exists()) {
			FileInputStream in = null;
			
			try {
				// The buffer is sized from the file length cast to int, and the file is read with
				// a single read call.
				byte[] content = new byte[(int)prefsFile.length()];
				in = new FileInputStream(prefsFile);
				in.read(content);
				
				if (getProperty("preferences").equalsIgnoreCase("pbe")) {
					content = new PBE(this).decipher(null, content, 0, content.length);
				}
				
				preferences.load(new ByteArrayInputStream(content));
				
				// savePreferences always stores a version entry, so content lacking one is cleared
				// as a whole rather than used.
				if (preferences.getProperty("version") == null) {
					preferences.clear();
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * Writes only when a preferences file path can be built and the preferences parameter is set;
	 * with pbe the serialized bytes are enciphered as one block before the file is overwritten.
	 */
	public void savePreferences() {
		
		File prefsFile = getPreferencesFile();
		if (prefsFile != null && getProperty("preferences") != null) {
			FileOutputStream out = null;
			
			try {
				// Stamps the version that loadPreferences requires before it accepts the file.
				preferences.setProperty("version", VERSION);
				
				ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
				// Serializing to memory first lets the full byte array be enciphered before
				// anything touches the file.
				preferences.store(bout, null);
				byte[] content = bout.toByteArray();
				if (getProperty("preferences").equalsIgnoreCase("pbe")) {
					content = new PBE(this).cipher(null, content, 0, content.length);
				}
				
				out = new FileOutputStream(prefsFile);
				out.write(content);
			} catch (Exception e) {
				log.error(e);
			}finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * Returns the preferences file under java.io.tmpdir, or under user.home on macOS, optionally
	 * in PREFERENCESFOLDER, which is created when missing. For example, tmpdir "C:\Temp" gives
	 * "C:/Temp/zalderex.ini". Returns null when the directory property is missing or empty.
	 */
	private File getPreferencesFile() {
		
		File file = null;

		String tmpDir = System.getProperty("java.io.tmpdir");
		String os = System.getProperty("os.name");
		// Any os.name containing mac, compared in lower case, uses the home folder instead of the
		// temp folder.
		if (os != null && os.toLowerCase().indexOf("mac") != -1) {
			tmpDir = System.getProperty("user.home");
		}

		if (tmpDir != null && tmpDir.length() > 0) {
			// Backslashes become slashes so the trailing-separator checks below also work on
			// Windows paths.
			tmpDir = tmpDir.replace('\\', '/');
			
			if (!tmpDir.endsWith("/")) {
				tmpDir += "/";
			}
			
			// The subfolder is created on demand; the result of mkdirs is not checked, so the File
			// is returned either way.
			if (PREFERENCESFOLDER != null && PREFERENCESFOLDER.length() > 0) {
				tmpDir += PREFERENCESFOLDER;
				if (!tmpDir.endsWith("/")) {
					tmpDir += "/";
				}
				File tmpFolder = new File(tmpDir);
				if (!tmpFolder.exists()) {
					tmpFolder.mkdirs();
				}
			}

			file = new File(tmpDir + PREFERENCESFILE);
			
		}
		
		return file;
	}

	/**
	 * Post-increment returns the current value before advancing, so after identifierinit 5 the
	 * first call yields 5 and the next 6.
	 */
	public long getNextIdentifier() {

		return identifier++;
	}
	
	/**
	 * Parses the text as hexadecimal RGB, for example ff0000 gives pure red and 00ff00 pure green.
	 * Null, a leading # or any other unparsable text yields null instead of a color.
	 */
	public Color getColor(String customColor) {
		
		Color col = null;
		
		if (customColor != null) {
			try {
				col = new Color(Integer.parseInt(customColor, 16));
			} catch (NumberFormatException e) {
				;
			}
		}
		
		return col;
	}

	/**
	 * Uses INTERNAL as the class-path prefix.
	 */
	public Font loadFont(String face, int size) {
		
		return loadFont(face, size, INTERNAL);
	}

	/**
	 * Loads a TrueType font and derives it at the given point size. Paths beginning with internal
	 * come from the class loader; other paths resolve against the document base when one is set,
	 * otherwise from the class loader. Returns null for a null face or when font or I/O errors are
	 * logged.
	 */
	public Font loadFont(String face, int size, String internal) {
		
		Font fnt = null;

		if (face != null) {
			// Zero or negative sizes become 12; getLong yields -1 when font.size is absent, so the
			// default applies in that case too.
			if(size <= 0)
				size = 12;
			try {
				InputStream in = null;
				if (internal != null && face.startsWith(internal)) {
					in = getClass().getClassLoader().getResourceAsStream(face);
				} else {
					if (getDocumentbase() != null) {
						in = new URL(getDocumentbase(), face).openStream();
					} else {
						in = getClass().getClassLoader().getResourceAsStream(face);
					}
				}
			
				try {
					// The finally closes the stream whether or not font creation succeeds.
					fnt = Font.createFont(Font.TRUETYPE_FONT, in);
				} finally {
					if (in != null) in.close();
				}
				// Font.createFont returns a one-point font, so it is rescaled to the requested
				// size here.
				fnt = fnt.deriveFont(size * 1.0f);
				
			} catch (FontFormatException e) {
				log.debug("Cannot load font", e);
			} catch (IOException e) {
				log.debug("Cannot load font", e);
			}
		}
		
		return fnt;
	}
	
	/**
	 * Looks up prefix.icon, prefix.icon.over and prefix.icon.disabled as bundle entries and loads
	 * each through loadIcon. Nothing changes unless the base icon loads. The over icon serves as
	 * both the pressed and the rollover image.
	 */
	public void loadImageButton(JButton button, String prefix) {

		Icon buttonIcon = loadIcon(getResource(prefix + ".icon"));
		if (buttonIcon != null) {
			// A button without text loses its focus paint, fill, border and margin so that only
			// the icon shows; a button with text keeps its normal look.
			if (button.getText() == null || button.getText().length() == 0) {
				button.setFocusPainted(false);
				button.setContentAreaFilled(false);
				button.setBorder(null);
				button.setBorderPainted(false);
				button.setMargin(new Insets(0, 0, 0, 0));
			}
			button.setIcon(buttonIcon);
			Icon buttonIconOver = loadIcon(getResource(prefix + ".icon.over"));
			if (buttonIconOver != null) {
				button.setPressedIcon(buttonIconOver);
				button.setRolloverIcon(buttonIconOver);
			}
			Icon buttonIconDisabled = loadIcon(getResource(prefix + ".icon.disabled"));
			if (buttonIconDisabled != null) {
				button.setDisabledIcon(buttonIconDisabled);
			}
		}
	}

	/**
	 * Replaces every UIManager default whose value is a FontUIResource with the given font, so
	 * Swing components created afterwards use it; a null font leaves the defaults unchanged.
	 */
	public void loadFontUIResource(Font f) {

		if (f != null) {
			FontUIResource fui = new FontUIResource(f);

			Enumeration e = UIManager.getDefaults().keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				Object value = UIManager.get(key);
	
				// Only font entries are replaced; defaults of any other type keep their value.
				if (value instanceof FontUIResource) {
					UIManager.put(key, fui);
				}
			}
		}
	}
	
	/**
	 * Applies bundle entries to UIManager: look and feel, progress bar and menu selection colors,
	 * disabled button text and file chooser button labels. Keys absent from the bundle leave their
	 * defaults, while a color that fails to parse stores null under its key.
	 */
	public void loadUIResources() {

		String lnf = getResource("lookandfeel");
		if (lnf != null) {
			try {
				// The value auto selects the platform look and feel; any other value is treated as
				// a look-and-feel class name, and failures are logged.
				if (lnf.equalsIgnoreCase("auto")) {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} else {
					UIManager.setLookAndFeel(lnf);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		String pgb = getResource("progress.bar.color.selection.background");
		if (pgb != null) {
			UIManager.put("ProgressBar.selectionBackground", getColor(pgb));
		}
		String pgf = getResource("progress.bar.color.selection.foreground");
		if (pgf != null) {
			UIManager.put("ProgressBar.selectionForeground", getColor(pgf));
		}
		String bd = getResource("progress.button.cancel.disabled.color");
		// The cancel-button color takes priority, and the select-button color is only a fallback
		// for the same Button.disabledText key.
		if (bd == null) {
			bd = getResource("progress.button.select.disabled.color");
		}
		if (bd != null) {
			UIManager.put("Button.disabledText", getColor(bd));
		}
		String mn = getResource("menu.color.selection.background");
		if (mn != null) {
			UIManager.put("Menu.selectionBackground", getColor(mn));
			UIManager.put("MenuItem.selectionBackground", getColor(mn));
		}
		String fcOpen = getResource("filechooser.dialog.open.button");
		if (fcOpen != null) {
			UIManager.put("FileChooser.openButtonText", fcOpen);
		}
		String fcOpenTip = getResource("filechooser.dialog.open.button.tooltip");
		if (fcOpenTip != null) {
			UIManager.put("FileChooser.openButtonToolTipText", fcOpenTip);
		}
		String fcCancel = getResource("filechooser.dialog.cancel.button");
		if (fcCancel != null) {
			UIManager.put("FileChooser.cancelButtonText", fcCancel);
		}
		String fcCancelTip = getResource("filechooser.dialog.cancel.button.tooltip");
		if (fcCancelTip != null) {
			UIManager.put("FileChooser.cancelButtonToolTipText", fcCancelTip);
		}
	}
	
	/**
	 * Returns -1 for null or non-numeric text, so callers cannot tell a missing or bad value from
	 * an explicit -1.
	 */
	public long getLong(String value) {
		
		long lvalue = -1;
		
		if (value != null) {
			try {
				lvalue = Long.parseLong(value);
			} catch (NumberFormatException e) {
				;
			}
		}
		
		return lvalue;
	}
	
	/**
	 * Maps right and center, ignoring case, to SwingConstants; null and any other text give LEFT.
	 */
	public int getAlignment(String align) {
		
		int alignment = SwingConstants.LEFT;
		
		if (align != null) {
			if (align.equalsIgnoreCase("right")) {
				alignment = SwingConstants.RIGHT;
			} else if (align.equalsIgnoreCase("center")) {
				alignment = SwingConstants.CENTER;
			} else {
				alignment = SwingConstants.LEFT;
			}
		}
		
		return alignment;
	}
	
	/**
	 * Maps the exact exception message, which is case-sensitive, to a localized template. The
	 * four max-size errors share one template and differ only in which limit fills {0}; the
	 * archive limit comes with the exception.
	 * Returns null when no template is found.
	 */
	public String getErrorMessage(ClientException e) {
		
		String msg = null;
		
		if (e != null) {
			String errKey = null;
			Object[] args = new Object[1];
			
			// The generic failure template is the default; a matching message replaces it, and an
			// unmatched message becomes the argument of the generic template.
			errKey = getResource("taskoutput.upload.failed");
			if (e.getMessage().equals("server error")) {
				errKey = getResource("taskoutput.upload.failed.server.error");
				args[0] = e.getExtMessage();
			} else if (e.getMessage().equals("max size exceeded")) {
				errKey = getResource("taskoutput.upload.failed.maxsize.error");
				args[0] = getProperty("maxsize");
			} else if (e.getMessage().equals("compressed max size exceeded")) {
				errKey = getResource("taskoutput.upload.failed.maxsize.error");
				args[0] = getProperty("zipmaxsize");
			} else if (e.getMessage().equals("full max size exceeded")) {
				errKey = getResource("taskoutput.upload.failed.maxsize.error");
				args[0] = getProperty("fullmaxsize");
			} else if (e.getMessage().equals("archive max size exceeded")) {
				errKey = getResource("taskoutput.upload.failed.maxsize.error");
				args[0] = e.getExtMessage();
			} else if (e.getMessage().equals("min size no reached")) {
				errKey = getResource("taskoutput.upload.failed.minsize.error");
				args[0] = getProperty("minsize");
			} else if (e.getMessage().equals("extension not allowed")) {
				errKey = getResource("taskoutput.upload.failed.whitelist.error");
				args[0] = e.getExtMessage();
			} else if (e.getMessage().equals("hidden file not allowed")) {
				errKey = getResource("taskoutput.upload.failed.hidden.error");
				args[0] = e.getExtMessage();
			} else if (e.getMessage().equals("directories not allowed")) {
				errKey = getResource("taskoutput.upload.failed.filesonly.error");
				args[0] = e.getExtMessage();
			} else if (e.getMessage().equals("max files exceeded")) {
				errKey = getResource("taskoutput.upload.failed.maxfiles.error");
				args[0] = e.getExtMessage();
			} else if (e.getMessage().equals("overwrite not allowed")) {
				errKey = getResource("taskoutput.upload.failed.overwrite.error");
				args[0] = e.getExtMessage();
			} else {
				args[0] = e.getMessage();
			}

			if (errKey != null) {
				// MessageFormat fills {0}; with a template reading limit {0} and maxsize 1000 the
				// result reads limit 1000, and because the arguments are Strings they are inserted
				// as written, without number grouping.
				msg = MessageFormat.format(errKey, args);
			}
		}
		
		return msg;
	}

	/**
	 * Keys absent from the bundle give null because MissingResourceException is swallowed.
	 */
	public String getResource(String key) {
		
		String value = null;

		try {
			value = bundle.getString(key);
		} catch (MissingResourceException e) {
			;
		}
		
		return value;
	}
	
	public Font getFont() {
		
		return font;
	}
	
	/**
	 * Builds a new CustomResourceBundle from the resources name, then derives the global font,
	 * pushes it into UIManager, applies loadUIResources and possibly renames REDIRECTPARAMNAME;
	 * each call replaces the previous bundle and font.
	 */
	public void loadResources(String resources) {

		String locale = getProperty("localeresources");

		// In localeresources mode the extension and base URL are not set; otherwise the bundle
		// gets the optional extension and the current document base.
		if (locale != null && locale.equalsIgnoreCase("true")) {
			bundle= new CustomResourceBundle(true);
		} else {
			bundle= new CustomResourceBundle(false);
			
			String localeExt = getProperty("localeresourcesextension");
			if (localeExt != null) {
				bundle.setExtension(localeExt);
			}
			
			bundle.setBaseURL(getDocumentbase());
		}
		
		bundle.getBundle(resources);
		
		if (bundle != null) {
			// A missing font.face gives a null font, which loadFontUIResource ignores; a missing
			// font.size reaches loadFont as -1 and becomes 12.
			font = loadFont(getResource("font.face"), (int)getLong(getResource("font.size")));
			loadFontUIResource(font);
			loadUIResources();
			String rfn = getResource("redirect.paramname");
			if (rfn != null) {
				REDIRECTPARAMNAME = rfn;
			}
		}
	}
	
	public ImageIcon loadIcon(String iconPath) {
		
		return loadIcon(iconPath, INTERNAL);
	}

	/**
	 * Turns the path into a URL and wraps it in an ImageIcon. A malformed URL is logged and gives
	 * null, as does a class-path resource that is not found.
	 */
	public ImageIcon loadIcon(String iconPath, String internal) {
		
		ImageIcon icn = null;

		if (iconPath != null) {
			URL icnURL = null;
			if (internal != null && iconPath.startsWith(internal)) {
				// The leading slash makes Class.getResource search from the class-path root rather
				// than this class's package.
				icnURL = getClass().getResource("/" + iconPath);
			} else {
				if (getDocumentbase() != null) {
					try {
						icnURL = new URL(getDocumentbase(), iconPath);
					} catch (MalformedURLException e) {
						log.error(e);
					}
				} else {
					icnURL = getClass().getResource("/" + iconPath);
				}
			}
			
			if (icnURL != null) {
				icn = new ImageIcon(icnURL);
			}
		}
		
		return icn;
	}

	public CustomResourceBundle getBundle() {

		return bundle;
	}
	
	public Base64 getBase64() {
		
		return base64;
	}
	
	/**
	 * Order matters here: the PBE delimiters are set first so every later decodePBE call uses
	 * them, then JVM SOCKS settings, resources and preferences are applied, and only then is the
	 * controller built, filled from props, initialised and given monitor threads.
	 */
	public synchronized TransferController getTransferController(String customimpl) {

		// prepare PBE delimiter
		String pbeDelimiter = getProperty("pbedelimiter");
		// Only a value of exactly two characters is used; for example <> makes <x> the PBE
		// wrapper, and any other length keeps the current delimiters.
		if (pbeDelimiter != null && pbeDelimiter.length() == 2) {
			PBEBEGIN = pbeDelimiter.substring(0, 1);
			PBEEND = pbeDelimiter.substring(1, 2);
		}
		
		String host = getProperty("socksproxyhost");
		String port = getProperty("socksproxyport");
		// An empty string removes the JVM-wide SOCKS property, non-empty text sets it, and an
		// absent parameter leaves it as it was.
		if (host != null) {
			if (host.equals("")) {
				System.getProperties().remove(SOCKSPROXYHOST);
			} else {
				System.setProperty(SOCKSPROXYHOST, host);
			}
		}
		if (port != null) {
			if (port.equals("")) {
				System.getProperties().remove(SOCKSPROXYPORT);
			} else {
				System.setProperty(SOCKSPROXYPORT, port);
			}
		}
		
		String i18n = getProperty("resources");
		if (i18n != null) {
			loadResources(i18n);
		}
		
		String prefs = getProperty("preferences");
		if (prefs != null) {
			loadPreferences();
		}
		
		String impl = null;
		// A non-null customimpl overrides the mode parameter, and with neither HTTP is used; for
		// example mode FTPS, matched ignoring case, selects FTPUPLOADMODE.
		if (customimpl == null) {
			impl = HTTPUPLOADMODE;
			String mode = getProperty("mode"); 
			if (mode != null) {
				if (mode.equalsIgnoreCase("ftp")) {
					impl = FTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("ftps")) {
					impl = FTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("http")) {
					impl = HTTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("https")) {
					impl = HTTPUPLOADMODE;
				} else {
					impl = mode;
				}
			}
		} else {
			impl = customimpl;
		}
		
		TransferFactory factory = TransferFactory.getInstance();
		TransferController transfer = factory.getTransferController(impl);

		// The controller receives this Conf itself as well as the individual values set below.
		transfer.setRawConf(this);
		
		// url, username and password fall back to bundle entries of the same name when not given
		// as parameters.
		String url = getProperty("url");
		if (url == null) {
			url = getResource("url");
		}
		String source = getProperty("source");
		String target = getProperty("target");
		String ext = getProperty("ext");
		String username = getProperty("username");
		String password = getProperty("password");
		if (username == null) {
			username = getResource("username");
		}
		if (password == null) {
			password = getResource("password");
		}
		String tmpDir = getProperty("tmpfolder");
		String whitelist = getProperty("whitelist");
		String blacklist = getProperty("blacklist");
		String zipignorelist = getProperty("zipignorelist");
		String zipfolder = getProperty("zipfolder");
		String policy = getProperty("policy");
		String hidden = getProperty("hiddenfile");
		String ziponfly = getProperty("ziponfly");
		
		String preprocessingfilter = getProperty("preprocessingfilter");
		// Only the keyword archiver is replaced; any other value is passed on as written.
		if (preprocessingfilter != null && preprocessingfilter.equalsIgnoreCase("archiver")) {
			preprocessingfilter = ARCHIVER;
		}
		
		String filter = getProperty("filter");
		String filterids = getProperty(TEMPLATEFILTER);
		String filterchain = getProperty("filterchain");
		
		String template = getProperty("template");
		String templatescope = getProperty("templatescope");
		
		String overwrite = getProperty("overwrite");
		String resume = getProperty("resume");
		
		String authentication = getProperty("authentication");
		String metascope = getProperty("metascope");
		try {
			// decipher and decode here
			String urlStr = decodeBase64(decodePBE(url));
			
			// ftps URLs are handled as ftp
			if (urlStr != null && urlStr.toLowerCase().startsWith("ftps://")) {
				urlStr = "ftp://"+urlStr.substring(7,urlStr.length());
			}

			// sftp URLs are handled as ftp
			if (urlStr != null && urlStr.toLowerCase().startsWith("sftp://")) {
				urlStr = "ftp://"+urlStr.substring(7,urlStr.length());
			}

			// A malformed URL is logged, setServerUrl is skipped, and configuration continues with
			// the remaining values.
			URL server = new URL(urlStr);
			transfer.setServerUrl(server);
		} catch (MalformedURLException e) {
			log.error(e);
		}

		// target is split on commas, each entry trimmed and decoded separately, so a, b gives the
		// list a and b; without target the decoded url becomes the only target.
		ArrayList targetlist = new ArrayList();
		if (target != null) {
			StringTokenizer st = new StringTokenizer(target, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				// decipher and decode here
				targetlist.add(decodeBase64(decodePBE(token)));
			}
		} else {
			// decipher and decode here
			targetlist.add(decodeBase64(decodePBE(url)));
		}
		transfer.setTarget(targetlist);

		ArrayList sourcelist = new ArrayList();
		if (source != null) {
			StringTokenizer st = new StringTokenizer(source, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				// decipher and decode here
				sourcelist.add(decodeBase64(decodePBE(url)) + token);
			}
			transfer.setSource(sourcelist);
		}

		// decipher and decode here
		transfer.setExt(decodeBase64(decodePBE(ext)));
		// Username and password are only Base64-unwrapped; they do not go through decodePBE.
		transfer.setUsername(decodeBase64(username));
		transfer.setPassword(decodeBase64(password));
		transfer.setTmpDir(tmpDir);
		transfer.setWhiteList(whitelist);
		transfer.setBlackList(blacklist);
		transfer.setZipIgnoreList(zipignorelist);
		transfer.setZipFolder(zipfolder);
		transfer.setPolicy(policy);
		transfer.setTemplate(template);
		transfer.setTemplateScope(templatescope);
		transfer.setOverwrite(overwrite);
		transfer.setResume(resume);
		transfer.setAuthentication(authentication);
		transfer.setHidden(hidden);
		transfer.setZipOnFly(ziponfly);
		
		transfer.setMetaScope(metascope);
		
		transfer.setPreProcessingFilterImpl(preprocessingfilter);
		// the primary filter is defined with empty filterid
		transfer.setFilterImpl(filter);
		// The primary filter is listed under the empty id, followed by each additional id whose
		// Xfilter parameter exists, in list order; with filter set and additionalfilterid a, b
		// where only afilter exists, the ids become the empty id and a.
		ArrayList filterslist = new ArrayList();
		if (filter != null) {
			filterslist.add("");
		}
		// additional filter ids
		if (filterids != null) {
			StringTokenizer st = new StringTokenizer(filterids, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				// Empty tokens from input such as a,,b are skipped.
				if (token != null && token.length() > 0) {
					String filterimpl = getProperty(token + "filter");
					if (filterimpl != null) {
						filterslist.add(token);
						transfer.setFilterImpl(filterimpl, token);
					}
				}
			}
		}
		transfer.setFilterIDs(filterslist);
		transfer.setFilterChain(filterchain);

		// Only an explicit false, in any case, changes threading; other values leave the
		// controller's own setting.
		String threaded = getProperty("threaded");
		if (threaded != null) {
			if (threaded.equalsIgnoreCase("false")) {
				transfer.setThreaded(false);
			}
		}

		// Numeric limits go through getLong, so a non-numeric value reaches the controller as -1
		// rather than being skipped.
		String maxsizeStr = getProperty("maxsize");
		if (maxsizeStr != null) {
			long maxsize = getLong(maxsizeStr);
			transfer.setMaxSize(maxsize);
		}

		String minsizeStr = getProperty("minsize");
		if (minsizeStr != null) {
			long minsize = getLong(minsizeStr);
			transfer.setMinSize(minsize);
		}

		String fullmaxsizeStr = getProperty("fullmaxsize");
		if (fullmaxsizeStr != null) {
			long fullmaxsize = getLong(fullmaxsizeStr);
			transfer.setFullMaxSize(fullmaxsize);
		}

		String maxfilesStr = getProperty("maxfiles");
		if (maxfilesStr != null) {
			long maxfiles = getLong(maxfilesStr);
			transfer.setMaxFiles(maxfiles);
		}

		String folderdepthStr = getProperty("folderdepth");
		if (folderdepthStr != null) {
			long maxdepth = getLong(folderdepthStr);
			transfer.setMaxDepth(maxdepth);
		} else {
			// restore default depth
			transfer.setMaxDepth(0);
		}

		String chunksizeStr = getProperty("chunksize");
		if (chunksizeStr != null) {
			long chunksize = getLong(chunksizeStr);
			transfer.setChunkSize(chunksize);
		}

		String timeoutStr = getProperty("timeout");
		if (timeoutStr != null) {
			long timeout = getLong(timeoutStr);
			transfer.setTimeOut(timeout);
		}

		// Retry count and delay are truncated to int by the cast.
		String retrycountStr = getProperty("retry");
		if (retrycountStr != null) {
			int retrycount = (int)getLong(retrycountStr);
			transfer.setRetry(retrycount);
		}

		String retrydelayStr = getProperty("retrydelay");
		if (retrydelayStr != null) {
			int retrydelay = (int)getLong(retrydelayStr);
			transfer.setRetryDelay(retrydelay);
		}

		String zipmaxsizeStr = getProperty("zipmaxsize");
		if (zipmaxsizeStr != null) {
			long zipmaxsize = getLong(zipmaxsizeStr);
			transfer.setZipMaxSize(zipmaxsize);
		}
		
		// Resets the identifier counter that getNextIdentifier advances; non-numeric text sets it
		// to -1.
		String identifierinitStr = getProperty("identifierinit");
		if (identifierinitStr != null) {
			identifier = getLong(identifierinitStr);
		}
		
		// A pair is used only when both paramN and valueN exist, and only the value is decoded; a
		// repeated name keeps the value from the higher N.
		HashMap extra = new HashMap();
		for (int i=1;i<=16;i++) {
			String p = getProperty("param" + i);
			String v = getProperty("value" + i);
			if (p != null && v != null) {
				// decipher and decode here
				extra.put(p, decodeBase64(decodePBE(v)));
			}
		}
		transfer.setParameters(extra);

		String paramfile = getProperty("paramfile");
		if (paramfile != null) {
			transfer.setParamFile(paramfile);
		}

		String encoding = getProperty("encoding");
		if (encoding != null) {
			transfer.setEncoding(encoding);
		}
		
		// initialize the transfer object
		try {
			// Init failures are only logged, so the controller is still returned and monitors are
			// still started.
			transfer.init();
		} catch (ClientException e) {
			log.error(e);
		}

		// set up monitor thread
		String mon = getProperty("monitor");
		// a period <= 0 means no thread, no monitoring
		if (mon != null) {
			// Non-numeric text gives -1 through getLong, so no Monitor is created.
			int period = (int)getLong(mon);
			if (period > 0) {
				monitor = new Monitor(transfer, period);
				new Thread(monitor).start();
			}
		}

		// set up folder monitoring
		if (!SAFE) {
			// This branch is only reached once SAFE has been set to false.
			String dirMon = getProperty("dirmonitor");
			if (dirMon != null) {
				int period = (int)getLong(dirMon);
				if (period > 0) {
					dirMonitor = new FolderMonitor(transfer, period);
					new Thread(dirMonitor).start();
				} else if (period < 0){
					// negative period: folder monitor without its own thread
					dirMonitor = new FolderMonitor(transfer, -period);
				}
			}
		}
		
		return transfer;
	}
	
	public FolderMonitor getFolderMonitor() {
		
		return dirMonitor;
	}

	/**
	 * Builds the named class through its public no-argument constructor; any failure, including a
	 * class that is not a TransferUI, is logged and gives null.
	 */
	public TransferUI getTransferUI(String impl) {
		
		TransferUI ui = null;
		
		if (impl != null) {
			try {
				Class aClass = Class.forName(impl);
				
				Class[] argsClass = new Class[0];
				Constructor c = aClass.getConstructor(argsClass);

				// The cast to Object[] passes null as the whole argument array, which reflection
				// accepts for a constructor with no parameters.
				ui = (TransferUI)c.newInstance((Object[])null);

				log.info("TransferUI instantiated : " + impl);
			} catch (Exception e) {
				log.error(e);
			}
		}
		
		return ui;
	}

	/**
	 * Wraps the stream in a TriggeredInputStream that reports to the listeners, using the class
	 * named by the inputstream parameter when one is given.
	 */
	public TriggeredInputStream getTriggeredInputStream(InputStream in, List listeners) {

		TriggeredInputStream tin = null;

		String impl = getProperty("inputstream");
		if (impl != null) {
			try {
				Class aClass = Class.forName(impl);

				// The custom class needs a public constructor taking exactly InputStream and List;
				// if it is missing or instantiation fails, the error is logged and null is
				// returned instead of the default stream.
				Class[] argsClass = new Class[] { InputStream.class, List.class };
				Constructor c = aClass.getConstructor(argsClass);

				Object[] args = new Object[] { in, listeners };
				tin = (TriggeredInputStream)c.newInstance(args);
				
				log.debug("TriggeredInputStream instantiated : " + impl);
			} catch (Exception e) {
				log.error(e);
			}
		} else {
			tin = new TriggeredInputStream(in, listeners);
		}

		return tin;
	}
	
	/**
	 * A non-null bForce overrides the freezeui parameter. True disables each nested container,
	 * false restores the saved states, and any other text only takes the snapshot.
	 */
	public void freezeUI(Container container, String bForce) {
		
		if (bForce != null) {
			// The first call with a value records the enabled state of the whole tree before
			// anything is disabled; later calls reuse that snapshot.
			if (uistatus.isEmpty()) {
				freezeUI(container, true, true);
			}
			if (bForce.equalsIgnoreCase("true")) {
				freezeUI(container, true, false);
			} else if (bForce.equalsIgnoreCase("false")) {
				freezeUI(container, false, false);
			}
		} else {
			if (getProperty("freezeui") != null) {
				if (uistatus.isEmpty()) {
					freezeUI(container, true, true);
				}
				
				if (getProperty("freezeui").equalsIgnoreCase("true")) {
					freezeUI(container, true, false);
				} else if (getProperty("freezeui").equalsIgnoreCase("false")) {
					freezeUI(container, false, false);
				}
			}
		}
	}

	/**
	 * Walks the container tree depth-first. With save it only records each container's enabled
	 * flag; with disable it turns each one off; otherwise it restores each from the snapshot.
	 */
	public void freezeUI(Container container, boolean disable, boolean save) {
		
		if (container != null) {
			if (save) {
				uistatus.put(container, new Boolean(container.isEnabled()));
			} else {
				if (disable) {
					container.setEnabled(false);
				} else {
					// Containers that were never saved keep their current state when unfreezing.
					Boolean b = (Boolean)uistatus.get(container);
					if (b != null) {
						container.setEnabled(b.booleanValue());
					}
				}
			}
			
			// Only children that are Containers are visited, which in Swing covers every
			// JComponent.
			Component[] components = container.getComponents();
			if (components != null) {
				for (int i=0;i<components.length;i++) {
					if (components[i] instanceof Container) {
						freezeUI((Container)components[i], disable, save);
					}
				}
			}
		}
	}

	/**
	 * Unwraps a value enclosed in the Base64 delimiters unless any base64 parameter is set, in
	 * which case values pass through unchanged. Unwrapped text is returned as is, and null stays
	 * null.
	 */
	public String decodeBase64(String str) {
		
		String plain = null;
		
		if (str != null) {
			if (str.startsWith(BASE64BEGIN) && str.endsWith(BASE64END) && getProperty("base64") == null) {
				// Double delimiters strip two characters from each end, so [[x]] and [x] both
				// decode x.
				if (str.startsWith(BASE64BEGIN + BASE64BEGIN) && str.endsWith(BASE64END + BASE64END)) {
					plain = getBase64().decode(str.substring(2, str.length() - 2));
				} else {
					plain = getBase64().decode(str.substring(1, str.length() - 1));
				}
			} else {
				plain = str;
			}
		}
		
		return plain;
	}

	/**
	 * A value enclosed in the PBE delimiters has one character stripped from each end and the rest
	 * deciphered as a hex string; anything else, null included, is returned unchanged.
	 */
	public String decodePBE(String str) {
		
		String plain = str;
		if (str != null && str.startsWith(PBEBEGIN) && str.endsWith(PBEEND)) {
			plain = new PBE(this).decipherHexString(str.substring(1, str.length() - 1));
		}
		
		return plain;
	}

	/**
	 * Drops a single trailing CRLF from the encoder output so the result fits on one line; line
	 * breaks inside the text are kept.
	 */
	public String encodeBase64(String data) {
		
		String enc = getBase64().encodeBase64(data);
		if (enc.endsWith("\r\n")) {
			enc = enc.substring(0, enc.length()-2);
		}
		
		return enc;
	}

	/**
	 * Compares the digits of the java.version property with the digits of the given minimum
	 * version, after padding the shorter one with trailing zeros.
	 * 
	 * @param minVersionStr minimum version required
	 * @return true if the current java.version property is at least the minimum version
	 */
	public boolean checkJREVersion(String minVersionStr) {
		boolean ret = false;
		
		String versionStr = System.getProperty("java.version");
		if (versionStr != null && minVersionStr != null) {
			// Only digits are kept: version 1.8.0_202 becomes 180202 and a minimum of 1.6 becomes
			// 16.
			versionStr = versionStr.replaceAll("[^0-9]", "");
			minVersionStr = minVersionStr.replaceAll("[^0-9]", "");
			// Zero padding aligns both to the same length, so 16 becomes 160000 and 180202 >=
			// 160000 passes, while 11.0.2 gives 1102 against 1800 for a minimum of 1.8 and fails.
			int padding = versionStr.length()-minVersionStr.length();
			if (padding > 0) {
				for (int i=0;i<padding;i++) {
					minVersionStr += "0";
				}
			} else if (padding < 0) {
				for (int i=0;i<-padding;i++) {
					versionStr += "0";
				}
			}
			// A digit string beyond long range makes getLong return -1, and a minimum string with
			// no digits makes both sides empty, giving -1 >= -1 and true.
			long version = getLong(versionStr);
			long minVersion = getLong(minVersionStr);
			if (version >= minVersion) {
				ret = true;
			} else {
				log.debug("Current JRE version is " + version + ", minimum JRE version required is " + minVersion);
			}
		}
		
		return ret;
	}
	
	public URL getCodebase() {
		return codebase;
	}

	public void setCodebase(URL codebase) {
		this.codebase = codebase;
	}

	/**
	 * Base URL used by loadFont, loadIcon and, outside localeresources mode, the resource bundle;
	 * it has to be set before those loads for them to resolve against it.
	 */
	public URL getDocumentbase() {
		return documentbase;
	}

	public void setDocumentbase(URL documentbase) {
		this.documentbase = documentbase;
	}

	/**
	 * Holds the Monitor from the latest getTransferController call that created one, or null when
	 * none was created.
	 */
	public Monitor getMonitor() {
		return monitor;
	}
}
