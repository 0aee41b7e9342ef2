/*
 * Full-screen loading splash with a centred logo, an animated spinner, a bar sprite and a status
 * message near the bottom. start runs a thread that repaints every 400 ms while running is true,
 * and each paint advances the spinner by one frame. setMessage recentres new text, and any failure
 * during construction is swallowed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingCanvas extends Canvas implements Runnable {

	private Sprite spinner;
	private Sprite loader_bar;
	private Sprite logo;
	private Font font;
	private String message;
	private boolean running;
	private Thread animator;
	private LayerManager layers;
	private int left, top;

	public LoadingCanvas(String msg) {
		this.running = true;
		this.animator = null;
		this.message = "";
		this.setFullScreenMode(true);
		PlaybackEngine engine = new PlaybackEngine(this.getHeight(),
				this.getWidth());
		try {
			Image logo_image = PlaybackEngine.logoImage();
			Image spinner_img = Image.createImage("/images/lib/lib_load.png");
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			// The message is centred horizontally; with a width of 240 and text 80 wide, left is
			// 80. Its top sits 15 pixels plus one font height above the bottom edge.
			left = (this.getWidth() - font.stringWidth(msg)) / 2;
			top = this.getHeight() - font.getHeight() - 15;
			this.message = msg;
			this.logo = new Sprite(logo_image);
			this.loader_bar = new Sprite(engine.barImage());
			// The spinner image holds four frames side by side, so each frame is a quarter of the
			// image width.
			this.spinner = new Sprite(spinner_img, spinner_img.getWidth() >> 2,
					spinner_img.getHeight());
			int x = (this.getWidth() - logo_image.getWidth()) / 2;
			int y = (this.getHeight() - logo_image.getHeight()) / 2;
			// y is made odd before the +1 offset; y 10 becomes 11 and the logo lands at 12, while
			// y 11 stays and also lands at 12.
			if (y % 2 != 1) {
				y++;
			}
			this.logo.setPosition(x, y + 1);
			int a = (this.getWidth() - (spinner_img.getWidth() >> 2)) / 2;
			// The spinner sits one pixel above the message text.
			int b = top - (spinner_img.getHeight()) - 1;
			this.spinner.setPosition(a, b);
			this.layers = new LayerManager();
			// The logo is appended first, which makes it the topmost layer over the spinner and
			// the bar.
			this.layers.append(this.logo);
			this.layers.append(this.spinner);
			this.layers.append(this.loader_bar);
		} catch (Exception _ignore) {
		}
	}

	public final void start() {
		if (animator == null) {
			running = true;
			animator = new Thread(this);
			animator.start();
		}
	}

	/**
	 * The loop exits after its current sleep; clearing animator lets a later start create a new
	 * thread.
	 */
	public final void stop() {
		this.running = false;
		if (animator != null) {
			animator = null;            
		}
	}

    public final void run() {
        while (running) {
            repaint();
			try {
				Thread.sleep(400);
			} catch (Exception _ignore) {
			}
        }
    }

	public final void setMessage(String msg) {
		this.message = msg;
		left = (this.getWidth() - font.stringWidth(this.message)) / 2;
		top = this.getHeight() - font.getHeight() - 15;
	}

   public final void paint(Graphics g) {
		// Nothing is drawn while the canvas is hidden, so the spinner does not advance off-screen.
		if (this.isShown() == false){
			return;        }
		this.spinner.nextFrame(); 
		this.layers.paint(g, 0, 0);
		g.setFont(this.font);
		g.setColor(70, 94, 116);
		g.drawString(this.message, this.left, this.top, Graphics.LEFT
				| Graphics.TOP);
	}
}
