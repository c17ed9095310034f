// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc;

public class IdcClientManager {
    public IdcClientManager() {
    }

    /**
     * Makes a client for "idc://host:port". A bare "idc://" gives a client that can create
     * binders but cannot send requests.
     */
    public IdcClient createClient(String url) throws IdcClientException {
        String prefix = "idc://";
        if (url == null || !url.startsWith(prefix)) {
            throw new IdcClientException("Unsupported connection '" + url + "', expected idc://host:port");
        }
        String rest = url.substring(prefix.length());
        if (rest.length() == 0) {
            return new IdcClient(null, -1);
        }
        int colon = rest.lastIndexOf(':');
        if (colon <= 0) {
            throw new IdcClientException("Connection '" + url + "' has no port");
        }
        try {
            return new IdcClient(rest.substring(0, colon), Integer.parseInt(rest.substring(colon + 1)));
        } catch (NumberFormatException e) {
            throw new IdcClientException("Connection '" + url + "' has no port number");
        }
    }
}
