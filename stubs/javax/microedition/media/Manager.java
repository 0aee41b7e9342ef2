// Stand-in for the phone's media engine (no sound, no picture): the JSR-135 Manager, shadowing
// MicroEmulator's empty one. It reads file:// media through the phone's own FileConnection and
// hands the bytes to StubPlayer, which measures them and plays silently on the wall clock.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final String[] TYPES = { "audio/mpeg", "audio/x-wav", "audio/basic", "audio/midi", "video/3gpp",
			"video/mp4", "audio/amr", "audio/aac", "audio/wma", "video/wmv" };
	// file extension, then the content type it selects
	private static final String[] EXTENSIONS = { ".mp3", "audio/mpeg", ".wav", "audio/x-wav", ".au", "audio/basic",
			".mid", "audio/midi", ".midi", "audio/midi", ".3gp", "video/3gpp", ".mp4", "video/mp4", ".amr",
			"audio/amr", ".aac", "audio/aac", ".wma", "audio/wma", ".wmv", "video/wmv" };
	// another name callers use, then the accepted type
	private static final String[] ALIASES = { "audio/mp3", "audio/mpeg", "audio/x-mp3", "audio/mpeg", "audio/wav",
			"audio/x-wav", "audio/x-midi", "audio/midi", "audio/mid", "audio/midi", "video/mpeg4", "video/mp4",
			"audio/mp4", "video/mp4", "audio/3gpp", "video/3gpp" };

	public static String[] getSupportedContentTypes(String protocol) {
		return protocol == null || protocol.equals("file") ? TYPES.clone() : new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return contentType == null || canonicalType(contentType) != null ? new String[] { "file" } : new String[0];
	}

	// locator: "file:///<root>/<path>"; the content type comes from the extension
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		} else if (!locator.startsWith("file://")) {
			throw new MediaException("unsupported locator: " + locator);
		}
		String type = null;
		for (int i = 0; i < EXTENSIONS.length && type == null; i += 2) {
			type = locator.toLowerCase().endsWith(EXTENSIONS[i]) ? EXTENSIONS[i + 1] : null;
		}
		if (type == null) {
			throw new MediaException("unsupported media type: " + locator);
		}
		FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
		try {
			if (!file.exists() || file.isDirectory()) {
				throw new IOException("file not found: " + locator);
			}
			InputStream in = file.openInputStream();
			try {
				return new StubPlayer(readAll(in), type);
			} finally {
				in.close();
			}
		} finally {
			file.close();
		}
	}

	// type null: taken from the data's first bytes
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		byte[] data = readAll(stream);
		String canonical = type != null ? canonicalType(type) : StubPlayer.sniff(data);
		if (canonical == null) {
			throw new MediaException(type != null ? "unsupported media type: " + type : "unknown media type");
		}
		return new StubPlayer(data, canonical);
	}

	/**
	 * Checks the note and duration as the real Manager does, but sounds nothing, unlike the real
	 * one; the volume is not looked at.
	 */
	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (note < 0 || note > 127 || duration <= 0) {
			throw new IllegalArgumentException("bad tone");
		}
	}

	// the accepted name of a content type (parameters after ';' dropped), or null if unsupported
	private static String canonicalType(String type) {
		String t = (type.indexOf(';') >= 0 ? type.substring(0, type.indexOf(';')) : type).trim().toLowerCase();
		for (int i = 0; i < ALIASES.length; i += 2) {
			if (ALIASES[i].equals(t)) {
				return ALIASES[i + 1];
			}
		}
		return java.util.Arrays.asList(TYPES).contains(t) ? t : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
