// The MusicList class is a wrapper around a music-library object.
//   (A music-library includes folder paths of audio files; "songs".)
public final class MusicList
{
	// the library
	public MusicLibrary library;

	// the library's contents
	public String[] items;
	/**
	 * fileTypes is passed alongside items to the library in one call, so the two arrays are
	 * handed over as a pair.
	 */
	public String[] fileTypes;

	// whether the song list has changed
	public boolean dirty = true;

	// the app this belongs to
	public AppController app;

	// cached collections (artists, albums, etc.)
	public String[] artists;
	public String[] albums;

	// cached library indices of the last filtered song list
	public int[] indices;

	public MusicList(AppController a)
	{
		super();
		
		// cache the link to the app
		if(a != null) app = a;
	}

	// Load the names from the app and build a new library from them.
	public final void load()
	{
		// load music list
		items = app.getFolders(); // load the folders
		fileTypes = app.getFileTypes();
		
		// read tags
		library = new MusicLibrary();
		scanLibrary();
	}

	// Drop the library.
	public final void unload()
	{ library = null; }

	// load the song library
	private void scanLibrary()
	{
		// The null check here never fails after load(), which always assigns a new library first;
		// the lines below dereference library with no check either way.
		if(library != null) library.addPaths(items, fileTypes, false);

		app.setLoadingText("Read tags...");
		library.openAsK750 = app.openAsK750;
		// Tags are scanned eagerly only when Read tags is on; otherwise startScan() is not called
		// here.
		if(app.readTags) library.startScan();

		// refresh cache
		refreshCache();
	}

	// Append a path to the list (only if it isn't there yet).
	public final boolean addItem(String s)
	{
		boolean rv = false;
		
		// Null strings and strings of length 0 or 1 are refused and the method returns false.
		if(s != null && s.length () > 1)
			{
			// A path already in the list (by indexOfString) is rejected, so items never gains a
			// duplicate through this method.
			int i = library.indexOfString(items, s);

			if(i == -1)
				{
				if(items == null)
					{
					items = new String[1];
					items[0] = s;
					}
				else
					{
					// Each append grows the array by exactly one slot, so adding n paths copies
					// the array n times.
					items = MusicLibrary.resizeStrings(items, items.length + 1);
					items[items.length - 1] = s;
					}

				rv = true;
				}
			}

		return rv;
	}

	// Put a path into the list at the given index (only if it isn't there yet).
	public final boolean insertItem(int idx, String s)
	{
		// prevent bad indices
		if(idx < 0) return false;
		// When items is null any idx of 0 or more passes, and the new one-element array ignores
		// idx.
		if(items != null && idx >= items.length) return false;

		boolean rv = false;
		
		if(s != null && s.length () > 1)
			{
			int i = library.indexOfString(items, s);

			if(i == -1)
				{
				if(items == null)
					{
					items = new String[1];
					items[0] = s;
					}
				else
					{
					// This overwrites the entry at idx rather than shifting the rest, so the list
					// length stays the same.
					items[idx] = s;
					}
				
				rv = true;
				}
			}

		return rv;
	}

	// Remove a path from the list.
	public final boolean removeItem(int idx)
	{
		// prevent null object
		if(items == null) return false;
		
		boolean rv = false;
		
		// remove the item (if the index is valid)
		if(idx >= 0 && idx < items.length)
			{
			items = library.removeString(items, idx);

			rv = true;
			}

		return rv;
	}

	// Add a song path to the library (loads tags).
	public final void addToLibrary(String s)
	{
		// Paths already in the library are left alone, but dirty is still set so the artist and
		// album cache is rebuilt next time.
		int n = library.indexOfPath(s);

		if(n == -1)
			{
			library.openAsK750 = app.openAsK750;
			library.addPath(s, app.readTags);
			}

		dirty = true;
	}

	// Get names of the songs in the library that are not marked excluded.
	//   (Their library indices are kept in 'indices'.)
	public final String[] getIncludedNames()
	{
		String[] subSongNames = null;
		int[] songindices = null;
		
		if(library != null && (subSongNames = library.getTitles(true)).length > 0)
			{
			// songindices is library.order itself, so writing -1 into it and shrinking it affects
			// the shared order array.
			songindices = library.order;
			
			for(int i = 0, j = 0; i >= 0 & i < songindices.length; i++)
				{
				// j follows the position in subSongNames, which shrinks as entries go; it is
				// decremented on removal so the next song lands on the same slot.
				if(library.excluded[songindices[i]] == true)
					{
					subSongNames = library.removeString(subSongNames, j);
					songindices[i] = -1;
					j--;
					}

				j++;
				}
			
			// A second pass drops the -1 markers; i is stepped back after each removal so the
			// shifted entry is checked too.
			for(int i = 0; i >= 0 & i < songindices.length; i++)
				{ if(songindices[i] < 0) { songindices = library.removeInt(songindices, i); i--; } if(songindices == null) break; }
			}

		indices = songindices;
		return subSongNames;
	}

	// Get names of the songs in the library that are marked excluded.
	//   (Their library indices are kept in 'indices'.)
	public final String[] getExcludedNames()
	{
		String[] subSongNames = null;
		int[] songindices = null;
		
		if(library != null && (subSongNames = library.getTitles(true)).length > 0)
			{
			songindices = library.order;
			
			for(int i = 0, j = 0; i >= 0 & i < songindices.length; i++)
				{
				// The opposite filter of getIncludedNames: entries that are not excluded are
				// removed.
				if(library.excluded[songindices[i]] == false)
					{
					subSongNames = library.removeString(subSongNames, j);
					songindices[i] = -1;
					j--;
					}

				j++;
				}
			
			for(int i = 0; i >= 0 & i < songindices.length; i++)
				{ if(songindices[i] < 0) { songindices = library.removeInt(songindices, i); i--; } if(songindices == null) break; }
			}

		indices = songindices;
		return subSongNames;
	}

	// Get the cached artist list.
	public final String[] getArtists()
	{
		refreshCache();
		return artists;
	}

	// Get the cached album list.
	public final String[] getAlbums()
	{
		refreshCache();
		return albums;
	}

	// Rebuild the cached artist and album lists if the library changed.
	private void refreshCache()
		{
		// The artist and album lists are rebuilt only after addToLibrary or construction set
		// dirty; otherwise the cached arrays are returned.
		if(dirty == true)
			{
			if(artists != null) { artists = null; albums = null; }
			artists = library.getArtists();
			albums = library.getAlbums();
			dirty = false;
			}
		}
}
