/*
 * Form that shows an album's directory name and its track count as two labelled text items.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AlbumInfoForm extends Form {
	
	public AlbumInfoForm(String dirName, int tracks) {
		super("Information");
		this.append(new StringItem("Album:\n", dirName + '\n'));
		this.append(new StringItem("Count tracks:", " " + tracks));
	}
	
}
