package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import zalderex.transfer.client.util.Conf;

/**
 * Panel commonly used as accessory. This panel contains a
 * JCheckBox allowing to disable and enable preview, and current preview.
 * This panel is used to display a choosable preview, by default, preview is
 * used to display preview of image files
 *
 * @see javax.swing.JFileChooser#setAccessory(java.awt.Component)
 */
public class FileAccessory extends JPanel implements ItemListener {

  /** Preview used if any. */
  private FilePreview preview = null;

  /** Box used to disable/enable preview. */
  private JCheckBox disableBox = null;

  /**
   * Constructor
   *
   * @param conf Configuration file used to read values and translations
   * @see zalderex.transfer.client.util.Conf
   */
  public FileAccessory(final Conf conf) {
    super();
    setLayout(new BorderLayout());

    // The preview sits in the center of a titled border. The check box goes below it and exists
    // only when its label resource is present.
    String title = conf.getResource("filechooser.preview.image.title");
    setBorder(new TitledBorder(title));
    String disable =
        conf.getResource("filechooser.preview.image.enabled");
    if (disable != null) {
      // The box starts selected, but this class never pushes that state to a preview. Only later
      // toggles reach the preview.
      disableBox = new JCheckBox(disable, true);
      disableBox.addItemListener(this);
      add(disableBox, BorderLayout.SOUTH);
    }
  }

  /**
   * Enables or disables the preview when the check box changes.
   */
  public void itemStateChanged(final ItemEvent e) {

    Object source = e.getItemSelectable();

    // Only events from this panel's own check box are handled.
    if (source == disableBox) {

      if (e.getStateChange() == ItemEvent.DESELECTED) {
        // With no preview set, toggles are ignored, and a preview set later does not receive the
        // box's current state.
        if (preview != null) {
          preview.setPreviewState(false);
        }
      } else if (e.getStateChange() == ItemEvent.SELECTED) {
        if (preview != null) {
          preview.setPreviewState(true);
        }
      }
    }
  }

  /**
   * @return Returns the preview used, null to use default preview
   */
  public FilePreview getFilePreview() {
    return preview;
  }

  /**
   * Set new preview. If param is null, the current preview is removed.
   *
   * @param filePreview the preview used.
   */
  public void setFilePreview(final FilePreview filePreview) {
    // A non-null preview is placed in the center. Null removes the current preview and leaves the
    // area empty.
    if (filePreview != null) {
      add(filePreview, BorderLayout.CENTER);
    } else if (preview != null) {
      remove(preview);
    }
    preview = filePreview;
  }
}
