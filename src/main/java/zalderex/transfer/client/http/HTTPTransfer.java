/*
 * Configures an Apache Commons HttpClient for a transfer controller and provides request helpers
 * that concrete transfers build on. init() must run first. It can swap the HTTPS socket factory,
 * takes a client from HttpClientFactory and points it at the server URL, then applies the timeout,
 * buffer sizes and encoding. It then reads the parameter map into proxy settings, cookies, MIME
 * types and a map of leftover custom parameters; explicit proxy parameters override values
 * auto-detected from system properties or the platform ProxySelector. headInfo() probes a URL with
 * HEAD or MKCOL, and authenticate() gathers credentials on 401 or 407 and installs them through
 * setWWWAuthentication() or setProxyAuthentication().
 */
package zalderex.transfer.client.http;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.mdesign.AuthenticationModel;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class HTTPTransfer extends AbstractTransferController {

	private static final Log log = LogFactory.getLog(HTTPTransfer.class);
	
	/**
	 * Keys looked up in getParameters(null). The four cookie keys below are prefixes, matched
	 * case-sensitively with startsWith, and their last character selects a cookie slot. The
	 * remaining keys are compared ignoring case.
	 */
	private static String COOKIEPASSTHROUGH = "cookiepassthrough";
	public static String COOKIENAME = "cookiename";
	public static String COOKIEPATH = "cookiepath";
	public static String COOKIEVALUE = "cookievalue";
	public static String COOKIEOVERWRITE = "cookieoverwrite";
	
	public static String COOKIEHEADER = "cookieheader";
	public static String MIMETYPES = "mimetypes";
	public static String ERRORHEADER = "errorheader";
	
	public static String HTTPPROXYHOST = "httpproxyhost";
	public static String HTTPPROXYPORT = "httpproxyport";

	public static String HTTPPROXYUSERNAME = "httpproxyusername";
	public static String HTTPPROXYPASSWORD = "httpproxypassword";
	public static String HTTPPROXYNTLMHOST = "httpproxyntlmhost";
	public static String HTTPPROXYNTLMDOMAIN = "httpproxyntlmdomain";
	
	public static String HTTPNTLMHOST = "httpntlmhost";
	public static String HTTPNTLMDOMAIN = "httpntlmdomain";
	
	public static String HTTPAUTHMETHOD = "httpauthmethod";
	public static String WEAKSSL = "weakssl";
	public static String DEPRECATEDURL = "url";
	/**
	 * Key under which headInfo() stores the response status code, as a string, in its result map.
	 */
	public static String STATUSCODEKEY = "statuscode";
	
	/**
	 * Receives MIME type mappings from the mimetypes parameter during init().
	 */
	private CustomFileNameMap filenamemap = null;
	/**
	 * Collects every parameter that init() does not recognise, including errorheader, which
	 * headInfo() reads back from here.
	 */
	private HashMap customparameters = null;
	
	/**
	 * Created by init() and null until then, so every helper that touches the client needs init()
	 * to have run.
	 */
	protected HttpClient client = null;
	
	/**
	 * Turned on by any cookieoverwriteN parameter equal to "true". It lets configured cookies be
	 * added even when the client state already holds a cookie of the same name.
	 */
	private boolean cookieoverwrite = false;
	private String proxyhost = null;
	/**
	 * -1 means no usable port. The proxy is applied only when the port is not -1 and the host is
	 * non-empty.
	 */
	private int proxyport = -1;
	private boolean cookiepassthrough = false;
	
	public HTTPTransfer(){
		super();
		this.filenamemap = new CustomFileNameMap();
		this.customparameters = new HashMap();
	
	}
	
	/**
	 * Inits mime types.
	 * Sets buffer size.
	 * Creates client to download.
	 * Loads cookies.
	 * Autodetects proxy settings.
	 * Loads proxy settings.
	 * 
	 */
	@Override
	public void init() throws ClientException{
		super.init();
		
		
		//register weakssl or dummy ssl socket factory for https if configured
		registerSSLSocketFactory();
		
		// The https protocol is registered before the host configuration below looks the protocol
		// up by name, so that configuration already uses the replacement factory.
		HttpClientFactory httpfactory = HttpClientFactory.getInstance();
		httpfactory.setConcurrency(getRawConf().getProperty("concurrency"));
		
		this.client = httpfactory.getClient();
		
		//set host config
		HostConfiguration hc = new HostConfiguration();
		// A URL without an explicit port gives -1, which HttpClient replaces with the protocol's
		// default port.
		hc.setHost(this.getServerUrl().getHost(), this.getServerUrl().getPort(), this.getServerUrl().getProtocol());
		this.client.setHostConfiguration(hc);
		
		
		
		// A non-positive timeout leaves the client's socket timeout untouched. The value is cast
		// to int because setSoTimeout takes milliseconds as an int.
		long timeout = this.getTimeOut();
		if (timeout > 0){
			this.client.getParams().setSoTimeout((int)timeout);
		}
		
		
		// A positive size is applied to both the send and receive socket buffers of the connection
		// manager; zero or a negative value keeps the manager's defaults.
		int buffersize = (int)this.getRawConf().getLong(this.getRawConf().getProperty("buffersize"));
		if (buffersize > 0){
			this.client.getHttpConnectionManager().getParams().setSendBufferSize(buffersize);
			this.client.getHttpConnectionManager().getParams().setReceiveBufferSize(buffersize);
			log.info("HTTP in/out buffer size = " + buffersize);
		}
		
		//set http user agent
		this.client.getParams().setParameter("http.useragent", "ECSFileUpload");
		
		//set character encoding
		if (this.getEncoding() != null){
			this.client.getParams().setParameter("http.protocol.element-charset", this.getEncoding());
		}
		
		// Any retry setting other than -1 installs a handler with a retry count of zero that never
		// resends a request already sent, so HttpClient itself does not retry failed methods.
		if (this.getRetry() != -1){
			this.client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
		}
		
		//autodetect proxy
		autoDetectProxy(getServerUrl());
		
		String proxyusername = null;
		String proxypassword = null;
		String proxyntlmhost = null;
		String proxyntlmdomain = null;

		// Cookies gathered from the parameters, keyed by slot name. The TreeMap orders keys as
		// strings, so "cookie0" < "cookie1" < "cookie100" < "cookie101" < "cookie2".
		TreeMap cookieMap = new TreeMap();
		
		Iterator it = null;
		
		if (super.getParameters(null) != null){
			//load params
			it = super.getParameters(null).keySet().iterator();

			String p = null;
			String v = null;
			while (it.hasNext()){
				p = (String)it.next();
				v = (String)super.getParameters(null).get(p);
				
				// Only the proxy password is masked in the log; every other value, including
				// cookie values, is logged as it stands.
				log.info(p + ":" + (p.equalsIgnoreCase(HTTPPROXYPASSWORD) ? "***" : v));
				
				//cookie settings, the last character of the name is the cookie number
				if (p.startsWith(COOKIENAME) || p.startsWith(COOKIEVALUE) || p.startsWith(COOKIEPATH) || p.startsWith(COOKIEOVERWRITE) || p.equalsIgnoreCase(COOKIEPASSTHROUGH)){
					this.loadCookie(p, v, cookieMap);	
				}
				else if (p.equalsIgnoreCase(HTTPPROXYHOST) 
						|| p.equalsIgnoreCase(HTTPPROXYPORT)
						|| p.equalsIgnoreCase(HTTPPROXYUSERNAME)
						|| p.equalsIgnoreCase(HTTPPROXYPASSWORD)
						|| p.equalsIgnoreCase(HTTPPROXYNTLMHOST)
						|| p.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)){
					if (p.equalsIgnoreCase(HTTPPROXYUSERNAME)){
						proxyusername = v;
					}
					
					if (p.equalsIgnoreCase(HTTPPROXYPASSWORD)){
						proxypassword = v;
					}

					if (p.equalsIgnoreCase(HTTPPROXYNTLMHOST)){
						proxyntlmhost = v;
					}

					if (p.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)){
						proxyntlmdomain = v;
					}

					// Explicit proxy parameters override the host and port that autoDetectProxy()
					// stored just before. A port that is not a number is logged and leaves the
					// earlier port in place.
					if (p.equalsIgnoreCase(HTTPPROXYHOST)){
						this.proxyhost = v;
					}

					if (p.equalsIgnoreCase(HTTPPROXYPORT)){
						try{
							this.proxyport = Integer.parseInt(v);
						}catch(NumberFormatException e){
							log.info("Cannot load proxy port", e);
						}
					}	
					
				}
				else if (p.equalsIgnoreCase(MIMETYPES)){		
					this.getCustomFilenameMap().updateMap(v);
				}
				else if (p.equalsIgnoreCase(WEAKSSL) || p.equalsIgnoreCase(HTTPAUTHMETHOD)){
					//do nothing
				}
				else if (p.equalsIgnoreCase(COOKIEHEADER)){
					// Only the value "singleline", ignoring case, has an effect: HttpClient then
					// sends all cookies in a single Cookie header.
					if (v.equalsIgnoreCase("singleline")){
						this.client.getParams().setParameter("http.protocol.single-cookie-header", Boolean.TRUE);
					}
				}
				else{
					this.customparameters.put(p, v);	
				}
			}
		
		}
		
		// The proxy is set only when a non-empty host and a parsed port exist after auto-detection
		// and parameter overrides. Otherwise requests go direct.
		if (this.proxyhost != null && this.proxyport != -1 && !this.proxyhost.equals("")){
			log.info("HTTP proxy enabled : " + this.proxyhost + ":"+ this.proxyport);
			this.client.getHostConfiguration().setProxy(this.proxyhost, this.proxyport);
		}
		
		
		//set cookies
		Iterator cIt = cookieMap.keySet().iterator();
		// Each configured cookie is added unless the state already holds one of the same name,
		// compared ignoring case, and cookieoverwrite is off. The cookie policy and state are set
		// again on every pass, so an empty cookie map leaves both unchanged.
		while (cIt.hasNext()){
			String cId = (String)cIt.next();
			Cookie aCookie = (Cookie)cookieMap.get(cId);
			HttpState initialState = this.client.getState();
			
			if (initialState == null){
				initialState = new HttpState();
			}
			
			boolean cfound = false;
			Cookie[] cookies = initialState.getCookies();
			if (cookies != null && cookies.length > 0){
				for (int ci=0; ci < cookies.length; ci++){
					Cookie cc = cookies[ci];
					if (cc.getName().equalsIgnoreCase(aCookie.getName())){
						cfound = true;
						break;
					}
				}
			}
			
			if (!cfound || this.cookieoverwrite){
				initialState.addCookie(aCookie);
			}
			
			this.client.getParams().setCookiePolicy("compatibility");
			this.client.setState(initialState);
		}
		
		
	}
	
	/**
	 * Maps one cookie parameter into cookieMap and returns the last cookie it touched, or null
	 * when any argument is null or the key matches no cookie form. New cookies default to the
	 * server host as domain and "/" as path. For example, "cookiename2" fills slot "cookie2",
	 * while "cookiename" ends in 'e', fails to parse and falls back to "cookie0", which is the
	 * same slot as "cookiename0".
	 */
	protected Cookie loadCookie(String p, String v, TreeMap cookieMap){
		Cookie aCookie = null;
		String cookieIdentifier = "cookie";
		if (p != null && v != null && cookieMap != null){
			if (p.startsWith(COOKIENAME) || p.startsWith(COOKIEVALUE) || p.startsWith(COOKIEPATH) || p.startsWith(COOKIEOVERWRITE)){
				//cookie(surfix) where surfix is 0 to 9

				int id = -1;
				
				try{
					id = Integer.parseInt(p.substring(p.length()-1, p.length()));	
				}
				catch(NumberFormatException e){
					//do nothing
				}
				
				// A failed parse leaves -1, which becomes slot 0, so valid slots run from 0 to 9.
				if (id <= 0){
					id = 0;
				}
				
				cookieIdentifier = cookieIdentifier + id;
				aCookie = (Cookie)cookieMap.get(cookieIdentifier);
				
				if (aCookie == null){
					aCookie = new Cookie();
					aCookie.setDomain(getServerUrl().getHost());
					aCookie.setPath("/");
					cookieMap.put(cookieIdentifier, aCookie);
				}
				
				if (p.startsWith(COOKIENAME)){
					aCookie.setName(v);
				}
				
				if (p.startsWith(COOKIEVALUE)){
					aCookie.setValue(v);
				}
				
				if (p.startsWith(COOKIEPATH)){
					aCookie.setPath(v);				
				}
				
				// The flag is shared by all cookies rather than kept per slot. Values other than
				// "true" never clear it once it is set.
				if (p.startsWith(COOKIEOVERWRITE) && v.equalsIgnoreCase("true")){
					this.cookieoverwrite = true;
				}
			}
			
			// The value is a list of name=value pairs split on ';' and then on the first '=' only.
			// For example, "a=1; b=x=y" yields a="1" and b="x=y" after trimming, stored in
			// "cookie100" and "cookie101". cookieIdentifier is still "cookie" here because
			// passthrough keys skip the indexed branch.
			if (p.equalsIgnoreCase(COOKIEPASSTHROUGH)){
				String[] values = v.split(";");
				for (int i=0; i < values.length; i++){
					aCookie = new Cookie();
					aCookie.setDomain(getServerUrl().getHost());
					aCookie.setPath("/");
					
					String[] nvPair = values[i].split("=", 2);
					String nvName = nvPair[0];
					String nvValue = nvPair[1];
					aCookie.setName(nvName.trim());
					aCookie.setValue(nvValue.trim());

					cookieMap.put(cookieIdentifier + Integer.toString(i+100), aCookie);
				}
			}
		}
		return aCookie;
	}
	
	
	
	/**
	 * Assume default protocol is not already registered, otherwise overwrite it with the weakssl one.
	 *
	 */
	public void registerSSLSocketFactory(){
		// Acts only for "true" or "dummy", ignoring case. The factory class is loaded by name, so
		// a missing class or a failed construction is only logged and the existing https protocol
		// stays in place.
		if (super.getParameters(null) != null){
			String enabled = (String)super.getParameters(null).get(WEAKSSL);
			if (enabled != null && (enabled.equalsIgnoreCase("true") || enabled.equalsIgnoreCase("dummy"))){
				try{
					Class aClass = null;
					if (enabled.equalsIgnoreCase("dummy")){
						aClass = Class.forName("zalderex.transfer.client.http.DummySSLProtocolSocketFactory");
					}
					else{
						aClass = Class.forName("org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory");
					}

					Class[] argsClass = new Class[0];
					Constructor c = aClass.getConstructor(argsClass);

					// Built through the public no-argument constructor; the null stands for an
					// empty argument list.
					SecureProtocolSocketFactory pfactory = (SecureProtocolSocketFactory)c.newInstance(null);
			    	
			    	Protocol weakhttps = new Protocol("https", pfactory, 443);


			    	// Protocol.registerProtocol is static, so the replacement applies to every
			    	// HttpClient in the JVM that uses the "https" scheme, with 443 as its default
			    	// port.
			    	Protocol.registerProtocol("https", weakhttps);
			    	
			    	log.info("WeakSSL registered for HTTPS");
				}
				catch (Exception e){
					log.error("Cannot register WeakSSL for HTTPS", e);
				}
			}
		}
	}
	
	
	
	/**
	 * Map url to proxy settings.
	 * 
	 * Get system proxy by using java.net.ProxySelector.getDefault through reflection.
	 * 
	 * @param url
	 */
	protected void autoDetectProxy(URL url){
		// The http.proxyHost and http.proxyPort system properties take precedence. proxyport is
		// reset to -1 first, so no value from an earlier call survives.
		this.proxyhost = System.getProperty("http.proxyHost");
		this.proxyport = -1;
		if (System.getProperty("http.proxyPort") != null){
			try{
				this.proxyport = Integer.parseInt(System.getProperty("http.proxyPort"));
			}catch(NumberFormatException e){
				log.info("Cannot load system proxy port", e);
			}
		}
		
		log.debug("Auto-detect proxy settings : http.proxyHost = " + this.proxyhost);
		log.debug("Auto-detect proxy settings : http.proxyPort = " + this.proxyport);
		
		// The platform ProxySelector is consulted only when no host property is set. It is reached
		// through reflection: getDefault(), then select(uri).
		if (this.proxyhost == null || this.proxyhost.equals("")){
			try {
					
				URI uri = new URI(url.toString());
				
				Class proxySelectorClass = Class.forName("java.net.ProxySelector");				
				
				Method method = proxySelectorClass.getMethod("getDefault", null);
				
				Object proxySelector = method.invoke(null, null);
	
				method = proxySelector.getClass().getMethod("select", new Class[]{URI.class});
				List proxies = (List) method.invoke(proxySelector, new Object[]{uri});
	
				if (proxies != null){
					Iterator iter = proxies.iterator();
					InetSocketAddress addr = null;
					
					// The first proxy with a non-null address wins. DIRECT entries have no address
					// and are passed over.
					while (iter.hasNext()){
	
						Object proxy = iter.next();
						
						method = proxy.getClass().getMethod("type", null);
						
						Object proxyType = method.invoke(proxy, null);
						
						log.info("Auto-detect proxy settings (ps): " + proxyType);
						
						method = proxy.getClass().getMethod("address", null);			
						addr = (InetSocketAddress) method.invoke(proxy, null);
						if (addr != null){
							this.proxyhost = addr.getHostName();
							this.proxyport = addr.getPort();
							break;
						}
	
					}
				}
			}
			catch(Exception e){
				// Any failure, including a URL that is not a valid URI, is logged at debug level
				// and keeps whatever came from the system properties.
				log.debug("Auto-detect proxy settings (ps): " + e.getMessage());
			}		
		}

		log.info("Auto-detect proxy settings : host = " + this.proxyhost);
		log.info("Auto-detect proxy settings : port = " + this.proxyport);
	}
	
	/**
	 * Returns the local machine name, or null when it cannot be resolved. It is used as the NTLM
	 * workstation when none is configured.
	 */
	public String getHostname(){
		String host = null;
		try{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException e){
			log.info("Cannot get hostname", e);
		}
		return host;
	}

	/**
	 * Sends HEAD, or MKCOL when mkcol is true, with the given request headers and returns the
	 * status code under STATUSCODEKEY plus the response headers. Statuses 200, 201, 204 and 404
	 * count as answers. For 404 only the status code is returned. Any other status throws
	 * ClientException carrying the status line, or the value of the response header named by the
	 * errorheader custom parameter when that header is present.
	 */
	public Map headInfo(String url, Map headers, boolean mkcol) throws ClientException{
		HashMap info = new HashMap();
		int statusCode = -1;
		
		HttpMethod method = null;
		if (mkcol){
			method = new MkColMethod(url);
		}
		else{
			method = new HeadMethod(url);
		}
		
		try {
			if (headers != null){
				//set headers data
				Iterator hit = headers.keySet().iterator();
				while (hit.hasNext()){
					String hkey = (String)hit.next();
					String hval = (String)headers.get(hkey);
					method.setRequestHeader(hkey, hval);
				}
			}
			
			// Transport and protocol failures are logged and rethrown wrapped in ClientException.
			statusCode = this.getClient().executeMethod(method);
		
		
		
		} catch (HttpException e1) {
			log.error(e1);
			throw new ClientException(e1);
		} catch (IOException e1) {
			log.error(e1);
			throw new ClientException(e1);
		}
		
		info.put(STATUSCODEKEY, String.valueOf(statusCode));
		if (mkcol){
			log.info("MkCol Status code = " + statusCode);	
		}
		else{
			log.info("Head Status code = " + statusCode);
		}
		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NOT_FOUND && statusCode != HttpStatus.SC_NO_CONTENT && statusCode != HttpStatus.SC_CREATED) {
			
			String statusLine = method.getStatusLine().toString();
			if (this.getCustomParameters() != null){
				String errHeader = (String)this.getCustomParameters().get(ERRORHEADER);
				
				if (errHeader != null){
					Header h = method.getResponseHeader(errHeader);
					if (h != null){
						statusLine = h.getValue();	
					}
				}
			}
			
			
			// The connection goes back to the manager before the exception leaves, as it does on
			// the success path below.
			method.releaseConnection();
			throw new ClientException("server error", statusLine);
		}
		
		if (statusCode != HttpStatus.SC_NOT_FOUND){
			Header[] hs = method.getResponseHeaders();
			if (hs != null && hs.length > 0){
				for (int k=0; k < hs.length; k++){
					Header h = hs[k];
					String hkey = h.getName();
					String hval = h.getValue();
					if (hkey != null && hval != null){
						// header names are case-insensitive; keys are read back in lower case ("size", "checksum")
						info.put(hkey.toLowerCase(), hval);
					}
				}
			}
		}
		
		method.releaseConnection();
		method = null;
		
		return info;
		
	}

	/**
	 * Runs only when authentication is "auto". Each round probes the server URL with HEAD, or with
	 * GET when httpauthmethod is "get"; any status other than 401 or 407 ends the method. The
	 * overloaded authenticate(model, attempt) supplies credentials. A null result ends the method;
	 * otherwise the credentials are stored and applied to the client before the next probe.
	 */
	public void authenticate(){
		if (this.getAuthentication() == null || !this.getAuthentication().equalsIgnoreCase("auto")){
			return;
		}

		boolean loggedin = false;
		int attempt = 0;
		// attempt is incremented in the test, so the callback sees 1, 2, then 3. The loop ends
		// through a return or after the third probe.
		while (!loggedin && attempt++ < 3){
			HttpMethod method = null;
			
			String httpauthmethod = (String)super.getParameters(null).get(HTTPAUTHMETHOD);
			if (httpauthmethod != null && httpauthmethod.equalsIgnoreCase("get")){
				method = new GetMethod(this.getServerUrl().toExternalForm());
			}
			else{
				method = new HeadMethod(this.getServerUrl().toExternalForm());
			}
			
			try{
				int ret = this.getClient().executeMethod(method);
				
				AuthenticationModel model = new AuthenticationModel();
				
				if (ret == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED){
					//proxy
					model.setHttp(true);
					model.setProxy(true);

					// The server is shown as the proxy host, with ":port" appended only when the
					// port is positive.
					String srv = this.proxyhost;
					if (this.proxyport > 0){
						srv = srv + ":" + this.proxyport;
					}
					model.setServer(srv);
					
					String username = (String)super.getParameters(null).get(HTTPPROXYUSERNAME);
					if (username == null){
						// Without a configured proxy username, the operating system user name from
						// the user.name property is offered.
						username = System.getProperty("user.name");
					}

					model.setUsername(username);
					
					String password = (String)super.getParameters(null).get(HTTPPROXYPASSWORD);
					if (password != null){
						model.setPassword(password.toCharArray());
					}
				
					this.parseAuthenticateHeader(method.getResponseHeader("Proxy-Authenticate"), model);
					
					
					if (model.isNTLM()){
						model.setDomain((String)super.getParameters(null).get(HTTPPROXYNTLMDOMAIN));

						String hostname = (String)super.getParameters(null).get(HTTPPROXYNTLMHOST);
						if (hostname == null){
							hostname = getHostname();
						}
						model.setHost(hostname);
						
					}
						
					PasswordAuthentication pa = this.authenticate(model, attempt);
					if (pa == null){
						return;
					}
					
					// Stored under the proxy keys so that setProxyAuthentication(null), which
					// reads the base parameter map, builds client credentials from them.
					super.getParameters(null).put(HTTPPROXYUSERNAME, pa.getUserName());
					super.getParameters(null).put(HTTPPROXYPASSWORD, new String(pa.getPassword()));
					if (model.isNTLM()){
						super.getParameters(null).put(HTTPPROXYNTLMDOMAIN, model.getDomain());
						super.getParameters(null).put(HTTPPROXYNTLMHOST, model.getHost());
					}
					
					this.setProxyAuthentication(null);
				
					
				}
				else if (ret == HttpStatus.SC_UNAUTHORIZED){
					//http
					
					String srv = this.getServerUrl().getHost();
					if (this.getServerUrl().getPort() > 0){
						srv = srv + ":" + this.getServerUrl().getPort();
					}
					
					model.setServer(srv);
					model.setUsername(this.getUsername());
					if (this.getPassword() != null){
						model.setPassword(this.getPassword().toCharArray());
					}
					model.setHttp(true);
					model.setProxy(false);
					this.parseAuthenticateHeader(method.getResponseHeader("WWW-Authenticate"), model);
					
					if (model.isNTLM()){
						model.setDomain((String)super.getParameters(null).get(HTTPNTLMDOMAIN));

						String hostname = (String)super.getParameters(null).get(HTTPNTLMHOST);
						if (hostname == null){
							hostname = getHostname();
						}
						model.setHost(hostname);
						
					}
					
					PasswordAuthentication pa = this.authenticate(model, attempt);
					if (pa == null){
						return;
					}

					// Written as username and password configuration properties before
					// setWWWAuthentication(null) builds credentials from getUsername() and
					// getPassword().
					this.getRawConf().getProperties().setProperty("username", pa.getUserName());
					this.getRawConf().getProperties().setProperty("password", new String(pa.getPassword()));

					
					if (model.isNTLM()){
						super.getParameters(null).put(HTTPNTLMDOMAIN, model.getDomain());
						super.getParameters(null).put(HTTPNTLMHOST, model.getHost());					
					}					
					
					this.setWWWAuthentication(null);
					
				}
				else{
					return;
				}

				
			}
			catch(Exception e){
				// An exception is only logged and the loop moves to the next attempt. The finally
				// block releases the connection on every path, including the returns.
				log.error(e);
			}	
			finally{
				method.releaseConnection();
			}
		}

	}	
	
	/**
	 * Fills scheme, realm and the NTLM flag from a challenge header. For Basic realm="files",
	 * "realm=" starts at 6, so the realm runs from 13, past the opening quote, to just before the
	 * last character, giving files, and the scheme is "Basic". When "realm=" is absent or at index
	 * 0, the value is only searched for "ntlm", ignoring case.
	 */
	protected void parseAuthenticateHeader(Header header, AuthenticationModel model){
		if (header != null){
			String value = header.getValue();

			if (value != null){
				int ind = value.indexOf("realm=");
				if (ind > 0){
					String realm = value.substring(ind + 7, value.length() - 1);
					String scheme = value.substring(0, ind).trim();
					model.setRealm(realm);
					model.setScheme(scheme);
					
					if (scheme.toLowerCase().startsWith("ntlm")){
						model.setNTLM(true);						
					}
				}
				else{
					if (value.toLowerCase().indexOf("ntlm") >= 0){
						model.setNTLM(true);						
						model.setScheme("NTLM");
					}
				}
				
			}
			
			
			
		}
	}
	

	/**
	 * p replaces the base parameter map for the NTLM keys; null uses getParameters(null). Nothing
	 * is set unless both username and password are non-null. A configured NTLM domain yields NT
	 * credentials, with the workstation defaulting to getHostname(). Otherwise basic credentials
	 * are used and preemptive authentication is turned on.
	 */
	protected void setWWWAuthentication(HashMap p){
		HashMap params = null;
		if (p == null){
			params = super.getParameters(null);
		}
		else{
			params = p;
		}
		
		String username = this.getUsername();
		String password = this.getPassword();

		if (username != null && password != null){
			Credentials credentials = null;
			// The NTLM keys are consulted only when the base parameter map exists, even when p is
			// supplied.
			if (super.getParameters(null) != null){
				String ntlmdomain = (String)params.get(HTTPNTLMDOMAIN);
				String ntlmhost = (String)params.get(HTTPNTLMHOST);
				
				if (ntlmdomain != null){

					if (ntlmhost == null){
						ntlmhost = this.getHostname();
					}
					log.info("Hostname for NTLM: " + ntlmhost);
					
					//set ntlm authentication
					credentials = new NTCredentials(username, password, ntlmhost, ntlmdomain);	
				}
			}
			
			if (credentials == null){
				//set http basic authentication
				credentials = new UsernamePasswordCredentials(username, password);
				this.client.getParams().setAuthenticationPreemptive(true);				
			}
			
			// Scope is the server host with any port, realm and scheme.
			this.client.getState().setCredentials(new AuthScope(this.getServerUrl().getHost(), -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), credentials);
			
			log.info("HTTP credentials set");
			
		}
		
	}
	

	/**
	 * p replaces the base parameter map; null uses getParameters(null). Host and port from the map
	 * replace the current proxy only when both are non-empty strings. Credentials are set only
	 * when both username and password are present. They are NT credentials when an NTLM domain is
	 * given, and basic otherwise. Preemptive authentication is enabled in both cases.
	 */
	protected void setProxyAuthentication(HashMap p){
		
		HashMap params = null;
		if (p == null){
			params = super.getParameters(null);
		}
		else{
			params = p;
		}
		
		if (params != null){
			//set proxy host and port
			String host = (String)params.get(HTTPPROXYHOST);
			String port = (String)params.get(HTTPPROXYPORT);
			
			if (host != null && host.length() > 0 && port != null && port.length() > 0){
				this.proxyhost = host;
				
				this.proxyport = -1;
				
				try{
					this.proxyport = Integer.parseInt(port);	
				}
				catch(NumberFormatException e){
					log.debug("Cannot load proxy port", e);
				}
				
				log.info("HTTP proxy enabled: " + this.proxyhost + ":"+ this.proxyport);
				this.client.getHostConfiguration().setProxy(this.proxyhost, this.proxyport);
			}
			
			
			//set proxy credentials
			String proxyusername = (String)params.get(HTTPPROXYUSERNAME);
			String proxypassword = (String)params.get(HTTPPROXYPASSWORD);
			String proxyntlmdomain = (String)params.get(HTTPPROXYNTLMDOMAIN);
			String proxyntlmhost = (String)params.get(HTTPPROXYNTLMHOST);

			if (proxyusername != null && proxypassword != null){
				this.client.getParams().setAuthenticationPreemptive(true);

				Credentials defaultcreds = null;
				
				Credentials credentials = null;
				if (proxyntlmdomain != null){
					//set ntlm authentication
					if (proxyntlmhost == null){
						proxyntlmhost = getHostname();
					}
					log.info("Hostname for NTLM: " + proxyntlmhost);
									
					credentials = new NTCredentials(proxyusername, proxypassword, proxyntlmhost, proxyntlmdomain);
				}
				else{
					//set http basic authentication
					credentials = new UsernamePasswordCredentials(proxyusername, proxypassword);	
				}

				// Scoped to the current proxyhost, which may come from parameters or from
				// autoDetectProxy().
				this.client.getState().setProxyCredentials(new AuthScope(this.proxyhost, -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), credentials);
				
				log.info("HTTP proxy credentials set");
				
			}			
		}
	}
	
	
	/**
	 * Gets custom parameters.
	 *
	 * @return HashMap of custom parameters
	 */
	public HashMap getCustomParameters(){
		// Returns the live map filled by init(), so callers see and share later changes.
		return this.customparameters;
	}
	
	/**
	 * Gets custom file name map.
	 *
	 * @return CustomFileNameMap
	 */
	public CustomFileNameMap getCustomFilenameMap(){
		return this.filenamemap;
	}
	
	
	/**
	 * Null until init() has run.
	 */
	public HttpClient getClient(){
		return this.client;
	}
	
	/**
	 * Subclasses supply the transfer itself, using the client that init() prepared.
	 */
	@Override
	public abstract void begin();
	
	@Override
	public abstract void cancel();
	
	@Override
	public abstract Object execute() throws ClientException;
	
}
