package zalderex.transfer.client.mdesign;

import javax.swing.JComponent;

/**
 * A preview of the file selected in the file chooser, shown by FileAccessory.
 */
public abstract class FilePreview extends JComponent {

	/**
	 * Enables or disables the preview.
	 */
	public abstract void setPreviewState(boolean enable);

	public abstract boolean getPreviewState();
}
