import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip that shows how far the track has played.
 */
public final class Visualizer {

	public int height = 6;
	public Image image;
	private int width;

	public Visualizer(int width) {
		this.width = width;
		image = Image.createImage(width, height);
		// This draws the empty frame at once, so the image is complete before the first real
		// update.
		update(0, 0);
	}

	public final void update(long position, long duration) {
		Graphics g = image.getGraphics();
		g.setColor(232, 238, 242);
		g.fillRect(0, 0, width, height);
		g.setColor(70, 94, 116);
		g.drawRect(0, 0, width - 1, height - 1);
		if (duration > 0 && position > 0) {
			// The bar stays inside the frame even when the position runs past the duration.
			long filled = (width - 2) * Math.min(position, duration) / duration;
			g.fillRect(1, 1, (int) filled, height - 2);
		}
	}
}
