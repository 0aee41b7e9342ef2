import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Runs as its own thread to open pendingFile, and listens to the player so that end of media
 * advances to the next track.
 */
public final class PlaybackController implements Runnable, PlayerListener {

	// reference to the root app controller
	public AppController app;

	// stream the player is created from when files are opened through a FileConnection
	private InputStream inputStream;

	// connection to the opened file, used only when the player is created from a stream
	private FileConnection fileConnection;

	// --- Threading ---
	private String pendingFile = "";
	/**
	 * Set by playTrack before the thread starts; openFile reads it to decide between play() and
	 * pause() once the file is prefetched.
	 */
	private boolean pendingAutoPlay = false;
	public boolean loading = false;
	public boolean restoreDisplay = false;

	// --- Shuffle ---
	public boolean shuffle = false;
	public int shuffleIndex = 0;
	public int[] shuffleOrder = null;

	// --- Repeat ---
	public boolean repeat = true;

	// --- Resume ---
	public long startPosition = 1;
	public boolean wasPlaying = false;

	// --- Volume ---
	public byte volumeLevel = 5;
	/**
	 * Indexed by volumeLevel, which volumeUp and volumeDown keep within 0..5, so the levels map to
	 * 2..100 on the VolumeControl scale.
	 */
	private byte[] volumeSteps = { 2, 20, 40, 60, 80, 100 };

	// --- Seek acceleration ---
	public final int[] seekSteps = { 1000000, 3000000, 5000000, 10000000, 20000000 };
	/**
	 * Per seekLevel, the largest step stepSeek may grow to, in microseconds. Only levels 0 and 1
	 * grow, so for the other levels the limit equals the step.
	 */
	public final int[] seekLimits = { 20000000, 60000000, 5000000, 10000000, 20000000 };
	public byte seekLevel = 0;
	private boolean seeking = false;
	private boolean seekForward = false;
	private boolean seekWasPlaying = false;
	private long seekPosition = 1;
	private int seekLimit = seekLimits[0];
	private long seekStep = seekSteps[0];

	// --- JSR-135 player and controls ---
	public Player player;
	public VolumeControl volumeControl;
	public VideoControl videoControl;
	public FramePositioningControl framePositioning;

	// --- Playback state ---
	public long duration = 0;
	public long currentPosition = 0;

	// --- Current track info ---
	public String currentFile = "";
	public String currentDisplayName = "";
	public String title = "";
	public String artist = "";
	public String album = "";

	public PlaybackController(AppController app) {
		this.app = app;
	}

	// opens the pending file on a background thread
	public final void run() {
		loading = true;
		String error = openFile(pendingFile);
		loading = false;

		// The menu was shown while the file was opening, so the player screen is put back before
		// any error alert is raised.
		if (restoreDisplay) {
			app.display.setCurrent(app.playerScreen);

			try {
				Thread.sleep(300L);
			} catch (Exception ex) {
			}
		}

		if (error != null) {
			app.showAlert("Open...", error, null, null);
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// end of track: move on to the next one
		if (event == PlayerListener.END_OF_MEDIA) {
			// Passing true counts the end of the track as playback, so the next track auto-starts
			// even though the player has already stopped.
			next(true);
		}
	}

	// applies the current volume step to the volume control, if any
	private void applyVolume() {
		byte vol = volumeSteps[volumeLevel];

		if (volumeControl != null) {
			volumeControl.setLevel(vol);
		}
	}

	// reads title, artist, album and duration of the opened file
	private void readMetadata() {
		if (player == null)
			return;

		// The same flag picks how the file is opened in openFile, so tags come from the player
		// only when no inputStream exists.
		if (app.openAsK750 == false) {
			// read metadata through the player
			MetadataReader reader = new MetadataReader();
			reader.read(player);
			this.title = reader.title;
			this.artist = reader.artist;
			this.album = reader.album;
		} else {
			// read tags from the file stream
			ListEntry information = new ListEntry();
			// The player has read inputStream already, so the tag is read from the file opened once
			// more.
			try {
				FileConnection tagFile = (FileConnection) Connector.open(fileConnection.getURL(), Connector.READ);
				InputStream tagStream = tagFile.openInputStream();
				MediaTypeReader.readId3Tag(tagStream, information);
				tagStream.close();
				tagFile.close();
			} catch (Exception ex) {
			}

			if (information.found == true) {
				this.title = information.title.trim();
				this.artist = information.artist.trim();
				this.album = information.album.trim();
			} else {
				this.title = "";        // title
				this.artist = "";       // artist
				this.album = "";        // album
			}
		}

		// read duration
		duration = player.getDuration();
		// Position 1 rather than 0 matches the 1 used by stopAndRewind and as the lower seek
		// bound.
		currentPosition = 1;

		player.getContentType();
	}

	// ================================ JSR-135 helpers ================================

	// Check if a player is in Prefetched state
	private boolean isPrefetched() {
		if (player != null)
			return player.getState() == Player.PREFETCHED;
		else
			return false;
	}

	// Check if a player is in Started state
	public final boolean isStarted() {
		if (player != null)
			return player.getState() == Player.STARTED;
		else
			return false;
	}

	// ================================ JSR-135 core operations ================================

	private String openFile(String file) {
		String error = null;

		if (file == null) {
			return "Cannot create file!";
		} else if (file.length() < 1) {
			return "Cannot create file!";
		}

		// The previous player is released first and the track info is cleared; on failure the
		// fields stay empty.
		close();

		String url = "file://" + file;

		try {
			if (app.openAsK750 == false) {
				// player created directly from the url; close has released any previous stream
				// and connection
				player = Manager.createPlayer(url);
			} else {
				// player created from an InputStream of an opened FileConnection
				// The connection is kept in a field because the stream passed to the player must
				// remain open while the player uses it.
				fileConnection = (FileConnection) Connector.open(url, Connector.READ);
				if (fileConnection != null) {
					inputStream = fileConnection.openInputStream();
				}

				// resolve the mime type from the url
				MediaTypeReader mediaTypeReader = new MediaTypeReader();
				String type = mediaTypeReader.getMimeType(url);
				player = Manager.createPlayer(inputStream, type);
			}

			// player listener
			player.realize();
			player.addPlayerListener(this);

			fetchVolumeControl();
			applyVolume();
			initVideo();
			initFramePositioning();

			player.prefetch();
			readMetadata();
			this.currentFile = file;
			this.currentDisplayName = Utils.getBaseName(file);

			// restore a saved position if it lies inside the track
			// A saved position is restored only when 1 < startPosition < duration. For example
			// 5000000 in a 180000000 track is applied, while 0 or a value past the end is ignored.
			if (startPosition > 1 & startPosition < duration) {
				player.setMediaTime(startPosition);
			}
			// The saved position is consumed once, so later opens start from the beginning.
			startPosition = 0;

			// if play is requested, start playing; if not, stand by
			if (pendingAutoPlay & isStarted() == false) {
				play();
			} else if (pendingAutoPlay == false & isStarted() == true) {
				pause();
			}
		} catch (Exception ex) {
			error = "Cannot create file!\n" + file + '\n' + ex.getMessage() + '!';
			close();

			startPosition = 0;
		}

		return error;
	}

	// stops and releases the player and its file, and resets the track info
	public final void close() {
		if (player != null) {
			try {
				// The player is stepped down from STARTED, then deallocated from PREFETCHED, and
				// close is reached only in REALIZED or UNREALIZED.
				if (isStarted()) {
					player.stop();
				}
				framePositioning = null;
				videoControl = null;
				volumeControl = null;
				if (isPrefetched()) {
					player.deallocate();
				}
				if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
					player.close();
				}
				player = null;

				// reset track info
				currentFile = "";
				currentDisplayName = "";
				title = "";
				artist = "";
				album = "";
				currentPosition = 0;
				duration = 0;
			} catch (Exception ex) {
			}
		}
		// also when a stream-mode open failed before a player was made
		try { if (inputStream != null) inputStream.close(); } catch (Exception ex) {}
		try { if (fileConnection != null) fileConnection.close(); } catch (Exception ex) {}
		inputStream = null;
		fileConnection = null;
	}

	private void fetchVolumeControl() {
		volumeControl = null;
		try {
			if (player != null) {
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
			}
		} catch (Exception ex) {
			// no volume control
		}
	}

	private void initVideo() {
		videoControl = null;
		try {
			if (player != null) {
				videoControl = (VideoControl) player.getControl("VideoControl");
			}
		} catch (Exception ex) {
		}

		if (videoControl != null) {
			try {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, app.playerScreen);
				try {
					videoControl.setDisplayFullScreen(true);
					videoControl.setDisplayLocation(0, 0);
				} catch (Exception ex) {
				}
				videoControl.setVisible(true);
			} catch (Exception ex) {
				app.showAlert("Video...", "Init display mode error!", null, null);
			}
		}
	}

	// frame positioning control, used for seeking when available
	private void initFramePositioning() {
		framePositioning = null;
		try {
			if (player != null) {
				framePositioning = (FramePositioningControl) player.getControl("FramePositioningControl");
			}
		} catch (Exception ex) {
		}
	}

	// ================================ Playback operations ================================

	public final void playTrack(int index, boolean autoPlay) {
		if (index < 0) {
			return;
		}

		restoreDisplay = false;
		// Out-of-range indices do nothing. Opening runs on a new thread, so this returns before
		// the file is loaded.
		if (index < app.browser.count) {
			loading = true;
			this.pendingFile = app.browser.getNameAt(index);

			// leave the player screen while the file is being opened
			if (app.browser.isExcludedAt(index) && app.playerScreen.isShown()) {
				app.showMenu();
				restoreDisplay = true;
			}

			this.pendingAutoPlay = autoPlay;
			app.browser.setCursor(index);
			// The chosen track is swapped into the current shuffle slot, so next and previous
			// continue from it.
			moveShuffleToFront(index);

			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public final void play() {
		if (isPrefetched() == true) {
			try {
				// too close to the end: step back a little before starting (a length not known
				// has no end to step back from)
				if (player.getDuration() != Player.TIME_UNKNOWN
						&& player.getDuration() - player.getMediaTime() < 100000) {
					try {
						player.setMediaTime(player.getDuration() - 100000);
					} catch (Exception ex) {
					}
				}
				player.start();
			} catch (Exception ex) {
				app.showAlert("Playback", "Playback failed: " + ex.getMessage(), null, null);
			}
		} else if (app.browser.count > 0 && (app.browser.selectedIndex >= 0 & app.browser.selectedIndex < app.browser.count)) {
			playTrack(app.browser.selectedIndex, true);
		}
	}

	// Pause means calling player.stop().
	public final void pause() {
		if (isStarted() == true) {
			try {
				player.stop();
			}
			catch (Exception ex) {
			}
		}
	}

	public final void stopAndRewind() {
		if (isPrefetched() | isStarted()) {
			try {
				player.setMediaTime(1); // set back to beginning
				player.stop();          // then stop
			} catch (Exception ex) {
			}
		}
	}

	public final void next(boolean endOfMedia) {
		int index = app.browser.selectedIndex;

		if (shuffle == false) {
			index++;
			// Past the end, the index wraps to 0 when repeat is on or on a manual skip; at end of
			// media without repeat, playback stops.
			if (index < app.browser.count) {
				// nothing
			} else if (repeat) {
				index = 0;
			} else if (endOfMedia == false) {
				index = 0;
			}

			if ((index < app.browser.count) == false) {
				return;
			}

			// After end of media isStarted() is false, so endOfMedia keeps playback going.
			wasPlaying = isStarted() | endOfMedia;
			playTrack(index, wasPlaying);
			return;
		}

		if (shuffle == false) {
			return;
		}

		int next = shuffleIndex;
		next++;
		if (next < shuffleOrder.length) {
			// nothing
		} else if (repeat) {
			next = 0;
		} else if (endOfMedia == false) {
			next = 0;
		}

		if ((next < shuffleOrder.length & next >= 0) == false) {
			return;
		}

		shuffleIndex = next;
		index = shuffleOrder[shuffleIndex];
		wasPlaying = isStarted() | endOfMedia;
		playTrack(index, wasPlaying);
	}

	// moves to the previous track, wrapping around to the last one
	public final void previous() {
		int index = app.browser.selectedIndex;

		if (shuffle == false) {
			index--;
			if (index < 0) {
				// On an empty list this gives -1, and playTrack ignores negative indices.
				index = app.browser.count - 1;
			}

			if ((index >= app.browser.count) == false) {
				wasPlaying = isStarted();
				playTrack(index, wasPlaying);
			}

			return;
		}

		if (shuffle == false) {
			return;
		}
		int previous = shuffleIndex;
		previous--;
		if (previous < 0) {
			previous = shuffleOrder.length - 1;
		}

		if ((previous < shuffleOrder.length & previous >= 0) == false) {
			return;
		}

		shuffleIndex = previous;
		index = shuffleOrder[shuffleIndex];
		wasPlaying = isStarted();
		playTrack(index, wasPlaying);
	}

	// ================================ Volume & Seek ================================

	public final void volumeUp() {
		if (volumeLevel < 5) {
			volumeLevel++;
			applyVolume();
		}
	}

	public final void volumeDown() {
		if (volumeLevel > 0) {
			volumeLevel--;
			applyVolume();
		}
	}

	public final void startSeek(boolean forward) {
		if (seeking) {
			return;
		}

		// A seek begins only when the player is started or prefetched; otherwise seeking stays
		// false and stepSeek and endSeek do nothing.
		seeking = false;
		seekForward = forward;
		seekWasPlaying = false;
		seekStep = seekSteps[seekLevel];
		seekLimit = seekLimits[seekLevel];

		if (player != null) {
			if (isStarted()) {
				seeking = true;
				seekWasPlaying = true;
				try {
					seekPosition = player.getMediaTime();
					player.stop();
				} catch (Exception ex) {
					seeking = false;
				}
			} else if (isPrefetched()) {
				seekPosition = player.getMediaTime();
				seeking = true;
				seekWasPlaying = false;
			}
		}
	}

	// moves the seek position by one step and accelerates the step up to its limit
	public final void stepSeek() {
		if (seeking) {
			if (seekForward) {
				seekPosition = seekPosition + seekStep;
			} else {
				seekPosition = seekPosition - seekStep;
			}

			// accelerate the step for the first two seek levels
			if (seekLevel == 0) {
				// For example, at level 0 the steps go 1000000, 1100000, 1200000, … up to
				// 20000000.
				seekStep = seekStep + 100000l;
			} else if (seekLevel == 1) {
				seekStep = seekStep + 300000l;
			}

			// clamp to the limit
			if (seekStep > seekLimit) {
				seekStep = seekLimit;
			}

			// bounds
			if (seekPosition < 1) {
				seekPosition = 1;
			}
			if (seekPosition > duration & duration != Player.TIME_UNKNOWN) {
				// Clamped to just before the end so that endSeek does not land on end of media.
				seekPosition = duration - 1;
			}
		}
	}

	public final void endSeek() {
		if (seeking) {
			try {
				// Frame seeking is used when the control exists; otherwise the time is set
				// directly.
				if (framePositioning == null) {
					player.setMediaTime(seekPosition);
				} else {
					int frame = framePositioning.mapTimeToFrame(seekPosition);
					framePositioning.seek(frame);
				}

				// restore the playing state from before the seek
				boolean started = isStarted();
				if (seekWasPlaying & started == false) {
					play();
				} else if (seekWasPlaying == false & started == true) {
					pause();
				}
			} catch (Exception ex) {
			}
		}

		// This reset runs even if no seek was active, so the next startSeek begins at the base
		// step.
		seekStep = seekSteps[seekLevel];
		seekPosition = 1;
		seeking = false;
		seekWasPlaying = false;
	}

	// ================================ Shuffle & Playlist ================================

	public final void setShuffle(boolean enabled) {
		shuffle = enabled;
		if (shuffle) {
			shufflePlaylist();
		} else {
			shuffleOrder = null;
			shuffleIndex = 0;
		}
	}

	public final void setPlaylist(String[] paths) {
		if (paths == null) {
			return;
		}
		if (paths.length < 1) {
			return;
		}

		app.browser.addNames(paths);

		if (shuffle) {
			// insert each new entry at a random place in the shuffle order
			Random random = new Random();
			for (int i = 0; i < paths.length; i++) {
				shuffleOrder = MusicLibrary.resizeInts(shuffleOrder, shuffleOrder.length + 1);
				// nextInt() % length can be negative, so the sign is flipped. The new index is
				// placed at a random slot, and the entry it displaces moves to the end.
				int newOrder = random.nextInt() % shuffleOrder.length;
				if (newOrder < 0) {
					newOrder *= -1;
				}
				if (shuffleOrder.length > 0) {
					shuffleOrder[shuffleOrder.length - 1] = shuffleOrder[newOrder];
				}
				shuffleOrder[newOrder] = shuffleOrder.length - 1;
			}
		}
	}

	public final void setPlaylistOrder(int[] order) {
		if (order == null || order.length < 1) {
			return;
		}
		// The browser order changes, so the open player is released, and a non-empty shuffle order
		// is rebuilt.
		close();

		app.browser.setSelectedIndices(order);

		shuffleIndex = 0;
		shuffleOrder = null;

		if (shuffle) {
			shufflePlaylist();
		}
	}

	private void updatePosition() {
		if (seeking) {
			currentPosition = seekPosition;
		} else if (isStarted() | isPrefetched()) {
			try {
				currentPosition = player.getMediaTime();
				// getMediaTime returns -1 (TIME_UNKNOWN) when the time is unknown, which is shown
				// as 0.
				if (currentPosition == Player.TIME_UNKNOWN) {
					currentPosition = 0;
				}
			} catch (Exception ex) {
			}
		} else {
			currentPosition = 0;
		}
	}

	public final String getPositionText() {
		updatePosition();
		return Utils.formatTime(currentPosition);
	}

	// builds a random play order with the current track first
	private void shufflePlaylist() {
		int node = app.browser.count;
		shuffleOrder = null;
		shuffleOrder = new int[node];

		if (node > 0) {
			Random random = new Random();
			for (int i = 0; i < node; i++) {
				shuffleOrder[i] = i;
			}

			for (int i = 0; i < node; i++) {
				// Each slot swaps with a random one; the sign is flipped because % of a negative
				// int is negative.
				int newOrder = random.nextInt() % node;
				if (newOrder < 0) {
					newOrder *= -1;
				}

				int tmp = shuffleOrder[i];
				shuffleOrder[i] = shuffleOrder[newOrder];
				shuffleOrder[newOrder] = tmp;
			}

			// put current index to first position
			for (int i = 0; i < node; i++) {
				// Putting the current track first lets shuffleIndex 0 refer to what is already
				// selected.
				if (shuffleOrder[i] == app.browser.selectedIndex) {
					int tmp = shuffleOrder[0];
					shuffleOrder[0] = app.browser.selectedIndex;
					shuffleOrder[i] = tmp;
					break;
				}
			}

			shuffleIndex = 0;
		}
	}

	// swaps the given track into the current shuffle position
	private void moveShuffleToFront(int index) {
		if (shuffle) {
			// Assumes shuffleOrder is non-null whenever shuffle is on, which setShuffle ensures.
			for (int i = 0; i < shuffleOrder.length; i++) {
				if (shuffleOrder[i] == index) {
					int tmp = shuffleOrder[shuffleIndex];
					shuffleOrder[shuffleIndex] = index;
					shuffleOrder[i] = tmp;
					break;
				}
			}
		}
	}
}
