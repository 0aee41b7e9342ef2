import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// The PlaylistsMenu is a menu for the app's playlist collections.
//   (The class serves as the list of playlists; not the actual data.)
public final class PlaylistsMenu extends List
{
	public PlaylistsMenu()
		{
        super("Playlists", Choice.IMPLICIT);
		
        // Define known "New playlist" item.
        Image playlistimg = Utils.loadImage("/images/lib/lib_newpl.png");
        
        // "New playlist" always sits at index 0 of this menu, so playlist entries appended later
        // start at index 1.
        append("New playlist", playlistimg);
		} // End of main constructor...
		
	// Add a playlist entry to the menu.
	public final void addPlaylistItem(String name)
		{
		// Define known ListItem.
        Image itemimg = Utils.loadImage("/images/lib/lib_pl.png");

        append(name, itemimg);
		}
}
