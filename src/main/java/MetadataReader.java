import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;

/**
 * Reads the tags, length, type and picture size of a media file, the two ways PlaybackController
 * opens one: through a Player made from the file:// URL, or ("As on SE k750") through the file's
 * own stream with its ID3v1 tag.
 */
public final class MetadataReader {

	public String title = "";
	public String artist = "";
	public String album = "";
	public String genre = "";
	// Set for a video, which the music lists leave out.
	public boolean excluded = false;
	public long length = 0;
	public String videoSize = "";
	public String fileType = "";

	private Player player;
	private FileConnection connection;
	private InputStream stream;

	/**
	 * Returns whether the file could be read; what was read stays in the fields until the next
	 * read.
	 */
	public final boolean read(String path, boolean openAsK750) {
		// Releasing first closes the player, stream and connection of the previous read before new
		// ones open. Resetting the fields means a failed read never shows the last file's values.
		release();
		title = artist = album = genre = videoSize = fileType = "";
		excluded = false;
		length = 0;
		String url = "file://" + path;
		try {
			if (openAsK750) {
				connection = (FileConnection) Connector.open(url, Connector.READ);
				ListEntry tag = new ListEntry();
				stream = connection.openInputStream();
				MediaTypeReader.readId3Tag(stream, tag);
				// This first stream is used only for the tag and is closed here, so the player
				// below gets a fresh stream from the start of the file.
				stream.close();
				if (tag.found) {
					title = tag.title;
					artist = tag.artist;
					album = tag.album;
				}
				// A player made from a stream is given its content type, which here is taken from
				// the path.
				String type = new MediaTypeReader().getMimeType(path);
				stream = connection.openInputStream();
				player = Manager.createPlayer(stream, type);
				player.realize();
			} else {
				player = Manager.createPlayer(url);
				player.realize();
				read(player);
			}
			// This may be Player.TIME_UNKNOWN (-1), so callers show a length only when it is above
			// zero.
			length = player.getDuration();
			fileType = player.getContentType();
			VideoControl video = (VideoControl) player.getControl("VideoControl");
			if (video != null) {
				// A VideoControl means the file has a picture, so it is kept out of the music
				// lists.
				excluded = true;
				videoSize = video.getSourceWidth() + "x" + video.getSourceHeight();
			}
			return true;
		} catch (Exception ex) {
			// Values set before the failure stay in place, such as the ID3 tags. Whatever was
			// opened stays open until the next read or release.
			return false;
		}
	}

	// Reads the tags that the player's MetaDataControl gives.
	public final void read(Player player) {
		title = artist = album = genre = "";
		try {
			MetaDataControl tags = (MetaDataControl) player.getControl("MetaDataControl");
			if (tags != null) {
				title = valueOf(tags, MetaDataControl.TITLE_KEY);
				artist = valueOf(tags, MetaDataControl.AUTHOR_KEY);
				// These two keys are plain strings, not MetaDataControl constants; a player that
				// lacks them gives "".
				album = valueOf(tags, "album");
				genre = valueOf(tags, "genre");
			}
		} catch (Exception ex) {
		}
	}

	private static String valueOf(MetaDataControl tags, String key) {
		String value = null;
		try {
			value = tags.getKeyValue(key);
		} catch (Exception ex) {
			// a key the file has no value for
		}
		// A missing or null value becomes "", so the tag fields are never null.
		return (value == null) ? "" : value.trim();
	}

	// Closes the player, stream and connection that the last read opened.
	public final void release() {
		if (player != null) {
			player.close();
			player = null;
		}
		// Close errors are ignored, and the references are cleared anyway so a later release does
		// not close them again.
		try {
			if (stream != null) {
				stream.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
		}
		stream = null;
		connection = null;
	}

	/**
	 * An ID3v1 field: the text up to its first zero byte, trimmed.
	 */
	public static String cleanTagText(String text) {
		// Everything after the first zero byte is dropped, even if it is not zero. For example,
		// "Sun\0xy " gives "Sun".
		int end = text.indexOf('\0');
		if (end >= 0) {
			text = text.substring(0, end);
		}
		return text.trim();
	}
}
