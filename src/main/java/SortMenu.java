import javax.microedition.lcdui.List;

public final class SortMenu extends List{
	/**
	 * Sorting modes shown in the list.
	 */
	private final String[] sortOptions = {"Sort by title", "Sort by artist", "Sort by album", "Sort by filename", "Randomize list", "Reverse list"};
	
    /**
     * Create a list of sorting modes.
     */
    public SortMenu() {super("Sort", List.IMPLICIT);
    	// Entries are appended in array order, so a selected index maps straight to sortOptions.
    	for (int i = 0; i < sortOptions.length; i++) {this.append(sortOptions[i],null);
    	}
    }
}
