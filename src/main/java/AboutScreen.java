/*
 * A form titled About showing two fixed lines: the player's name with its version, and what it
 * plays.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AboutScreen extends Form {

	public AboutScreen() {
		super("About");
		append(new StringItem(null, "KD Player v0.5.6\n"));
		append(new StringItem(null, "A player of music and video for MIDP 2.0 phones.\n"));
	}
}
