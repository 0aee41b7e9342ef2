/**
 * The texts of the Help form: the player's keys, how to add music and what the settings do.
 */
public final class HelpContent {

	/**
	 * A line break for joining these texts.
	 */
	public final String ln = "\n";

	public final String control = "Management of a player:\n";
	/**
	 * Each entry reads [hardware key/number key]-action; the text only describes the keys, so it
	 * has to be edited by hand when the keys change.
	 */
	public final String controlText = "[Fire/5]-play/pause\n[Left/4]-previous track (seek back)\n"
			+ "[Right/6]-next track (seek forward)\n[Up/2]-up volume\n[Down/8]-down volume\n"
			+ "[1]-now playlist\n[3]-exit\n[7]-shuffle\n[9]-repeat\n[0]-main menu\n[*]-minimize\n"
			+ "[#]-blocking of the keyboard\n[Left soft]-stop\n[Right soft]-menu\n";

	public final String faq = "How to add music:\n";
	/**
	 * Refers to menu entries by their shown names, Add files and Settings - Folders for scanning.
	 */
	public final String faqText = "In Now playing choose Add files and pick files or a whole folder. "
			+ "Or add folders in Settings - Folders for scanning: they are scanned at the next start "
			+ "and fill Music and Video.\n";

	public final String update = "Settings:\n";
	/**
	 * Explains each setting and the seek and file type choices in one paragraph.
	 */
	public final String updateText = "Read tags: titles, artists and albums from the files' tags. "
			+ "Autostart: play the last track at start. Management of flash backlight: keeps the light "
			+ "on while a video plays. As on SE k750: opens files through their stream and reads "
			+ "ID3v1 tags. Seek type: the step of holding 4 or 6. Types of files: what the lists show.\n";
}
