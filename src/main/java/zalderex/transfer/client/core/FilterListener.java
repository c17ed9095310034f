package zalderex.transfer.client.core;

/**
 * Receives the events of a filter run before a transfer.
 */
public interface FilterListener {
	public void filterStarting(Object source, String custom, Object id);
	public void filterStarted(Object source, String custom, Object id);
	public void dataFiltered(long read);
	public void filterCompleted(Object target, String custom);
	public void filterFailed(ClientException e);
}
