package zalderex.transfer.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The client's texts. With locale set, the bundle follows the default locale's variants
 * (resources_fr.properties...). Otherwise the file name gets the given extension (e.g. "_fr"),
 * and is read beside the page (base URL) when there is one, else from the class path.
 */
public class CustomResourceBundle {
	private static final Log log = LogFactory.getLog(CustomResourceBundle.class);

	private boolean locale = false;
	private String extension = "";
	private URL baseURL = null;
	private ResourceBundle bundle = null;
	private Properties props = null;

	public CustomResourceBundle(boolean locale) {
		super();
		this.locale = locale;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	public void getBundle(String name) {
		if (locale) {
			bundle = ResourceBundle.getBundle(name.replace('/', '.'), Locale.getDefault());
			return;
		}
		String file = name + extension + ".properties";
		props = new Properties();
		if (baseURL != null) {
			try {
				load(new URL(baseURL, file.substring(file.lastIndexOf('/') + 1)).openStream());
				return;
			} catch (IOException e) {
				log.debug("No resources at " + baseURL + " : " + e);
			}
		}
		try {
			InputStream in = getClass().getResourceAsStream("/" + file);
			if (in == null) in = getClass().getResourceAsStream("/" + name + ".properties");
			load(in);
		} catch (IOException e) {
			log.error(e);
		}
	}

	private void load(InputStream in) throws IOException {
		if (in == null) throw new IOException("resources not found");
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @throws MissingResourceException when the key is not there
	 */
	public String getString(String key) {
		if (bundle != null) return bundle.getString(key);
		String value = (props == null) ? null : props.getProperty(key);
		if (value == null) throw new MissingResourceException("Missing resource " + key, getClass().getName(), key);
		return value;
	}
}
