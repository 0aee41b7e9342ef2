import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's skin for a screen size: margins, frame sizes and images, as PlayerCanvas and
 * LoadingCanvas lay them out. The sprite images hold their frames side by side.
 */
public final class PlaybackEngine {

	public int screenHeight, screenWidth;
	public int leftMargin = 4, rightMargin = 4, topMargin = 4, bottomHeight = 22;
	// timeline: one frame; play panel: one frame per volume level 0-5
	public int timelineWidth = 168, timelineHeight = 8;
	public int playWidth = 64, playHeight = 32;
	// control buttons: 0 idle, 1 play, 2 back, 3 next pressed
	public int controlWidth = 48, controlHeight = 16;
	// shuffle and repeat: 0 off, 1 pressed, 2 on, 3 pressed
	public int shuffleWidth = 16, shuffleHeight = 16;
	public int repeatWidth = 16, repeatHeight = 16;

	/**
	 * Height comes before width.
	 */
	public PlaybackEngine(int height, int width) {
		screenHeight = height;
		screenWidth = width;
	}

	// Centres the timeline between the margins.
	public final void init() {
		// With a 176-wide screen and a 168-wide timeline, both margins are 4. With 177 wide, left
		// is 4 and right is 5, so the odd pixel goes right. A screen narrower than the timeline
		// gives negative margins.
		leftMargin = (screenWidth - timelineWidth) / 2;
		rightMargin = screenWidth - leftMargin - timelineWidth;
	}

	public final Image createBackground() {
		// The background is light with a dark strip bottomHeight tall along the bottom edge.
		Image background = Image.createImage(screenWidth, screenHeight);
		Graphics g = background.getGraphics();
		g.setColor(232, 238, 242);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(40, 56, 70);
		g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
		return background;
	}

	/**
	 * Each load call reads the image again; callers keep what they need.
	 */
	public static Image logoImage() {
		return Utils.loadImage("/images/player/pl_logo.png");
	}

	public final Image barImage() {
		return Utils.loadImage("/images/player/pl_bar.png");
	}

	public static Image loadTimelineImage() {
		return Utils.loadImage("/images/player/pl_timeline.png");
	}

	public static Image loadPlayImage() {
		return Utils.loadImage("/images/player/pl_play.png");
	}

	public static Image loadControlImage() {
		return Utils.loadImage("/images/player/pl_control.png");
	}

	public static Image loadShuffleImage() {
		return Utils.loadImage("/images/player/pl_shuffle.png");
	}

	public static Image loadRepeatImage() {
		return Utils.loadImage("/images/player/pl_repeat.png");
	}
}
