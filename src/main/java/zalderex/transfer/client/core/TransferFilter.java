package zalderex.transfer.client.core;

/**
 * A filter run on the sources before they are transferred.
 */
public interface TransferFilter {
	public void init(TransferController tc, String id) throws ClientException;
	public Object execute(Object input) throws ClientException;
	public void clean();
}
