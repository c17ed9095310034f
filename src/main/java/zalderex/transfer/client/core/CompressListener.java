package zalderex.transfer.client.core;

/**
 * Receives the events of the compression done before a transfer.
 */
public interface CompressListener {
	public void compressStarted(Object source, long size);
	public void dataCompressed(long read);
	public void compressCompleted(Object target, long size);
	public void compressFailed(ClientException e);
	public void compressCancelled();
}
