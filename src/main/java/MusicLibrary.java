/**
 * Keeps a track catalogue as parallel arrays indexed 0..size-1: path, processed flag, excluded
 * flag and genre, artist, title and album text. addPaths and addPath grow every array by one per
 * file and can read tags at once, while startScan later fills in entries not yet processed. The
 * query methods match names case-insensitively through normalizeKey, skip excluded tracks when
 * returning indices, and map the labels Unknown artist and Unknown album back to empty tags.
 * Callers can therefore pass back the label strings that getArtists, getAlbums and getAlbumsOf
 * produce. getTitles also sets order for the titles it returns.
 */
public final class MusicLibrary implements Runnable {

	/**
	 * Passed to every MetadataReader.read call in addPath and run.
	 */
	public boolean openAsK750 = false;
	/**
	 * Number of valid entries; after each addPath every parallel array has exactly this length.
	 */
	public int size = 0;
	/**
	 * True when a tag read succeeded in addPath or was attempted by run; run skips entries that
	 * are already true.
	 */
	public boolean[] processed = null;
	public String[] paths = null;
	/**
	 * Excluded entries are left out of the index queries; the value defaults to Utils.isVideoFile
	 * of the path and may be replaced by the reader's value.
	 */
	public boolean[] excluded = null;

	public String[] genres = null;
	public String[] artists = null;
	public String[] titles = null;
	public String[] albums = null;

	/**
	 * Filled by getTitles: IndexSorter's result when ordered, otherwise the identity 0..size-1.
	 */
	public int[] order = null;

	public final void addPaths(final String[] paths, final String[] extensions,
			final boolean readMetadata) {

		if (paths == null) {
			return;
		}

		if (paths.length < 1) {
			return;
		}

		// One scanner is reused for every root; its files field is read after each scan and may be
		// null.
		FileScanner scanner = new FileScanner();

		for (int i = 0; i < paths.length; ++i) {

			scanner.scan(paths[i], extensions);

			if (scanner.files != null) {

				for (int j = 0; j < scanner.files.length; ++j) {

					addPath(scanner.files[j], readMetadata);
				}
			}
		}
	}

	public final void addPath(final String path, final boolean readMetadata) {

		// Looked up before the arrays grow, so the new slot cannot match itself; matching is
		// case-insensitive, so a path differing only in case counts as known.
		int index = indexOfPath(path);

		processed = resizeBooleans(processed, size + 1);
		processed[size] = false;

		paths = resizeStrings(paths, size + 1);
		paths[size] = path;

		excluded = resizeBooleans(excluded, size + 1);
		excluded[size] = Utils.isVideoFile(path);

		genres = resizeStrings(genres, size + 1);
		genres[size] = "";

		artists = resizeStrings(artists, size + 1);
		artists[size] = "";

		titles = resizeStrings(titles, size + 1);
		titles[size] = "";

		albums = resizeStrings(albums, size + 1);
		albums[size] = "";

		// A known path is still appended as a new entry, copied from the earlier one including its
		// stored path spelling; its tags are reused when already read or when readMetadata is
		// false.
		if (index != -1) {

			processed[size] = processed[index];
			paths[size] = paths[index];
			excluded[size] = excluded[index];
			genres[size] = genres[index];
			artists[size] = artists[index];
			titles[size] = titles[index];
			albums[size] = albums[index];

			if (processed[size] | (!readMetadata)) {
				++size;
				return;
			}
		}

		// A failed read leaves processed false, so run tries again later, and keeps the default
		// tags.
		if (readMetadata) {

			MetadataReader reader = new MetadataReader();

			processed[size] = reader.read(path, openAsK750);

			if (processed[size]) {

				excluded[size] = reader.excluded;
				genres[size] = reader.genre;
				artists[size] = reader.artist;
				titles[size] = reader.title;
				albums[size] = reader.album;
			}

			reader.release();
		}

		++size;
	}

	public final int indexOfPath(final String path) {

		return indexOfString(paths, path);
	}

	final public String[] getArtists() {

		if (size < 1) {
			return null;
		}

		int count = 0;
		String[] artists = null;
		String artist = null;

		// Builds distinct artists in first-seen order; indexOfString compares case-insensitively,
		// so the first spelling of a name is kept.
		for (int i = 0; i < size; ++i) {

			if (indexOfString(artists, (artist = this.artists[i])) == -1) {

				++count;

				(artists = resizeStrings(artists, count))[count - 1] = artist;
			}
		}

		new IndexSorter().sort(artists);

		// Distinctness allows at most one empty name; it is relabelled Unknown artist and moved to
		// position 0, and the old first entry takes its slot, e.g. ["ABBA", "", "Queen"] becomes
		// ["Unknown artist", "ABBA", "Queen"].
		for (int i = 0; i < artists.length; ++i) {

			if (artists[i].length() >= 1) {
				continue;
			}

			if (i != 0) {

				String value = artists[0];
				artists[0] = "Unknown artist";
				artists[i] = value;

			} else {

				artists[0] = "Unknown artist";
			}

			break;
		}

		System.gc();

		return artists;
	}

	public final String[] getTitles(boolean ordered) {

		// An empty library yields empty arrays rather than null; an empty title tag falls back to
		// the file's base name.
		String[] titles = new String[size];

		for (int i = 0; i < titles.length; ++i) {
			titles[i] = (this.titles[i].length() > 0) ?
					this.titles[i] :
					Utils.getBaseName(paths[i]);
		}

		order = null;

		if (ordered) {
			order = new IndexSorter().sort(titles);
		} else {
			order = new int[titles.length];
			for (int i = 0; i < titles.length; ++i) {
				order[i] = i;
			}
		}

		return titles;
	}

	public final String[] getAlbums() {

		if (size < 1) {
			return null;
		}

		int count = 0;
		String[] albums = null;
		String album = null;

		// Same distinct-list building and empty-name relabelling as getArtists, with Unknown album
		// as the label.
		for (int i = 0; i < size; ++i) {

			if (indexOfString(albums, (album = this.albums[i])) == -1) {

				++count;

				(albums = resizeStrings(albums, count))[count - 1] = album;
			}
		}

		new IndexSorter().sort(albums);

		for (int i = 0; i < albums.length; ++i) {

			if (albums[i].length() >= 1) {
				continue;
			}

			if (i != 0) {

				String value = albums[0];
				albums[0] = "Unknown album";
				albums[i] = value;

			} else {

				albums[0] = "Unknown album";
			}

			break;
		}

		System.gc();

		return albums;
	}

	public final String[] getAlbumsOf(String artist) {

		if (artist == null) {
			return null;
		}

		// Reference comparison; it matches the literal label set by getArtists because Java string
		// literals are interned.
		if (artist == "Unknown artist") {
			artist = "";
		}

		// The first track with this artist supplies the first album; null is returned when no
		// track has the artist.
		int index = indexOfString(artists, artist);

		if (index == -1) {
			return null;
		}

		String[] albums = new String[1];

		String album = this.albums[index];

		albums[0] = album;

		artist = normalizeKey(artist);

		// Later tracks with the same normalised artist add their album once each, compared
		// case-insensitively.
		for (int i = index + 1; i < size; ++i) {

			if (Utils.equalStrings(normalizeKey(artists[i]), artist)) {

				album = this.albums[i];
				
				if (indexOfString(albums, album) != -1) {
					continue;
				}

				albums = resizeStrings(albums, albums.length + 1);

				albums[albums.length - 1] = album;
			}
		}

		new IndexSorter().sort(albums);

		// Only element 0 is checked for an empty album name.
		if (albums[0].length() < 1) {
			albums[0] = "Unknown album";
		}

		// All is placed before the sorted albums, e.g. ["All", "Jazz", "Live"].
		albums = insertString(albums, "All", 0);

		return albums;
	}

	public final int[] getTrackIndicesByArtist(String artist) {

		if (artist == null) {
			return null;
		}

		if (artist == "Unknown artist") {
			artist = "";
		}

        // Stays null when no non-excluded track matches, so callers get null rather than an empty
        // array.
        int count = 0;
        int[] indices = null;

        artist = normalizeKey(artist);

		for (int i = 0; i < size; ++i) {

			if (excluded[i]) {
				continue;
			}

			if (Utils.equalStrings(normalizeKey(artists[i]), artist)) {

				count++;

				(indices = resizeInts(indices, count))[count - 1] = i;
			}
		}

		return indices;
	}

	public final int[] findTrackIndices(String artist, String album) {

		if (artist == null) {
			return null;
		}

		if (album == null) {
			return null;
		}

		if(artist == "Unknown artist") {
			artist = "";
		}
		
		if(album == "Unknown album") {
			album = "";
		}
		
		int count = 0;
		int[] indices = null;	
		// The lengths are taken after the label mapping but before normalising, to match the raw
		// tag lengths checked in the loop.
		final int albumLength = album.length(), artistLength = artist.length();

		album = normalizeKey(album);
		artist = normalizeKey(artist);

		for (int i = 0; i < size; ++i) {

			if (excluded[i]) {
				continue;
			}

			// A cheap check of the raw lengths runs before normalising, as in indexOfString.
			if (artists[i].length() != artistLength) {
				continue;
			}
			
			if (albums[i].length() != albumLength) {
				continue;
			}

			String artistOfTrack = normalizeKey(artists[i]);
			String albumOfTrack = normalizeKey(albums[i]);

			if (Utils.equalStrings(artistOfTrack, artist)
					&& Utils.equalStrings(albumOfTrack, album)) {

				++count;

				(indices = resizeInts(indices, count))[count - 1] = i;
			}
		}

		return indices;
	}
	
	public final int[] findIndicesByAlbum(String album) {

		if (album == null) {
			return null;
		}

		// Starts from an empty array, so unlike findTrackIndices this returns a zero-length array,
		// not null, when nothing matches.
		int[] indices = new int[0];

		if (album == "Unknown album") {
			album = "";
		}

		final int albumLength = album.length();
		album = normalizeKey(album);

		int count = 0;

		for (int i = 0; i < size; ++i) {

			if (excluded[i]) {
				continue;
			}

			if (albums[i].length() != albumLength) {
				continue;
			}

			if (Utils.equalStrings(album, normalizeKey(albums[i]))) {

				++count;

				(indices = resizeInts(indices, count))[count - 1] = i;
			}
		}

		return indices;
	}
	
	public final String[] getTitlesAt(int[] indices) {
		
		if (indices == null) {
			return null;
		}
		
		String[] titles = new String[indices.length];
		
		for (int i = 0; i < titles.length; ++i) {
			
			// Each index must be below size; titles use the same base-name fallback as getTitles.
			int index = indices[i];
			
			titles[i] = (this.titles[index].length() > 0) ?
					this.titles[index] :
					Utils.getBaseName(paths[index]);
		}
		
		return titles;
	}
	
	
	public final void startScan() {

		if (paths == null)
			return;

		// run executes on a new thread, but join blocks the caller until it ends; an exception
		// from join is swallowed and the method returns while the thread may still run.
		Thread thread = new Thread(this);

		thread.start();

		try {
			thread.join();
		} catch (Exception e) {
		}
	}

	public final void run() {

		// One reader is reused and released after each read.
		MetadataReader reader = new MetadataReader();

		for (int i = 0; i < size; ++i) {

			if (!processed[i]) {

				// Marked before reading, so an unreadable file is not retried and keeps its
				// default tags.
				processed[i] = true;

				if (reader.read(paths[i], openAsK750)) {

					excluded[i] = reader.excluded;
					genres[i] = reader.genre;
					artists[i] = reader.artist;
					titles[i] = reader.title;
					albums[i] = reader.album;
				}

				reader.release();
			}
		}
	}

	/**
	 * Returns null for a size below 1, a fresh array when src is null, src itself when the length
	 * already matches, and otherwise a new array holding the common prefix; e.g. going from length
	 * 3 to 5 copies 3 items and leaves 2 nulls.
	 */
	public static String[] resizeStrings(final String[] src, final int size) {

		if (size < 1) {
			return null;
		}

		if (src == null) {
			return new String[size];
		}

		if (src.length == size) {
			return src;
		}

		String[] dst = new String[size];

		int min = dst.length;

		if (min > src.length)
			min = src.length;

		for (int i = 0; i < min; ++i) {

			dst[i] = src[i];
		}

		return dst;
	}

	/**
	 * Same contract as resizeStrings; new slots are false.
	 */
	private static boolean[] resizeBooleans(final boolean[] src, final int size) {

		if (size < 1) {
			return null;
		}

		if (src == null) {
			return new boolean[size];
		}

		if (src.length == size) {
			return src;
		}

		boolean[] dst = new boolean[size];

		int min = dst.length;

		if (min > src.length)
			min = src.length;

		for (int i = 0; i < min; ++i) {

			dst[i] = src[i];
		}

		return dst;
	}

	/**
	 * Same contract as resizeStrings; new slots are 0.
	 */
	public static int[] resizeInts(final int[] src, final int size) {

		if (size < 1) {
			return null;
		}

		if (src == null) {
			return new int[size];
		}

		if (src.length == size) {
			return src;
		}

		int[] dst = new int[size];

		int min = dst.length;

		if (min > src.length)
			min = src.length;

		for (int i = 0; i < min; ++i) {

			dst[i] = src[i];
		}

		return dst;
	}
	
	/**
	 * Same contract as resizeStrings; new slots are 0.
	 */
	public static long[] resizeLongs(final long[] src, final int size) {

		if (size < 1) {
			return null;
		}

		if (src == null) {
			return new long[size];
		}

		if (src.length == size) {
			return src;
		}

		long[] dst = new long[size];

		int min = dst.length;

		if (min > src.length)
			min = src.length;

		for (int i = 0; i < min; ++i) {

			dst[i] = src[i];
		}

		return dst;
	}	

	private String[] insertString(final String[] src, final String value,
			int index) {

		if (index < 0) {
			return null;
		}

		if ((src == null) & (index > 0)) {
			return null;
		}

		if (index > src.length) {
			return null;
		}

		String[] dst = null;

		if (src == null) {

			dst = resizeStrings(src, 1);
			index = 0;

		} else {

			// Grows by one, then shifts right from the end; e.g. inserting All at 0 into ["A",
			// "B"] gives ["All", "A", "B"].
			dst = resizeStrings(src, src.length + 1);

			for (int i = dst.length - 1; i > index; --i) {
				dst[i] = dst[i - 1];
			}
		}

		dst[index] = value;

		return dst;
	}
	
	public final String[] removeString(final String[] src, final int index) {

		if (src == null) {
			return null;
		}

		// Removing the last element truncates through resizeStrings, which yields null when a
		// one-element array becomes empty.
		if (index == src.length - 1) {
			return resizeStrings(src, src.length - 1);
		}

		// Out-of-range indices return src unchanged.
		if (index < 0) {
			return src;
		}

		if (index > src.length - 1) {
			return src;
		}
		
		final String[] dst = new String[src.length - 1];

		for (int i = 0; i < index; ++i) {
			dst[i] = src[i];
		}

		for (int i = index + 1; i < src.length; ++i) {
			dst[i - 1] = src[i];
		}

		return dst;
	}
	
	/**
	 * Same rules as removeString, for long arrays.
	 */
	public final long[] removeLong(final long[] src, final int index) {

		if (src == null) {
			return null;
		}

		if (index == src.length - 1) {
			return resizeLongs(src, src.length - 1);
		}

		if (index < 0) {
			return src;
		}

		if (index > src.length - 1) {
			return src;
		}
		
		final long[] dst = new long[src.length - 1];

		for (int i = 0; i < index; ++i) {
			dst[i] = src[i];
		}

		for (int i = index + 1; i < src.length; ++i) {
			dst[i - 1] = src[i];
		}

		return dst;
	}	

	/**
	 * Same rules as removeString, for int arrays.
	 */
	public final int[] removeInt(final int[] src, final int index) {

		if (src == null) {
			return null;
		}

		if (index == src.length - 1) {
			return resizeInts(src, src.length - 1);
		}

		if (index < 0) {
			return src;
		}

		if (index > src.length - 1) {
			return src;
		}
		
		final int[] dst = new int[src.length - 1];

		for (int i = 0; i < index; ++i) {
			dst[i] = src[i];
		}

		for (int i = index + 1; i < src.length; ++i) {
			dst[i - 1] = src[i];
		}

		return dst;
	}

	private static String normalizeKey(final String value) {

		if (value == null) {
			return null;
		}

		// Reference check: only the interned empty literal takes this shortcut, and other empty
		// strings build an empty key below.
		if (value == "") {
			return "";
		}

		StringBuffer buffer = new StringBuffer();

		final int length = value.length();

		for (int i = 0; i < length; ++i) {

			char chr = value.charAt(i);

			// Lowercase Cyrillic letters to uppercase
			if ((chr >= '\u0430') & (chr <= '\u044f')) {
				// U+0430 to U+044F is 32 code points, and subtracting 32 maps them onto U+0410 to
				// U+042F; e.g. U+0431 becomes U+0411.
				chr = (char) (chr - 32);
			}

			buffer.append(chr);
		}

		// The final toUpperCase handles all other characters, so keys compare case-insensitively.
		String key = buffer.toString().toUpperCase();

		return key;
	}

	public final int indexOfString(final String[] array, final String value) {

		int index = -1;

		if (array == null) {
			return index;
		}

		if (value == null) {
			return index;
		}

		// The probe is normalised once; the first match wins, and the result is -1 when there is
		// no match or when the array or value is null.
		String key = normalizeKey(value);

		for (int i = 0; i < array.length; ++i) {

			// The raw lengths are compared before normalising so that most entries are skipped
			// without building a key; an upper-case form may be longer than the name.
			if (value.length() == array[i].length()) {

				if (Utils.equalStrings(key, normalizeKey(array[i]))) {

					index = i;

					break;
				}
			}
		}

		return index;
	}

}
