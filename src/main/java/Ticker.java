import javax.microedition.lcdui.List;

/**
 * Shows the main menu and, while it is shown, scrolls the playing track's name through its title.
 */
public final class Ticker implements Runnable {

	// how far the name has scrolled
	public int offset = 0;
	private AppController app;
	private Thread thread;
	private String title;

	public Ticker(AppController a) {
		app = a;
	}

	public final synchronized void start() {
		List view = app.menuScreen.view;
		// Only the first title is kept, so a restart never takes an already scrolled title as the
		// original.
		if (title == null) {
			title = view.getTitle();
		}
		app.display.setCurrent(view);
		// There is at most one thread. run clears this field when the menu is hidden, so the next
		// start makes a new thread.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void run() {
		List view = app.menuScreen.view;
		try {
			// setCurrent takes effect a moment later, so the first look waits.
			Thread.sleep(500);
			while (view.isShown()) {
				String name = app.playback.currentDisplayName;
				// An empty name shows the menu's own title. A null name ends the loop through the
				// catch.
				if (name.length() < 1) {
					view.setTitle(title);
				} else {
					String text = name + "  ***  ";
					if (offset >= text.length()) {
						offset = 0;
					}
					// This rotates the text left. For example, "Ab  ***  " (9 chars) at offset 2
					// shows "  ***  Ab".
					view.setTitle(text.substring(offset) + text.substring(0, offset));
					offset++;
				}
				Thread.sleep(400);
			}
		} catch (Exception ex) {
		}
		// This restores the menu's title once the menu is hidden or the loop stops on an
		// exception.
		view.setTitle(title);
		synchronized (this) {
			thread = null;
		}
	}
}
