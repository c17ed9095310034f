package zalderex.transfer.client.core;

/**
 * Receives the events of a file sent in chunks.
 */
public interface SplitListener {
	public void splitTriggered(Object source, long size, long chunksize, long amount, String chunkbase);
	public void splitStarted(int chunkid, long chunksize);
	public void dataSplit(long read);
	public void splitCompleted(int chunkid);
	public void splitFailed(int chunkid, ClientException e);
}
