import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AppController {
	
	private KDPlayer midlet;
	public MusicList _my_collection;
	public PlaylistData plsembed;
	public PlaybackController soundcontroller;
	public TrackSelection _lib;
	public NowPlayingList plsviewer;
	public PlayerCanvas player_main_screen;
	public Ticker showmsg;
	public MenuScreen MainMenuViewer;
	private Config config;
	public LoadingCanvas load_screen;
	public Display display;
	public boolean RAND;
	public boolean ENDLESS;
	public boolean VISUALIZER;
	public boolean LCD_ON;

	public AppController(KDPlayer _midlet) {
		// With a null midlet, display stays null and later screen calls cannot show anything.
		if (_midlet == null) {
			return;
		}
		this.midlet = _midlet;
		display = Display.getDisplay(midlet);
	}
			
	public final void initScreens() {
		config = new Config();
		config.open();
		_my_collection = new MusicList(this);
		soundcontroller = new PlaybackController(this);
		showmsg = new Ticker(this);    
		MainMenuViewer = new MenuScreen(this);
		plsembed = new PlaylistData(_my_collection);
		_lib = new TrackSelection(this);
		plsviewer = new NowPlayingList(this);      
	}

	public final void startup() {
		// The null check on load_screen makes startup run only once.
		if (load_screen == null) {
			load_screen = new LoadingCanvas("Find files...");
	        load_screen.start();
	        display.setCurrent(load_screen);			
			config.readFlags();
			RAND = config.shuffle;
			ENDLESS = config.repeat;
			VISUALIZER = config.visualizer;
			LCD_ON = config.keepScreenOn;
			soundcontroller.seekLevel = config.volume;
			_my_collection.load();  
			setLoadingText("Read playlists...");
			plsembed.addPlaylist("");
			config.loadPlaylists(plsembed);
			if (plsembed.names != null){
				if (plsembed.names.length > 0) {
					plsembed.rebuildIndices();
				}
			}
			_lib.refresh();
			config.readPositions();
			soundcontroller.startPosition = config.startPosition;
			soundcontroller.volumeLevel = config.volume;
			soundcontroller.setShuffle(config.shuffle);
			soundcontroller.repeat = config.repeat;
			player_main_screen = new PlayerCanvas(this);
			System.gc();			
			try {
				// Only a saved track index inside the current library is replayed. Any failure to
				// start it is ignored so startup still finishes.
				if (config.lastTrack >= 0 & config.lastTrack < _lib.count) {
					soundcontroller.playTrack(config.lastTrack, ENDLESS); 					
				}
			} catch (Exception e) {
			}
			System.gc();

			// A stored value of 1 reopens the full-screen player. Any other value shows the
			// ticker. This matches the value saveState writes.
			final byte mc = config.getStartScreen();
			if (mc == 1) {
				showPlayerDelayed();
			} else {
				startTicker();
			}

			load_screen.stop();
			
		}
	}

	public final void saveState() {
		config.beginWrite();
		int full_scr = 0;
		// Records whether the player screen was visible, so the next startup reopens the same
		// screen.
		if (player_main_screen.isShown()) {
			full_scr = 1; 
		}
		config.writeScreen((byte) full_scr);
		config.writePlaylistNames(_my_collection.playlistNames);
		config.writeTrackNames(_my_collection.trackNames);
		config.writePlayback(soundcontroller.shuffle, soundcontroller.repeat,
				_lib.cursor, soundcontroller.currentPosition,
				soundcontroller.volumeLevel);
		config.writePlaylists(plsembed);
		// Flags are written last. They are read back by readFlags before anything else in startup.
		config.writeFlags(RAND, ENDLESS, VISUALIZER, LCD_ON,
				soundcontroller.seekLevel);
	}
	
	public final void shutdown() {
		config.close();
		config = null;
		player_main_screen.stop();
		soundcontroller.close2();
		_my_collection.unload();
		_my_collection = null;
		load_screen.stop();
		load_screen = null;
	}

	public final void showAlert(String message, String note, Image image, AlertType t) {
		Alert alert = new Alert(message, note, image, t);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	public final void showMenu() {
		display.setCurrent(this.MainMenuViewer.view);
	}

	public final void startTicker() {
		showmsg.offset = 0;
		showmsg.start();
	}

	/**
	 * Waits on a separate thread, checking every 100 ms until loading ends, so the calling thread
	 * is never blocked while a track loads.
	 */
	public final void showPlayerDelayed() {
		new Thread(new Runnable() {
			public final void run() {
				try {
					while (soundcontroller.loading == true) {
						Thread.sleep(100);
					}
					// The canvas is started only if it is not already running, so a second call
					// does not start it twice.
					if (player_main_screen.running == false) {
						player_main_screen.start2();
					}
					player_main_screen.setFullScreenMode(true);
					display.setCurrent(player_main_screen);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public final void refreshBrowser() {
		plsviewer.refreshList(_lib.cursor);
	}

	public final void closePlayer() {
		this.midlet.quit();
	}

	public final void setLoadingText(String msg) {
		load_screen.setMessage(msg);
	}

	/**
	 * Falls back to the stored names when the collection has not filled its list.
	 */
	public final String[] getPlaylistNames() {
		if (_my_collection.playlistNames == null) {
			return config.readPlaylistNames();
		}
		return _my_collection.playlistNames;
	}

	public final String[] getTrackNames() {
		if (_my_collection.trackNames == null) {
			return config.readTrackNames();
		}
		return _my_collection.trackNames;
	}
	
}
