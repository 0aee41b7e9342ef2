import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 *
 * Represents the Track Information dialog.
 *
 */
public final class TrackDetailsForm extends Form implements Runnable{	

	//-----------------------------Fields------------------------------------//
	/**
	 * The location of track.
	 */
	private String location;
	/**
	 * The instance of <code>Display</code>.
	 */
	private Display display;
	/**
	 * Passed to the metadata reader to choose how the track is scanned.
	 */
	private boolean openAsK750;
	
	//-----------------------------Constructor-------------------------------//
    /**
     * Create a new form displaying Track Information and fill it
     * in a background thread.
     * @param location The location of track.
     * @param display The display on which the form is shown once filled.
     * @param openAsK750 Passed to the metadata reader to choose how the
     * track is scanned.
     * @see	Display
     */
    public TrackDetailsForm(String location, Display display, boolean openAsK750) {
        super("Information");
        this.location = location;
        this.display = display;
        this.openAsK750 = openAsK750;
        // Reading runs on a new thread so the constructor returns at once.
        Thread t = new Thread(this);
        // No screen change happens until run finishes and calls setCurrent.
        t.start();
    }
    
    //------------------------------Methods-------------------------------//  	
	/**
	 * Run the process.
	 */
	public final void run() {	
		// Without a location nothing is read, so the form shows only the inaccessible notice
		// below.
		if (location != null && location.length() > 0) {
		    
			// Location is appended first, so it stays visible even when the reader finds no
			// metadata.
			this.append(new StringItem("Location:\n", location + "\n"));
			MetadataReader metadataReader = new MetadataReader();
			// The result is ignored. read resets every field first, so a failed read leaves empty
			// fields, which are skipped below, apart from values read before the failure.
			metadataReader.read(location, openAsK750);
			
			// Each field is shown only when non-null and non-empty; a length of zero or less is
			// skipped.
			if (metadataReader.title != null && metadataReader.title.length() > 0)
			    this.append(new StringItem("Title:\n", metadataReader.title + "\n"));			    
			if (metadataReader.artist != null && metadataReader.artist.length() > 0)
			    this.append(new StringItem("Artist:\n", metadataReader.artist + "\n"));
			if (metadataReader.album != null && metadataReader.album.length() > 0)
			    this.append(new StringItem("Album:\n", metadataReader.album + "\n"));
			// An unknown duration is negative and is skipped here.
			if (metadataReader.length > 0)
			    this.append(new StringItem("Length: ", Utils.formatTime(metadataReader.length) + "\n"));
			if (metadataReader.videoSize != null && metadataReader.videoSize.length() > 0)
				this.append(new StringItem("Video size:\n", metadataReader.videoSize + "\n"));
			if (metadataReader.fileType != null && metadataReader.fileType.length() > 0)
			    this.append(new StringItem("File type:\n", metadataReader.fileType + "\n"));
		}
		
		// Size below one means no item was added, which happens only when the location is null or
		// empty.
		if (this.size() < 1) {
			// Form.append(String) adds a StringItem, so every item of this form is a StringItem.
			this.append("It is inaccessible...");
		}
		
		// The form is made current only after filling, so the user never sees it half built.
		display.setCurrent(this);
	}
}
