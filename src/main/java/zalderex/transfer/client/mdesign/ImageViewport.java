/*
 * Paints the icon unscaled at the top-left corner, after the normal viewport painting. A null
 * image leaves plain viewport painting.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JViewport;

/**
 * Viewport painting an image (taskoutput.image.background) behind its transparent view.
 */
public class ImageViewport extends JViewport {

	private ImageIcon image = null;

	public ImageViewport(ImageIcon image) {
		super();
		this.image = image;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) image.paintIcon(this, g, 0, 0);
	}
}
