import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// The MainMenu is the main home-screen.
//
// It shows the different options this audio-player provides...
//    (playlists, settings, extras, etc.) .
public final class MainMenu extends List
{
	public MainMenu()
		{
	        // IMPLICIT means selecting an item fires the list's select command directly.
	        super("KD Player v0.5.6", Choice.IMPLICIT );

            // Define known menu-items of the Main Menu...
	        String[] lib_items = 
				{
				"Now playing",      // This is the current playback.
				"Music",            // This lists your music.
				"Video",            // This lists your video files.
				"Extras",           // This links to extra information and functions.
				"Playlists",        // This shows your playlists.
				"Settings"          // This leads to the settings menu.
				};

	        // Define known file-names of the icon-images.
	        //  (Each menu-option is also associated with an icon-image.)
            //  TODO: Somehow fix hardcoded array index association...
            //          Really this is about parallel lists.
	        String[] lib_icons = 
				{
				"lib_now.png",
				"lib_music.png",
				"lib_video.png",
				"lib_other.png",
				"lib_pl.png",
				"lib_settings.png"
				};

			// Load and append...
	        for(int i = 0; i < lib_items.length; i++)
				{
		        // lib_items and lib_icons are matched by position, so both arrays must keep the
		        // same order and length.
		        Image lib_img = Utils.loadImage("/images/lib/" + lib_icons[i]);
		        append(lib_items[i], lib_img);
		        }
		} // End of main constructor...
} // End of Main Menu class...
