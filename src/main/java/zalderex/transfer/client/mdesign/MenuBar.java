/*
 * Builds a File menu with Select and Cancel items that share ProgressPanel's action commands, and
 * turns them on and off from transfer and filter events. Select opens the FileBrowser, and Cancel
 * asks the controller to cancel. While a transfer runs, Select is off and Cancel is on. A running
 * filter turns off only Select. Cancel does nothing until setController has been called.
 */
package zalderex.transfer.client.mdesign;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

/**
 * Menu bar of the client: select files and cancel, enabled as the progress panel's buttons are.
 * Colours come from menu.color.foreground and menu.color.background.
 */
public class MenuBar extends JMenuBar implements TransferListener, FilterListener, ActionListener {

	private Conf conf = null;
	private TransferController controller = null;
	private FileBrowser fbrowser = null;
	private JMenuItem selectItem = null;
	private JMenuItem cancelItem = null;

	public MenuBar(Conf cnf) {
		super();
		conf = cnf;
		fbrowser = new FileBrowser(conf);
		// The browser gets this bar as its parent now, and the same controller later in
		// setController, so both act on one transfer.
		fbrowser.setParent(this);
		JMenu menu = new JMenu(conf.getResource("menu.file"));
		selectItem = new JMenuItem(conf.getResource("progress.button.select"));
		selectItem.setActionCommand(ProgressPanel.SELECT_AC);
		selectItem.addActionListener(this);
		cancelItem = new JMenuItem(conf.getResource("progress.button.cancel"));
		cancelItem.setActionCommand(ProgressPanel.CANCEL_AC);
		cancelItem.addActionListener(this);
		// Starts disabled because transferStarted is what first turns it on.
		cancelItem.setEnabled(false);
		menu.add(selectItem);
		menu.add(cancelItem);
		add(menu);
		String fg = conf.getProperty("menu.color.foreground");
		String bg = conf.getProperty("menu.color.background");
		// The JMenu can go in this array because JMenu extends JMenuItem, so one loop colours the
		// menu title and both items.
		JMenuItem[] items = { menu, selectItem, cancelItem };
		for (int i = 0; i < items.length; i++) {
			if (fg != null) items[i].setForeground(conf.getColor(fg));
			if (bg != null) items[i].setBackground(conf.getColor(bg));
		}
		// The bar itself takes only the background colour, never the foreground.
		if (bg != null) setBackground(conf.getColor(bg));
	}

	public void setController(TransferController controller) {
		this.controller = controller;
		fbrowser.setController(controller);
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals(ProgressPanel.CANCEL_AC)) {
			// With no controller yet, Cancel does nothing.
			if (controller != null) controller.cancel();
		} else if (ae.getActionCommand().equals(ProgressPanel.SELECT_AC)) {
			fbrowser.browse(true);
		}
	}

	/**
	 * Keeps the two items opposite, so exactly one of them is enabled.
	 */
	private void setBusy(boolean busy) {
		selectItem.setEnabled(!busy);
		cancelItem.setEnabled(busy);
	}

	public void transferTriggered(List files, int type) {
	}

	public void transferStarted(Object source, long contentlength) {
		setBusy(true);
	}

	public void dataRead(long read) {
	}

	/**
	 * Leaves the items as they are, so they stay busy until a cancelled, failed or done event
	 * arrives.
	 */
	public void transferCompleted(Object source, byte[] response) {
	}

	public void transferCancelled() {
		setBusy(false);
	}

	public void transferFailed(ClientException e) {
		setBusy(false);
	}

	public void transferDone(List files) {
		setBusy(false);
	}

	public void filterStarting(Object source, String custom, Object id) {
		// Only Select is touched. Cancel keeps whatever state the transfer events last gave it.
		selectItem.setEnabled(false);
	}

	public void filterStarted(Object source, String custom, Object id) {
		selectItem.setEnabled(false);
	}

	public void dataFiltered(long read) {
	}

	public void filterCompleted(Object target, String custom) {
		// Re-enables Select without looking at whether a transfer is running.
		selectItem.setEnabled(true);
	}

	public void filterFailed(ClientException e) {
		selectItem.setEnabled(true);
	}
}
