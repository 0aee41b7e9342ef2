/**
 *
 * The title, artist and album that an ID3v1 tag gives of a track.
 *
 */
public final class ListEntry{
	//-----------------------Fields------------------------------------------//	
	/**
	 * Whether the tag was found.
	 */
    public boolean found = false;
    /**
	 * The track's title.
	 */
    public String title = null;
    /**
	 * The artist.
	 */
    public String artist = null;
    /**
	 * The album.
	 */
    public String album = null;

}
