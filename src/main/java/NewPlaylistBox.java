import javax.microedition.lcdui.TextBox;

public final class NewPlaylistBox extends TextBox {
	
	public NewPlaylistBox() {
		// Limits the name to 40 characters. Constraint 0 allows any text.
		super("New playlist", "My playist", 40, 0);
	}
	
}
