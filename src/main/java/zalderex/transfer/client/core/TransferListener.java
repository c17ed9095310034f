package zalderex.transfer.client.core;

import java.util.List;

/**
 * Receives the events of a transfer: triggered, started, data read, completed, cancelled,
 * failed, and done once all files are through.
 */
public interface TransferListener {
	public void transferTriggered(List files, int type);
	public void transferStarted(Object source, long contentlength);
	public void dataRead(long read);
	public void transferCompleted(Object source, byte[] response);
	public void transferCancelled();
	public void transferFailed(ClientException e);
	public void transferDone(List files);
}
