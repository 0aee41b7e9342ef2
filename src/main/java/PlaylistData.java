import java.util.Random;

// PlaylistData holds the playlists and the encoded song entries of each one.
//   (Entries are stored as '*'-terminated tokens in one string per playlist.)
public final class PlaylistData
{
	// The names of the playlists.
	public String names[];
	
	// A big long delimited string containing the names of the songs in each playlist.
	public String[] nameCodes;
	
	// A similar data-structure to nameCodes; but it's about indices.
	//    (Here the indices of known songs are stored; in the context of each playlist.)
	// The indices point to names in the controller's library;
	// Get the name by indexing the list.
	public String[] indexCodes;

	// The time-stamps of when each playlist was created.
	public long[] timestamps;

	// The number of songs in each playlist.
	public int[] counts;

	// A reference to the music list whose library is used.
	private MusicList musicList;

	// If no music list is passed in, a new one is created.
	public PlaylistData(MusicList a)
		{
		// With a null argument a fresh MusicList is made, but its library stays null until load()
		// runs.
		super();

		// cache the link to the music list
		if(a != null) musicList = a;
		else musicList = new MusicList(null);
		}

	// Get the names of the playlists (without the first entry).
	//   returns: (array of objects) names of playlists
	public final String[] getPlaylistNames()
		{
		if(names == null) return null;
		// Entry 0 is left out; with names of length 3, two names are returned, namely names[1] and
		// names[2].
		String[] rv = new String[names.length - 1];

		for(int i = 1; i < names.length; i++)
			{ rv[i - 1] = names[i]; }

		return rv;
		}

	// Get the number of playlists (without the first entry).
	//   returns: (integer) number of playlists
	public final int size()
		{
		if(names != null) return (names.length - 1);
		return 0;
		}

	// Append a new playlist.
	public final byte addPlaylist(String name)
		{
		// fail if this is "null"
		if(name == null) return 1;
		// An empty name is allowed only while no playlist exists yet, so the very first entry may
		// have an empty name.
		if(names != null && name.length() < 1) return 2;

		// pickup if this playlist already exists
		int i = musicList.library.indexOfString(names, name);
		if(i != -1) return 3;

		int j = 0;

		// append or alloc for the first time
		if(names != null) j = names.length;
		// All five parallel arrays grow together by one slot, so each index j refers to the same
		// playlist in every array.
		names = MusicLibrary.resizeStrings(names, j + 1);
		
		names[j] = name;
		timestamps = MusicLibrary.resizeLongs(timestamps, j + 1);
		timestamps[j] = System.currentTimeMillis();

		counts = MusicLibrary.resizeInts(counts, j + 1);
		counts[j] = 0;

		indexCodes = MusicLibrary.resizeStrings(indexCodes, j + 1);
		indexCodes[j] = "";

		nameCodes = MusicLibrary.resizeStrings(nameCodes, j + 1);
		nameCodes[j] = "";

		return 0;
		}

	// Rename a playlist.
	public final byte renamePlaylist(int idx, String name)
		{
		// fail if this is "null"
		if(name == null) return 1;
		// This check runs before names is used, so renaming while names is null throws at the
		// bounds check below.
		if(name.length() < 1) return 2;

		// prevent OOB
		if(idx < 0 | idx >= names.length) return 2;
			
		// pickup if this playlist already exists
		int i = musicList.library.indexOfString(names, name);
		// The duplicate check also matches the playlist's own current name, so renaming to the
		// same name returns 3.
		if(i != -1) return 3;

		// rename
		names[idx] = name;
		return 0;
		}

	// Remove a playlist (the first entry can't be removed).
	public final byte removePlaylist(int idx)
		{
		// prevent OOB
		if(idx < 1 | idx >= names.length) return 1;

		// remove the corresponding item in the arrays
		names = musicList.library.removeString(names, idx);
		// The same idx is removed from every parallel array so they stay aligned.
		timestamps = musicList.library.removeLong(timestamps, idx);
		counts = musicList.library.removeInt(counts, idx);
		indexCodes = musicList.library.removeString(indexCodes, idx);
		nameCodes = musicList.library.removeString(nameCodes, idx);

		return 0;
		}

	// Add entries to a playlist.
	//   (This function updates both of its 'codes'.)
	public final void addEntries(int idx, String[] names)
	{
		// fail if any of these are null
		if(this.names == null) return;
		// Index 0 is accepted here, unlike in removePlaylist.
		if(idx < 0 | idx >= this.names.length) return;
		if(names == null) return;
		
		// counts is raised by the full length of the array even if some entries are null.
		int n = names.length;
		if(n < 1) return;
		
		// collect counts
		counts[idx] += n;
		
		// allocate stack and copy over old memory
		StringBuffer total = new StringBuffer(), str = new StringBuffer();
		total.append(indexCodes[idx]);
		str.append(nameCodes[idx]);

		// rebuild
		for(int i = 0; i < n; i++)
			{
			// pickup items
			String s = names[i];
			
			// find first
			int j = musicList.library.indexOfPath(s);

			// if item does not exist, "adds" it to the library...
			if(j != -1)	{ total.append(j + "*"); }
			else { musicList.addToLibrary(s); total.append((musicList.library.size - 1) + "*"); }

			// collect strings
			str.append(s + "*");

			// Garbage collection is requested after every entry added.
			System.gc();
			}
		
		// store the new codes
		indexCodes[idx] = total.toString();
		nameCodes[idx] = str.toString();

		return;
	} // End of AddEntries() function...

	// Remove an entry of a playlist.
	//   (This function updates both of its 'codes'.)
	//   idx: Index of playlist
	//   song: Index of entry to remove in playlist idx
	public final void removeEntry(int idx, int song)
	{
		// fail if any of these are null
		if(names == null) return;
		if(idx < 0 | idx >= names.length) return;
		// song is bounded by counts, so counts must match the number of '*' tokens in both code
		// strings.
		if(song < 0 | song >= counts[idx]) return;

		// collect names and indices of idx
		String namestr = nameCodes[idx], indexstr = indexCodes[idx];

		// obtain adjusted string
		namestr = removeToken(namestr, song);
		indexstr = removeToken(indexstr, song);

		// put adjusted string back
		nameCodes[idx] = namestr;
		indexCodes[idx] = indexstr;

		// decrement counts of idx and return
		counts[idx]--;
		return;
	} // End of removeEntry() function...

	// Rearrange the contents of a playlist.
	// 
	//   idx: Playlist effected.
	//   mode: Type of rearrangement.
	//		1: Sort by title.
	//		2: Sort by artist.
	//		3: Sort by album.
	//		4: Sort by file name.
	//		5: Scramble.
	//		6: Reverse.
	//   song: Current song index; the returned value is its new index.
	public final int reorderEntries(int idx, int mode, int song)
	{
		// use the initial value of sng
		int rv = song;
		
		// fail if any of these are null
		if(names == null) return song;
		if(idx < 0 | idx >= names.length) return song;

		// prevent OOB indexing
		if(song < 0) rv = 0;

		// get indices of playlists
		int[] songs = parseIndices(indexCodes[idx], counts[idx]);
		// songs and paths are parallel; every reorder below swaps both so each index still
		// matches its path.
		String[] paths = splitTokens(nameCodes[idx], counts[idx]);

		// This block reverses the list.
		int qsize = songs.length;

		if(mode == 6)
			{
			// Reversing maps position p to qsize-1-p; with 5 songs, song 1 becomes 3.
			rv = qsize - song - 1;
			reverseInts(songs);
			reverseStrings(paths);
			}
		
		// This block does a random sort.
		else if(mode == 5)
			{
			// rand gen
			Random rand = new Random();

			for(int j = 0; j < songs.length; j++)
				{
				// Java's % keeps the sign of the dividend, hence the negation below; every slot j
				// is swapped with a random slot rnd.
				int rnd = rand.nextInt() % qsize;

				if(rnd < 0) rnd *= -1;
				
				// swap two ints
				int k = songs[j];
				songs[j] = songs[rnd]; songs[rnd] = k;

				// swap two strings
				String l = paths[j];
				paths[j] = paths[rnd]; paths[rnd] = l;
			
				// fix song index
				if(j == rv) rv = rnd;
				else if(rnd == rv) rv = j;
				} // End of scramble block...
			}
		
		// This block does a normal sort.
		else
			{
			// pick sort-style
			String[] q = new String[songs.length];

			// q holds one sort key per entry; modes 1 to 4 pick where the key comes from.
			if(mode == 4)
				for(int j = 0; j < q.length; j++)
					 q[j] = Utils.getBaseName(paths[j]);

			if(mode == 3)
				for(int j = 0; j < q.length; j++)
					 q[j] = musicList.library.albums[songs[j]];

			if(mode == 2)
				for(int j = 0; j < q.length; j++)
					 q[j] = musicList.library.artists[songs[j]];

			if(mode == 1)
				q = musicList.library.getTitlesAt(songs);

			// sort queue
			IndexSorter sort = new IndexSorter();
			
			// sort
			int[] order = sort.sort(q);
			int[] o = new int[songs.length];
			String[] s = new String[songs.length];
			// qsize is reused here to hold the new position of the current song, defaulting to rv.
			qsize = rv;
			
			for(int j = 0; j < o.length; j++)
				{
				// order[j] is the old position that moves to position j; the current song is
				// tracked by its old position.
				o[j] = songs[order[j]];
				s[j] = paths[order[j]];
				if(order[j] == rv) qsize = j; // track new song idx
				}
			
			rv = qsize;
			songs = o;
			paths = s;
			} // end normal sort block
		
		// re-encode the song list
		indexCodes[idx] = encodeIndices(songs);
		nameCodes[idx] = joinTokens(paths);
		
		if(rv < 0) rv = 0;
		
		return rv;
		}

	// Rebuild the index-entries of all playlists from their name-entries.
	//   (Songs not yet in the library are added to it.)
	public final void rebuildIndices()
		{
		// fail if playlists are null
		if(names == null) return;

		indexCodes = null;
		// indexCodes is rebuilt from scratch to names.length empty strings before filling.
		indexCodes = MusicLibrary.resizeStrings(indexCodes, names.length);
		for(int i = 0; i < indexCodes.length; i++) indexCodes[i] = "";

		// fill index codes
		int l = names.length;
		StringBuffer str = null;
		
		for(int i = 0; i < l; i++)
			{
			// get codes & space
			String[] q = splitTokens(nameCodes[i], counts[i]);
			// splitTokens returns null for a count below 1, so empty playlists keep "".
			if(q != null)
				{
				int m = q.length;
				str = new StringBuffer();
				str.append(indexCodes[i]);
				
				// get song indices from library
				for(int j = 0; j < m; j++)
					{
					// pickup items
					String s = q[j];
					
					// find first
					int k = musicList.library.indexOfPath(s);
					
					// if item does not exist, "adds" it to the library...
					if(k != -1)	{ str.append(k + "*"); }
					else { musicList.addToLibrary(s); str.append((musicList.library.size - 1) + "*"); }
					} // end library query block
				
				indexCodes[i] = str.toString();
				}
			
			// collect garbage every third playlist
			if(i % 3 == 0)
				{ System.gc(); }
			}
		} // End of rebuildIndices() function...

	// Get an array of the song-indices of a playlist.
	public final int[] getEntryIndices(int idx)
	{
		// fail if any of these are null
		if(names == null) return null;
		if(idx < 0 | idx >= names.length) return null;

		int count = counts[idx];
		int[] rv = parseIndices(indexCodes[idx], count);

		return rv;
	} // End of getEntryIndices() function...

	//  General (String) Utilities
	//-------------------------------------------------

	// Parse an int array from an encoded string.
	private static int[] parseIndices(String a, int count)
		{
		// A count below 1 yields null rather than an empty array.
		if(a == null | count < 1) return null;

		// prep
		int[] rv = new int[count];
		int idx = 0;
		String s = null;

		// extract the indices from the string...
		for(int i = 0, j = 0; i >= 0 & i < a.length(); i++)
			{
			// pickup next token in string
			if(a.charAt(i) == '*')
				{
				s = a.substring(j, i);
				// Each token must be a decimal integer, or Integer.valueOf throws
				// NumberFormatException.
				rv[idx] = Integer.valueOf(s).intValue();
				
				// update offset
				idx++;
				j = i + 1;
				} // end string token block

			// idx > count is checked only after rv[idx] is written, so more tokens than count
			// cause an out-of-bounds write first.
			if(idx > count) break;
			} // end index looping block
		
		return rv;
		} // end parseIndices() function...

	// Encode a string from an integer array. The opposite of parseIndices().
	private static String encodeIndices(int[] a)
	{
		// pickup null array
		if(a == null) return "";

		StringBuffer rv = new StringBuffer();
		int l = a.length;		
		if(l < 1) return "";

		for(int i = 0; i < l; i++)
			{
			// collect each string
			String s = Integer.toString(a[i]);

			// Encoding [3, 7] gives "3*7*"; every token, including the last, ends with '*'.
			rv.append(s + '*');
			}

		return rv.toString();
	}

	// Parse a string array from an encoded string.
	private static String[] splitTokens(String a, int size)
		{
		if(a == null | size < 1) return null;

		// prep
		String[] rv = new String[size];
		int idx = 0;
		String s = null;
		
		for(int i = 0, j = 0; i >= 0 & i < a.length(); i++)
			{
			if(a.charAt(i) == '*')
				{
				s = a.substring(j, i);
				rv[idx] = s;
				idx++;
				j = i + 1;
				}

			if(idx > size) break;
			}
		
		return rv;
		}

	// Concatenate an array of tokens into a string.
	private static String joinTokens(String[] a)
		{
		// pickup null array
		String rv = "";		
		if(a == null) return rv;

		// count items in array
		int l = a.length;
		if(l < 1) return rv;

		// collect tokens into string
		for(int i = 0; i < l; i++)
			{
			String s = rv;
			// Each pass builds a new String, so the cost grows with the square of the total
			// length.
			rv = s + a[i] + '*';
			}

		return rv;
		}

	// Remove the 'n'th token from an encoded string.
	// (Helper function for 'removeEntry()'.)
	private static String removeToken(String from, int n)
		{
		// try to get offset
		String oldarr = from;
		int i = 0;		
		int o = 0, count = 0, l = oldarr.length();
		
		for(i = 0; i < l; i++)
			{
			// find end-character
			if(from.charAt(i) == '*' )
				{
				// pickup!
				if(count == n)
					{
					// o is the start of token n, so "a*b*c*" with n=1 gives "a*" plus "c*".
					String head = from.substring(0, o);
					String tail = from.substring(i + 1, l);
					
					from = head + tail;
					return from;
					}

				count++;
				o = i + 1;
				}
			}

		// If there are fewer than n+1 tokens, the string is returned unchanged.
		return oldarr;
		}
	
	// Reverse the integers of an integer array.
	private static void reverseInts(int[] a)
		{
		int l = a.length, r = l - 1;
		
		// The loop meets in the middle, so the centre element of an odd-length array stays put.
		for(int i = 0; i < r; i++, r--)
			{
			int j = a[i]; a[i] = a[r]; a[r] = j;
			}
		}

	// Reverse the strings of a string array.
	private static void reverseStrings(String[] a)
		{
		int l = a.length, r = l - 1;
		
		for(int i = 0; i < r; i++, r--)
			{
			String s = a[i]; a[i] = a[r]; a[r] = s;
			}
		}
} // End of PlaylistData class...
