/*
 * Builds a fixed Form titled Download that shows one StringItem carrying placeholder advertising
 * text and a contact line; it holds no state and adds no commands.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class DownloadForm extends Form {
	
	public DownloadForm() {
		
		super("Download");

		String info = "Here there could be your advertising with the reference " +
					"to a wap-site or other resource with an opportunity of " +
					"loading of music or other mobile content. \n" +
					"To communicate with me it is possible having written on contact@mail.example.";

		append(new StringItem("Download:\n", info));
	}

}
