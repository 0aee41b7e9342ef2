/*
 * Maps a file path to a MIME type by its extension, and reads title, artist and album from the
 * trailing tag block of a stream into a ListEntry. The two members share no mutable state.
 */
import java.io.InputStream;

public final class MediaTypeReader {

    /**
     * Parallel to extensions: the MIME type at index i belongs to the extension at index i, which
     * is why audio/midi appears twice, once for .mid and once for .midi.
     */
    private final String[] mimeTypes = new String[] {
        "audio/mpeg", "video/3gpp", "audio/amr", "audio/x-wav",
        "audio/midi", "audio/midi", "video/mpeg4", "audio/wma", "video/wmv", "audio/aac"
    };

    private final String[] extensions = new String[] {
        ".mp3", ".3gp", ".amr", ".wav", ".mid", ".midi", ".mp4", ".wma", ".wmv", ".aac"
    };

    public MediaTypeReader() {
    }

    public final String getMimeType(String path) {

        if (path == null) {
            return null;
        }

        if (path.length() < 3) {
            return null;
        }

        // Returns the type of the first listed extension the lower-cased path ends with, so
        // "SONG.MP3" gives audio/mpeg; no match gives null.
        for (int i = 0; i < this.extensions.length; i++) {
            if (path.toLowerCase().endsWith(this.extensions[i])) {
                return this.mimeTypes[i];
            }
        }

        return null;
    }

    public static void readId3Tag(InputStream is, ListEntry le) {
        if (is == null | le == null) return;
		// le.found stays false unless the "TAG" marker is found.
		le.found = false;
        try {
			// The tag block is the last 128 bytes: "TAG", then 30-byte fields for title, artist
			// and album.
			is.skip(is.available() - 128);

            byte[] tag = new byte[3];
			is.read(tag);
            if (Utils.equalStrings(new String(tag), "TAG")) {
                le.found = true;
                byte[] title = new byte[30];
                is.read(title);
                le.title = MetadataReader.cleanTagText(new String(title));
                byte[] artist = new byte[30];
                is.read(artist);
                le.artist = MetadataReader.cleanTagText(new String(artist));
                byte[] album = new byte[30];
                is.read(album);
                le.album = MetadataReader.cleanTagText(new String(album));
            }
        } catch (Exception ex) {}
    }

}
