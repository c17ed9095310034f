package zalderex.transfer.client.core;

/**
 * Receives the requests sent to and the responses received from the server.
 */
public interface ProtocolListener {
	public void requestSent(Object info);
	public void responseReceived(Object info);
}
