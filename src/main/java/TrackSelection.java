public final class TrackSelection
{
	// the track-selection we're using (the first playlist)...
	private int[] indices;
	private String[] names;
	/**
	 * stale forces the next refresh() to reread playlist 0 and its titles.
	 */
	private boolean stale;
	public int selectedIndex = 0;
	public int count = 0;
	
	// the reverse link to the app...
	public AppController app;

	// constructor...
	public TrackSelection(AppController a)
		{
		super();

		// cache the link to the app
		app = a;
		stale = true;
		}

	// update our track selection (if it's stale)...
	public final void refresh()
		{
		if(stale)
			{
			// we call into the playlists "catalog" for this..
			indices = app.playlistReader.getEntryIndices(0);
				names = app.library.library.getTitlesAt(indices);
			
			// count is copied from playlistReader.counts[0] at refresh time and is not updated by
			// other changes.
			count = app.playlistReader.counts[0];
			stale = false;
			}
		} // refresh() end...

	// get an array of the names...
	public final String[] getSelectedNames()
		{
		refresh(); // updates the names... (or gets them).
		
		return names;
	} // getSelectedNames() end...
	
	// append tracks to the selection...
	public final void addNames(String[] paths)
	{
		if(paths != null)
	        {
	        if(paths.length > 0)
	            {
				// The names are appended to playlist 0, so new songs are added to the library as
				// well.
				app.playlistReader.addEntries(0, paths);
	            stale = true;
	            refresh();
	            }
	        }
		} // addNames() end...

		
	// remove the track at index i from the selection...
	public final void removeEntry(int i)
	{
		if(i >= 0 & i < app.playlistReader.counts[0])
			{
			app.playlistReader.removeEntry(0, i);
			stale = true;
			refresh();
			}
	} // removeEntry() end...
	
	
	// replace the selection with the given library indices...
	public final void setSelectedIndices(int[] libraryIndices)
		{
		if(libraryIndices != null)
	        {
	        if(libraryIndices.length > 0)
	            {
	            try
	                {
	                selectedIndex = 0;
				count = 0;
					
					// Only counts, indexCodes and nameCodes of playlist 0 are reset; selectedIndex
					// returns to 0.
					app.playlistReader.counts[0] = 0;
					app.playlistReader.indexCodes[0] = "";

					// allocate stacks for each field
					StringBuffer namestr = new StringBuffer(), indexstr = new StringBuffer();
					
					for(int i = 0; i < libraryIndices.length; i++)
						{
						// skip invalid indices
						if(libraryIndices[i] < 0) continue;
						
						// the path of the song and "*".
						namestr.append(
							app.library.library.paths[libraryIndices[i]] + '*'
							);
						
						// Negative indices were skipped above, so counts[0] equals the number of
						// tokens written.
						indexstr.append(libraryIndices[i] + "*");
						
						// the number of songs...
						app.playlistReader.counts[0] = app.playlistReader.counts[0] + 1;
						} // end of construction loop!...
					
					// store the encoded names and indices...
					app.playlistReader.nameCodes[0] = namestr.toString();
					app.playlistReader.indexCodes[0] = indexstr.toString();
					
					} // end of try...

					// an error has occured...
				catch(Exception e)
					{
					// fix our counts and indices...
					app.playlistReader.counts[0] = 0;
					// On any exception, playlist 0 is left empty rather than half-built.
					app.playlistReader.indexCodes[0] = "";
					app.playlistReader.nameCodes[0] = "";

					// notify the user that an error has occured...
					app.showAlert("Error", "Error #1!", null, null);
					}

				// update the playlist...
				stale = true;
				refresh();
				} // end exception handling...
			} // end general handling...
	} // setSelectedIndices() end...

public final void reorder(int mode)
	{
	if(count > 1)
		{
		// mode is one of the reorderEntries modes 1 to 6; the cursor follows the moved song.
		selectedIndex = app.playlistReader.reorderEntries(0, mode, selectedIndex);
		stale = true;
		}
	} // END OF THE reorder() function...

public final String getNameAt(int i)
	{
	if(i >= 0 & i < app.playlistReader.counts[0])
		{
		// make sure the data is "up-to-date"
		refresh();

		// refresh() has just run, so indices holds playlist 0's library indices.
		int j = indices[i];

		if(j >= 0 & j < app.library.library.size)
			{
			return app.library.library.paths[j];
			}

		return null;
		}

	return null;
	}

// checks if a track is excluded manually by the user...
public final boolean isExcludedAt(int i)
	{
	if(i >= 0 & i < app.playlistReader.counts[0])
		{
		// make sure the data is "up-to-date"
		refresh();

		int j = indices[i];

		if(j >= 0 & j < app.library.library.size)
			{
			// The result reports the excluded flag at library index j.
			return app.library.library.excluded[j];
			}

		return false;
		}

	return false;
	}

public final void setCursor(int i)
	{
	// set the selected index... (if it's in-range).
	if(i >= 0 & i < app.playlistReader.counts[0])
		{
		selectedIndex = i;
		}
	} // setCursor() end...
} // end of class...
