package zalderex.transfer.client.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process-wide singleton. The shared client and its multithreaded connection manager are built up
 * front even if concurrency is never made positive.
 */
public class HttpClientFactory {
    private static final Log log = LogFactory.getLog(HttpClientFactory.class);

    private static HttpClientFactory instance = null;

    // get concurrency from config, if value is -1 or 0, create a new HttpClient for each upload
    // else set HttpClient concurent connections to value
    private int concurrency = -1;

    // keep HttpClient and Manager to authorize concurrency
    private HttpClient client = null;
    private MultiThreadedHttpConnectionManager manager = null;

    private HttpClientFactory() {
        super();
        manager = new MultiThreadedHttpConnectionManager();
        client = new HttpClient(manager);
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized HttpClientFactory getInstance() {
        if (instance == null) {
            instance = new HttpClientFactory();
        }
        return instance;
    }

    /**
     * Returns the shared client if concurrency is positive, else a new client.
     */
    public HttpClient getClient() {
        // When concurrency is 0 or less, each call returns a separate client with its own default
        // connection manager.
        if (concurrency > 0) {
            return client;
        } else {
            return new HttpClient();
        }
    }

    /**
     * Set concurrency<BR>
     * Concurrency used for http connections<BR>
     * Default is -1 (a new HttpClient for each call)
     */
    public void setConcurrency(final String value) {
        final int previous = concurrency;
        // Null or empty input keeps the current value. If parsing fails, concurrency is left
        // unchanged because the exception comes before the assignment.
        if (value != null && !value.equals("")) {
            try {
                concurrency = Integer.parseInt(value);
                log.info("Http simultaneous connections = " + concurrency);
                // The manager limit is only touched for a new positive value. Going back to 0 or
                // -1 just makes getClient() return separate clients again.
                if (concurrency > 0 && concurrency != previous) {
                    manager.setMaxConnectionsPerHost(concurrency);
                }
            } catch (NumberFormatException e) {
                log.info("Cannot parse concurrency"+e.getMessage());
            }
        }
    }
}
