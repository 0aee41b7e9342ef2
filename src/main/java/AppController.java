/*
 * Central controller that holds shared references to the display, screens and subsystems, so that
 * each part reaches the others through one object. initScreens must run before startup, because
 * startup reads from config, library, playback and browser. startup restores saved flags, library,
 * playlists and playback settings, optionally resumes the last track, and then picks the first
 * screen. saveState writes the same settings back through config, and shutdown releases the
 * resources.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AppController {
	
	private KDPlayer midlet;
	public MusicList library;
	public PlaylistData playlistReader;
	public PlaybackController playback;
	public TrackSelection browser;
	public NowPlayingList nowPlayingList;
	public PlayerCanvas playerScreen;
	public Ticker ticker;
	public MenuScreen menuScreen;
	private Config config;
	public LoadingCanvas load_screen;
	public Display display;
	public boolean readTags;
	public boolean autostart;
	public boolean manageBacklight;
	public boolean openAsK750;

	/**
	 * A null midlet makes the constructor return early, so midlet and display stay null.
	 */
	public AppController(KDPlayer _midlet) {
		if (_midlet == null) {
			return;
		}
		this.midlet = _midlet;
		display = Display.getDisplay(midlet);
	}
			
	/**
	 * Config is opened first, and playlistReader is built after library because it is constructed
	 * from the library.
	 */
	public final void initScreens() {
		config = new Config();
		config.open();
		library = new MusicList(this);
		playback = new PlaybackController(this);
		ticker = new Ticker(this);    
		menuScreen = new MenuScreen(this);
		playlistReader = new PlaylistData(library);
		browser = new TrackSelection(this);
		nowPlayingList = new NowPlayingList(this);      
	}

	/**
	 * The null check on load_screen makes the body run once per instance; shutdown sets it back to
	 * null.
	 */
	public final void startup() {
		if (load_screen == null) {
			load_screen = new LoadingCanvas("Find files...");
	        load_screen.start();
	        display.setCurrent(load_screen);			
			config.readFlags();
			readTags = config.readTags;
			autostart = config.autostart;
			manageBacklight = config.manageBacklight;
			openAsK750 = config.openAsK750;
			playback.seekLevel = config.seekLevel;
			library.load();  
			setLoadingText("Read playlists...");
			playlistReader.addPlaylist("");
			config.loadPlaylists(playlistReader);
			// Indices are rebuilt only when the names array exists and has at least one entry.
			if (playlistReader.names != null){
				if (playlistReader.names.length > 0) {
					playlistReader.rebuildIndices();
				}
			}
			browser.refresh();
			config.readPositions();
			playback.startPosition = config.startPosition;
			playback.volumeLevel = config.volume;
			playback.setShuffle(config.shuffle);
			playback.repeat = config.repeat;
			playerScreen = new PlayerCanvas(this);
			System.gc();			
			try {
				// The last track must lie in 0..browser.count-1; with a count of 10, a lastTrack
				// of 10 or -1 is skipped. Any exception from playTrack is dropped so that startup
				// still finishes.
				if (config.lastTrack >= 0 & config.lastTrack < browser.count) {
					playback.playTrack(config.lastTrack, autostart); 					
				}
			} catch (Exception e) {
			}
			System.gc();

			// A start screen of 1 opens the player canvas once loading ends; any other value
			// starts the ticker instead.
			final byte startScreen = config.getStartScreen();
			if (startScreen == 1) {
				showPlayerDelayed();
			} else {
				startTicker();
			}

			load_screen.stop();
			
		}
	}

	public final void saveState() {
		config.beginWrite();
		// Stored as 1 when the player canvas is visible at save time and 0 otherwise.
		int full_scr = 0;
		if (playerScreen.isShown()) {
			full_scr = 1; 
		}
		config.writeScreen((byte) full_scr);
		config.writeFolders(library.items);
		config.writeFileTypes(library.fileTypes);
		config.writePlayback(playback.shuffle, playback.repeat,
				browser.selectedIndex, playback.currentPosition,
				playback.volumeLevel);
		config.writePlaylists(playlistReader);
		config.writeFlags(readTags, autostart, manageBacklight, openAsK750,
				playback.seekLevel);
	}
	
	/**
	 * This relies on startup having run, because playerScreen and load_screen are used without
	 * null checks.
	 */
	public final void shutdown() {
		config.close();
		config = null;
		playerScreen.stop();
		playback.close();
		library.unload();
		library = null;
		load_screen.stop();
		load_screen = null;
	}

	public final void showAlert(String message, String note, Image image, AlertType t) {
		Alert alert = new Alert(message, note, image, t);
		// With a FOREVER timeout the alert stays up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	public final void showMenu() {
		display.setCurrent(this.menuScreen.view);
	}

	public final void startTicker() {
		ticker.offset = 0;
		ticker.start();
	}

	public final void showPlayerDelayed() {
		// A background thread polls playback.loading every 100 ms, then starts the canvas if it is
		// not running and shows it full screen; exceptions are discarded.
		new Thread(new Runnable() {
			public final void run() {
				try {
					while (playback.loading == true) {
						Thread.sleep(100);
					}
					if (playerScreen.running == false) {
						playerScreen.start();
					}
					playerScreen.setFullScreenMode(true);
					display.setCurrent(playerScreen);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public final void refreshBrowser() {
		nowPlayingList.refreshList(browser.selectedIndex);
	}

	public final void closePlayer() {
		this.midlet.quit();
	}

	public final void setLoadingText(String msg) {
		load_screen.setMessage(msg);
	}

	/**
	 * Falls back to the stored folders while the library has no items; getFileTypes does the same
	 * for file types.
	 */
	public final String[] getFolders() {
		if (library.items == null) {
			return config.readFolders();
		}
		return library.items;
	}

	public final String[] getFileTypes() {
		if (library.fileTypes == null) {
			return config.readFileTypes();
		}
		return library.fileTypes;
	}
	
}
