import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The Extras list: lib_items and lib_icons must stay aligned by position.
 */
public final class ExtrasMenu extends List
{
    public ExtrasMenu()
        {
        super("Extras", Choice.IMPLICIT);

        // Define known menu-items for the Extras List...
        String[] lib_items =
            {
            "Download",         // This goes to the download screen.
            "Help",             // This is where you go for help.
            "About"             // This shows you the about screen.
            };

        // Define known file-names of the icon-images.
        //  (Each menu-option is also associated with an icon-image.)
        //  TODO: Somehow fix hardcoded array index association...
        //          Really this is about parallel lists.
        String[] lib_icons =
            {
            "lib_download.png",
            "lib_help.png",
            "lib_about.png"
            };

        // Load and append...
        for(int i = 0; i < lib_items.length; i++)
            {
            // Each icon is loaded from /images/lib/ by the name at the same index as its label.
            Image lib_img = Utils.loadImage("/images/lib/" + lib_icons[i]);
            append(lib_items[i], lib_img);
            }
        }
}
