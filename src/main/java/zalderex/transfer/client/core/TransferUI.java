package zalderex.transfer.client.core;

import java.awt.Container;

import zalderex.transfer.client.util.Conf;

/**
 * A user interface given to the client by the deployer (transferui, uihelper).
 */
public interface TransferUI {
	/**
	 * Returns true when the interface replaces the default panels.
	 */
	public boolean init(Container parent, Conf conf, TransferController transferc);
	public void start();
	public void stop();
}
