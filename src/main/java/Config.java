/*
 * Saves and loads the player's start screen, folders, file types, playback position, flags and
 * playlists as byte records in one RecordStore. Each write builds a record through record, which
 * puts the key byte first, then appends it with save. Records are only ever added, never updated,
 * so beginWrite empties the store before a round of writes to leave one record per key. Each read
 * goes through find, which returns the first record whose first byte is the key. Any failure,
 * including a missing store or record, falls back to a default.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The saved state, kept in one RecordStore. Each record starts with the key of what it holds, so
 * the reads find a record by its key; beginWrite starts a fresh store for a new save.
 */
public final class Config {

	// The extensions the file chooser and the scan compare; lower case, with the dot.
	public static final String[] audioTypes = { ".mp3", ".amr", ".wav", ".mid", ".midi", ".wma", ".aac" };
	public static final String[] videoTypes = { ".3gp", ".mp4", ".wmv" };

	private static final String STORE_NAME = "KDPlayer";
	/**
	 * Key bytes stored first in each record; find matches on them, so each must differ from the
	 * others.
	 */
	private static final byte SCREEN = 1, FOLDERS = 2, TYPES = 3, PLAYBACK = 4, PLAYLISTS = 5, FLAGS = 6;

	/**
	 * Null when opening failed or after close; every read and write then throws inside its own try
	 * and is ignored or falls back.
	 */
	private RecordStore store;
	/**
	 * The record being built between record and save; save drops it.
	 */
	private ByteArrayOutputStream bytes;

	// Filled by readFlags.
	public boolean readTags, autostart, manageBacklight, openAsK750;
	public byte seekLevel;
	// Filled by readPositions.
	public boolean shuffle, repeat;
	public byte volume;
	public int lastTrack;
	public long startPosition;

	/**
	 * Opens or creates the store; on failure store stays null.
	 */
	public final void open() {
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
		} catch (Exception ex) {
			store = null;
		}
	}

	/**
	 * Errors are swallowed, including the NullPointerException of an already null store.
	 */
	public final void close() {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		store = null;
	}

	/**
	 * Deleting removes every earlier record, so find sees only what is written afterwards; the
	 * store is closed first because RecordStore will not delete an open store.
	 */
	public final void beginWrite() {
		close();
		try {
			RecordStore.deleteRecordStore(STORE_NAME);
		} catch (Exception ex) {
		}
		open();
	}

	public final void writeScreen(byte screen) {
		try {
			record(SCREEN).writeByte(screen);
			save();
		} catch (Exception ex) {
		}
	}

	public final void writeFolders(String[] folders) {
		writeStrings(FOLDERS, folders);
	}

	public final void writeFileTypes(String[] types) {
		writeStrings(TYPES, types);
	}

	/**
	 * Field order must match readPositions; the record takes 1 key + 1 + 1 + 4 + 8 + 1 = 16 bytes.
	 */
	public final void writePlayback(boolean shuffle, boolean repeat, int cursor, long position, byte volume) {
		try {
			DataOutputStream out = record(PLAYBACK);
			out.writeBoolean(shuffle);
			out.writeBoolean(repeat);
			out.writeInt(cursor);
			out.writeLong(position);
			out.writeByte(volume);
			save();
		} catch (Exception ex) {
		}
	}

	public final void writePlaylists(PlaylistData playlists) {
		try {
			DataOutputStream out = record(PLAYLISTS);
			// A null names array is saved as zero playlists; the other arrays are read at the same
			// index, so each must be at least as long as names.
			int n = (playlists.names == null) ? 0 : playlists.names.length;
			out.writeInt(n);
			for (int i = 0; i < n; i++) {
				out.writeUTF(playlists.names[i]);
				out.writeLong(playlists.timestamps[i]);
				out.writeInt(playlists.counts[i]);
				// indexCodes are not stored; loadPlaylists refills them with empty strings.
				out.writeUTF(playlists.nameCodes[i]);
			}
			save();
		} catch (Exception ex) {
		}
	}

	/**
	 * Field order must match readFlags.
	 */
	public final void writeFlags(boolean readTags, boolean autostart, boolean manageBacklight, boolean openAsK750, byte seekLevel) {
		try {
			DataOutputStream out = record(FLAGS);
			out.writeBoolean(readTags);
			out.writeBoolean(autostart);
			out.writeBoolean(manageBacklight);
			out.writeBoolean(openAsK750);
			out.writeByte(seekLevel);
			save();
		} catch (Exception ex) {
		}
	}

	/**
	 * Gives 0 when there is no SCREEN record: find returns null and readByte then throws.
	 */
	public final byte getStartScreen() {
		try {
			return find(SCREEN).readByte();
		} catch (Exception ex) {
			return 0;
		}
	}

	public final String[] readFolders() {
		return readStrings(FOLDERS, null);
	}

	public final String[] readFileTypes() {
		// Without a TYPES record every known type is returned, audio then video: 7 + 3 = 10
		// entries.
		String[] all = new String[audioTypes.length + videoTypes.length];
		System.arraycopy(audioTypes, 0, all, 0, audioTypes.length);
		System.arraycopy(videoTypes, 0, all, audioTypes.length, videoTypes.length);
		// A stored null ("no type chosen") reads back as no record does.
		String[] types = readStrings(TYPES, all);
		return (types == null) ? all : types;
	}

	// Replaces the playlists with the stored ones; with none stored they stay as they are.
	public final void loadPlaylists(PlaylistData playlists) {
		try {
			DataInputStream in = find(PLAYLISTS);
			// A failure from here on leaves the playlists untouched, because the arrays are
			// assigned only after the whole record has been read.
			int n = in.readInt();
			String[] names = new String[n], nameCodes = new String[n], indexCodes = new String[n];
			long[] timestamps = new long[n];
			int[] counts = new int[n];
			for (int i = 0; i < n; i++) {
				names[i] = in.readUTF();
				timestamps[i] = in.readLong();
				counts[i] = in.readInt();
				nameCodes[i] = in.readUTF();
				indexCodes[i] = "";
			}
			playlists.names = names;
			playlists.timestamps = timestamps;
			playlists.counts = counts;
			playlists.nameCodes = nameCodes;
			playlists.indexCodes = indexCodes;
		} catch (Exception ex) {
		}
	}

	/**
	 * Defaults are set first, so a missing record leaves all defaults and a short one keeps the
	 * fields read before it ended.
	 */
	public final void readFlags() {
		readTags = false;
		autostart = false;
		manageBacklight = false;
		openAsK750 = false;
		seekLevel = 0;
		try {
			DataInputStream in = find(FLAGS);
			readTags = in.readBoolean();
			autostart = in.readBoolean();
			manageBacklight = in.readBoolean();
			openAsK750 = in.readBoolean();
			seekLevel = in.readByte();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the fields in writePlayback's order.
	 */
	public final void readPositions() {
		// With nothing stored these are PlaybackController's own defaults and no last track.
		shuffle = false;
		repeat = true;
		lastTrack = -1;
		startPosition = 0;
		volume = 5;
		try {
			DataInputStream in = find(PLAYBACK);
			shuffle = in.readBoolean();
			repeat = in.readBoolean();
			lastTrack = in.readInt();
			startPosition = in.readLong();
			volume = in.readByte();
		} catch (Exception ex) {
		}
	}

	/**
	 * The record holds the key, an int count and each string as writeUTF encodes it; a null
	 * element makes writeUTF throw, so nothing is saved.
	 */
	private void writeStrings(byte key, String[] values) {
		try {
			DataOutputStream out = record(key);
			// -1 stands for a null list.
			out.writeInt(values == null ? -1 : values.length);
			for (int i = 0; values != null && i < values.length; i++) {
				out.writeUTF(values[i]);
			}
			save();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns null for a stored count of -1, and missing when the record is absent or cannot be
	 * read.
	 */
	private String[] readStrings(byte key, String[] missing) {
		try {
			DataInputStream in = find(key);
			int n = in.readInt();
			if (n < 0) {
				return null;
			}
			String[] values = new String[n];
			for (int i = 0; i < n; i++) {
				values[i] = in.readUTF();
			}
			return values;
		} catch (Exception ex) {
			return missing;
		}
	}

	/**
	 * Starts a fresh buffer with the key byte; save must follow before the next record call
	 * replaces the buffer.
	 */
	private DataOutputStream record(byte key) throws IOException {
		bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(key);
		return out;
	}

	/**
	 * Appends a new record; an older record with the same key stays in the store.
	 */
	private void save() throws Exception {
		byte[] data = bytes.toByteArray();
		store.addRecord(data, 0, data.length);
		bytes = null;
	}

	// The record that starts with key, past its key; null when there is none.
	private DataInputStream find(byte key) throws Exception {
		// Null filter and comparator: every record, in an order the store chooses.
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		try {
			while (records.hasNextElement()) {
				byte[] data = records.nextRecord();
				// The length check skips empty records before their first byte is read.
				if (data.length > 0 && data[0] == key) {
					return new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
				}
			}
		} finally {
			// Frees the enumeration even when the loop returns a match.
			records.destroy();
		}
		return null;
	}
}
