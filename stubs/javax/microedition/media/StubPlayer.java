// Stand-in for the phone's media engine (no sound, no picture): a JSR-135 Player that measures its
// media (duration, tags, video size) from its own bytes and with the sound, MIDI and MP4 libraries on
// the class path, then plays silently on the wall clock, with volume, metadata and video controls.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.util.*;
import java.util.concurrent.*;

import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.*;

final class StubPlayer implements Player {

	// one daemon thread delivers the events of all players, in order, holding no player's lock
	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "media events");
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final String[] TAG_KEYS = { "title", "author", "album", "date", "copyright" };
	private static final int[][] KBPS = { // MPEG-1 layer I, II, III; MPEG-2/2.5 layer I, layers II and III
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	// bytes of an AMR (narrow band) frame by the frame type in its first byte; 0: no such type
	private static final int[] AMR_FRAME = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 0, 0, 0, 0, 0, 0, 1 };
	private static final int[] AAC_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
			11025, 8000, 7350 };
	// GUIDs, as their bytes stand in the file, of the ASF header, its file and stream properties, a video stream
	private static final String ASF_HEADER = "3026B2758E66CF11A6D900AA0062CE6C", ASF_FILE = "A1DCAB8C47A9CF118EE400C00C205365",
			ASF_STREAM = "9107DCB7B7A9CF118EE600C00C205365", ASF_VIDEO = "C0EF19BC4D5BCF11A8FD00805F5C442B";

	private final String type;
	private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
	private final Map<String, String> tags = new LinkedHashMap<String, String>();
	private final List<Control> controls = new ArrayList<Control>();
	private long duration = TIME_UNKNOWN;
	private int width, height, state = UNREALIZED, loopCount = 1, loopsLeft = 1;
	private long mediaTime, startedNanos; // while STARTED, mediaTime is the media time at startedNanos
	private Thread clock; // the end-of-media timer of the current run; null or replaced when it must end

	StubPlayer(byte[] data, String type) throws MediaException {
		this.type = type;
		try {
			measure(data);
		} catch (MediaException e) {
			throw e;
		} catch (Throwable e) {
			throw new MediaException("invalid " + type + " data: " + e);
		}
	}

	// ---------------------------------------------------------------- checking and measuring media

	private void measure(byte[] d) throws Exception {
		if (type.equals("audio/mpeg")) {
			duration = mp3Duration(d);
			// mp3spi must accept it too and reads the tags (given a length, it wants a FileInputStream)
			final HashMap<String, Object> properties = new HashMap<String, Object>(new MpegAudioFileReader()
					.getAudioFileFormat(new ByteArrayInputStream(d), AudioSystem.NOT_SPECIFIED).properties());
			if (d.length > 128 && new String(d, d.length - 128, 3, "ISO-8859-1").equals("TAG")) {
				new MpegAudioFileReader() { // ID3v1 fills in what ID3v2 did not have
					{
						parseID3v1Frames(Arrays.copyOfRange(d, d.length - 128, d.length), properties);
					}
				};
			}
			for (String key : TAG_KEYS) {
				if (properties.get(key) != null && properties.get(key).toString().trim().length() > 0) {
					tags.put(key, properties.get(key).toString().trim());
				}
			}
		} else if (type.equals("audio/x-wav") || type.equals("audio/basic")) {
			AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(d));
			if (f.getType() != (type.equals("audio/basic") ? AudioFileFormat.Type.AU : AudioFileFormat.Type.WAVE)) {
				throw new MediaException("not " + type + " data but " + f.getType());
			}
			long frames = f.getFrameLength() != AudioSystem.NOT_SPECIFIED ? f.getFrameLength()
					: AudioSystem.getAudioInputStream(new ByteArrayInputStream(d)).available() / f.getFormat().getFrameSize();
			duration = (long) (frames * 1000000.0 / f.getFormat().getFrameRate());
		} else if (type.equals("audio/midi")) {
			duration = MidiSystem.getSequence(new ByteArrayInputStream(d)).getMicrosecondLength();
		} else if (type.equals("audio/amr")) {
			duration = amrDuration(d);
		} else if (type.equals("audio/aac")) {
			duration = aacDuration(d);
		} else if (type.equals("audio/wma") || type.equals("video/wmv")) {
			duration = asfDuration(d);
		} else if (type.startsWith("video/")) {
			if (d.length < 8 || !Arrays.asList("ftyp", "moov", "mdat", "free", "skip", "wide")
					.contains(new String(d, 4, 4, "ISO-8859-1"))) {
				throw new MediaException("not an MP4/3GP file");
			}
			IsoFile iso = new IsoFile(Channels.newChannel(new ByteArrayInputStream(d)));
			try {
				MovieBox movie = iso.getMovieBox();
				MovieHeaderBox header = movie != null ? movie.getMovieHeaderBox() : null;
				if (header == null || header.getTimescale() <= 0) {
					throw new MediaException("no movie header");
				}
				duration = header.getDuration() * 1000000L / header.getTimescale();
				for (TrackBox track : movie.getBoxes(TrackBox.class)) {
					if (track.getMediaBox() != null && track.getMediaBox().getHandlerBox() != null
							&& "vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
						width = (int) track.getTrackHeaderBox().getWidth();
						height = (int) track.getTrackHeaderBox().getHeight();
						break;
					}
				}
			} finally {
				iso.close();
			}
		}
	}

	// microseconds: 20 ms a frame, each frame's size following from the type in its first byte
	private static long amrDuration(byte[] d) throws Exception {
		if (d.length < 6 || !new String(d, 0, 6, "ISO-8859-1").equals("#!AMR\n")) {
			throw new MediaException("not AMR data");
		}
		long frames = 0;
		for (int p = 6; p < d.length; frames++) {
			int size = (d[p] & 0x83) != 0 ? 0 : AMR_FRAME[(d[p] >> 3) & 15]; // padding bits are 0
			if (size == 0) {
				throw new MediaException("no AMR frame at " + p);
			}
			p += size;
		}
		return frames * 20000;
	}

	// microseconds: ADTS by its frames (1024 samples a raw data block) after any ID3v2 tag; ADIF from the
	// bit rate in its header and the data's size
	private static long aacDuration(byte[] d) throws Exception {
		if (d.length > 4 && new String(d, 0, 4, "ISO-8859-1").equals("ADIF")) {
			int bit = 32 + ((d[4] & 0x80) != 0 ? 73 : 1) + 3; // past the copyright id, original, home, stream type
			long bitrate = 0;
			for (int i = 0; i < 23; i++, bit++) {
				bitrate = bitrate << 1 | (d[bit >> 3] >> (7 - (bit & 7)) & 1);
			}
			if (bitrate == 0) {
				throw new MediaException("ADIF header without a bit rate");
			}
			return d.length * 8000000L / bitrate;
		}
		long samples = 0;
		int rate = 0;
		for (int p = id3v2End(d), length; p + 7 <= d.length && (d[p] & 0xFF) == 0xFF && (d[p + 1] & 0xF6) == 0xF0
				&& ((d[p + 2] >> 2) & 15) < AAC_RATES.length; p += length) {
			length = (d[p + 3] & 3) << 11 | (d[p + 4] & 0xFF) << 3 | (d[p + 5] & 0xFF) >> 5;
			if (length < 7) {
				break;
			}
			rate = rate == 0 ? AAC_RATES[(d[p + 2] >> 2) & 15] : rate;
			samples += 1024 * ((d[p + 6] & 3) + 1);
		}
		if (rate == 0) {
			throw new MediaException("no ADTS frames");
		}
		return samples * 1000000L / rate;
	}

	// microseconds: the play duration less the preroll, from the header's file properties; the picture
	// size from the first video stream's properties
	private long asfDuration(byte[] d) throws MediaException {
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		if (d.length < 30 || !guid(d, 0).equals(ASF_HEADER)) {
			throw new MediaException("not an ASF file");
		}
		long length = TIME_UNKNOWN;
		for (int p = 30, size, end = (int) Math.min(d.length, b.getLong(16)); p + 24 <= end; p += size) {
			if ((size = (int) b.getLong(p + 16)) < 24) {
				throw new MediaException("bad ASF header object at " + p);
			} else if (guid(d, p).equals(ASF_FILE)) {
				length = b.getLong(p + 64) / 10 - b.getLong(p + 80) * 1000; // 100 ns units, preroll in ms
			} else if (guid(d, p).equals(ASF_STREAM) && guid(d, p + 24).equals(ASF_VIDEO) && width == 0) {
				width = b.getInt(p + 78);
				height = b.getInt(p + 82);
			}
		}
		if (length == TIME_UNKNOWN) {
			throw new MediaException("no ASF file properties");
		}
		return length;
	}

	private static String guid(byte[] d, int p) {
		StringBuilder hex = new StringBuilder();
		for (int i = p; i < p + 16 && i < d.length; i++) {
			hex.append(String.format("%02X", d[i]));
		}
		return hex.toString();
	}

	// where the data starts after an ID3v2 tag, or 0 with none
	private static int id3v2End(byte[] d) {
		return d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3' ? 0 : 10 + ((d[5] & 0x10) != 0 ? 10 : 0)
				+ ((d[6] & 0x7F) << 21 | (d[7] & 0x7F) << 14 | (d[8] & 0x7F) << 7 | (d[9] & 0x7F));
	}

	// the content type that the data's first bytes show, or null
	static String sniff(byte[] d) {
		String head = new String(d, 0, Math.min(12, d.length), java.nio.charset.StandardCharsets.ISO_8859_1);
		String[] magic = { "RIFF", "audio/x-wav", ".snd", "audio/basic", "MThd", "audio/midi", "#!AMR", "audio/amr",
				"ADIF", "audio/aac", "ID3", "audio/mpeg" };
		for (int i = 0; i < magic.length; i += 2) {
			if (head.startsWith(magic[i])) {
				return magic[i + 1];
			}
		}
		if (head.startsWith("ftyp", 4)) {
			return head.startsWith("3g", 8) ? "video/3gpp" : "video/mp4";
		} else if (d.length > 1 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xF6) == 0xF0) {
			return "audio/aac"; // ADTS: a sync word with layer bits 00, which MPEG audio never has
		}
		return mp3Start(d, 0) >= 0 ? "audio/mpeg" : null;
	}

	// microseconds, counting the MPEG audio frames after any ID3v2 tag (exact for CBR and VBR); frames
	// must cover half the data, as a few frame-like byte runs are found in most other files
	private static long mp3Duration(byte[] d) throws MediaException {
		int p = mp3Start(d, id3v2End(d));
		if (p < 0) {
			throw new MediaException("no MPEG audio frames");
		}
		int[] info = new int[2];
		long samples = 0, covered = 0;
		int rate = 0, audioStart = p;
		while (p + 4 <= d.length) {
			int length = frameLength(d, p, info);
			samples += length > 0 ? info[0] : 0;
			covered += length;
			rate = rate == 0 ? info[1] : rate;
			p += Math.max(1, length); // a byte at a time over tags or damage
		}
		if (covered < (d.length - audioStart) / 2) {
			throw new MediaException("mostly not MPEG audio frames");
		}
		return samples * 1000000L / rate;
	}

	// offset of the first of two back-to-back MPEG audio frames within 64 KB from start, or -1
	private static int mp3Start(byte[] d, int start) {
		int[] info = new int[2];
		for (int p = start; p < d.length && p < start + 65536; p++) {
			int length = frameLength(d, p, info);
			if (length > 0 && frameLength(d, p + length, info) > 0) {
				return p;
			}
		}
		return -1;
	}

	// bytes of the MPEG audio frame whose header is at p, or 0; info gets its samples and rate
	private static int frameLength(byte[] d, int p, int[] info) {
		if (p < 0 || p + 4 > d.length || (d[p] & 0xFF) != 0xFF || (d[p + 1] & 0xE0) != 0xE0) {
			return 0;
		}
		int version = (d[p + 1] >> 3) & 3, layer = (d[p + 1] >> 1) & 3; // version 3: MPEG-1; layer 3: I
		int bitrate = (d[p + 2] >> 4) & 15, rateIndex = (d[p + 2] >> 2) & 3, padding = (d[p + 2] >> 1) & 1;
		if (version == 1 || layer == 0 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
			return 0;
		}
		int rate = info[1] = new int[] { 44100, 48000, 32000 }[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		int kbps = KBPS[version == 3 ? 3 - layer : layer == 3 ? 3 : 4][bitrate];
		info[0] = layer == 3 ? 384 : layer == 1 && version != 3 ? 576 : 1152;
		return layer == 3 ? (12000 * kbps / rate + padding) * 4 : info[0] * 125 * kbps / rate + padding;
	}

	// ---------------------------------------------------------------- life cycle

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			controls.add(new Volume());
			controls.add(new MetaData());
			if (width > 0) { // a video track was found
				controls.add(new Video());
			}
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		state = Math.max(state, PREFETCHED);
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			if (duration != TIME_UNKNOWN && mediaTime >= duration) {
				mediaTime = 0; // started again at the end: from the beginning
			}
			state = STARTED;
			startedNanos = System.nanoTime();
			clock = new Thread("media clock") {
				public void run() { runClock(this); }
			};
			clock.setDaemon(true);
			clock.start();
			post(PlayerListener.STARTED, Long.valueOf(mediaTime));
		}
	}

	public synchronized void stop() {
		checkOpen();
		if (state == STARTED) {
			mediaTime = now();
			state = PREFETCHED;
			endClock();
			post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
		}
	}

	public synchronized void deallocate() {
		stop(); // when started
		state = Math.min(state, REALIZED);
	}

	public synchronized void close() {
		if (state != CLOSED) {
			mediaTime = now();
			state = CLOSED;
			endClock();
			post(PlayerListener.CLOSED, null);
		}
	}

	// the timer of one run: waits (releasing the lock) until the end of media, then loops or stops
	private synchronized void runClock(Thread self) {
		try {
			while (clock == self && state == STARTED) {
				if (duration == TIME_UNKNOWN || now() < duration) {
					wait(duration == TIME_UNKNOWN ? 0 : (duration - now()) / 1000 + 1);
					continue;
				}
				mediaTime = duration;
				post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
				if (loopsLeft == -1 || loopsLeft > 1) { // back to the beginning
					loopsLeft -= loopsLeft > 1 ? 1 : 0;
					mediaTime = 0;
					startedNanos = System.nanoTime();
					post(PlayerListener.STARTED, Long.valueOf(0));
				} else {
					loopsLeft = loopCount;
					state = PREFETCHED;
					clock = null;
				}
			}
		} catch (InterruptedException e) {
			// ends the timer
		}
	}

	private void endClock() {
		clock = null;
		notifyAll();
	}

	// queues an event for the listeners registered now
	private void post(final String event, final Object data) {
		final PlayerListener[] targets = listeners.toArray(new PlayerListener[listeners.size()]);
		EVENTS.execute(new Runnable() {
			public void run() {
				for (PlayerListener listener : targets) {
					try {
						listener.playerUpdate(StubPlayer.this, event, data);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// ---------------------------------------------------------------- time and properties

	private long now() {
		long time = mediaTime + (state == STARTED ? (System.nanoTime() - startedNanos) / 1000 : 0);
		return duration != TIME_UNKNOWN && time > duration ? duration : time;
	}

	public synchronized long setMediaTime(long time) throws MediaException {
		checkRealized();
		mediaTime = Math.max(0, duration != TIME_UNKNOWN ? Math.min(time, duration) : time);
		startedNanos = System.nanoTime();
		notifyAll(); // the timer works out the new end
		return mediaTime;
	}

	public synchronized long getMediaTime() { checkOpen(); return now(); }
	public synchronized int getState() { return state; }
	public synchronized long getDuration() { checkOpen(); return duration; }
	public synchronized String getContentType() { checkOpen(); return type; }

	public synchronized void setLoopCount(int count) {
		checkOpen();
		if (state == STARTED) {
			throw new IllegalStateException("player is started");
		} else if (count == 0 || count < -1) {
			throw new IllegalArgumentException("loop count " + count);
		}
		loopCount = loopsLeft = count;
	}

	public synchronized void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.remove(listener);
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}

	private void checkRealized() {
		if (state == CLOSED || state == UNREALIZED) {
			throw new IllegalStateException(state == CLOSED ? "player is closed" : "player is not realized");
		}
	}

	// ---------------------------------------------------------------- controls

	public synchronized Control[] getControls() {
		checkRealized();
		return controls.toArray(new Control[controls.size()]);
	}

	// by interface name, short or in full; null if not offered (e.g. FramePositioningControl)
	public synchronized Control getControl(String name) {
		if (name == null) {
			throw new IllegalArgumentException("control name is null");
		}
		checkRealized();
		String full = name.indexOf('.') < 0 ? "javax.microedition.media.control." + name : name;
		for (Control control : controls) {
			if (control.getClass().getInterfaces()[0].getName().equals(full)) {
				return control;
			}
		}
		return null;
	}

	private final class Volume implements VolumeControl {
		private int level = 100;
		private boolean muted;

		public void setMute(boolean mute) {
			synchronized (StubPlayer.this) {
				if (muted != mute) {
					muted = mute;
					post(PlayerListener.VOLUME_CHANGED, this);
				}
			}
		}

		public boolean isMuted() { return muted; }

		/**
		 * The level is only kept and reported here, where a real player changes the loudness.
		 */
		public int setLevel(int newLevel) {
			synchronized (StubPlayer.this) {
				if (level != Math.max(0, Math.min(100, newLevel))) {
					level = Math.max(0, Math.min(100, newLevel));
					post(PlayerListener.VOLUME_CHANGED, this);
				}
				return level;
			}
		}

		public int getLevel() { return level; }
	}

	private final class MetaData implements MetaDataControl {
		public String[] getKeys() { return tags.keySet().toArray(new String[tags.size()]); }

		public String getKeyValue(String key) {
			if (key == null) {
				throw new IllegalArgumentException("key is null");
			}
			return tags.get(key); // null when the file has no such tag
		}
	}

	private final class Video implements VideoControl {
		private boolean initialized;

		// USE_DIRECT_VIDEO draws (nothing) on the given Canvas; USE_GUI_PRIMITIVE returns an empty Item
		public Object initDisplayMode(int mode, Object arg) {
			if (initialized) {
				throw new IllegalStateException("display mode already set");
			} else if (mode != USE_GUI_PRIMITIVE && !(mode == USE_DIRECT_VIDEO && arg instanceof javax.microedition.lcdui.Canvas)) {
				throw new IllegalArgumentException("display mode " + mode + " with " + arg);
			}
			initialized = true;
			return mode == USE_GUI_PRIMITIVE ? new javax.microedition.lcdui.StringItem(null, "") : null;
		}

		/**
		 * Ignores x and y in this stub, where a real VideoControl moves the video on the Canvas.
		 */
		public void setDisplayLocation(int x, int y) { setVisible(true); }
		/**
		 * Ignores the mode in this stub, where a real VideoControl resizes the video to the
		 * screen.
		 */
		public void setDisplayFullScreen(boolean fullScreenMode) { setVisible(true); }

		public void setVisible(boolean visible) { // nothing shown, but the order of calls is checked
			if (!initialized) {
				throw new IllegalStateException("initDisplayMode not called");
			}
		}

		public int getSourceWidth() { return width; }
		public int getSourceHeight() { return height; }
	}
}
