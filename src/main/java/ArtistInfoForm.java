import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * ArtistInfoForm shows an artist, their albums and how many tracks they have
 */
public final class ArtistInfoForm extends Form
{
    /**
     * When albums is null or empty, the Albums item is left out.
     */
    public ArtistInfoForm(String artist, String[] albums, int count)
    {
		super("Information");
		// A null artist is shown as the text "null".
		append(new StringItem("Artist:\n", artist + '\n'));
		if (albums != null && albums.length > 0)
		{
			StringBuffer b = new StringBuffer();
			// Every album, the last included, ends with a newline.
			for (int i = 0; i < albums.length; i++)
				b.append(albums[i] + "\n");
			append(new StringItem("Albums:\n", b.toString()));
		}
		// The leading space separates the count from the label on the same line.
		append(new StringItem("Count tracks:", " " + count));
	}
}
