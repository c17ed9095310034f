package zalderex.transfer.client.core;

/**
 * Receives the events of a checksum computation.
 */
public interface ChecksumListener {
	public void checksumStarted(String type);
	public void checksumCompleted(String checksum);
}
