/*
 * Text box for a new playlist name, limited to 40 characters.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class NewPlaylistBox extends TextBox {
	
	public NewPlaylistBox() {
		super("New playlist", "My playist", 40, TextField.ANY);
	}
	
}
