import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 *
 * Represents the list of folders.
 *
 */
public final class FolderList extends List {
	//-----------------------------Constructor-------------------------------//
    /**
     * Create a new list of folders.
     * @param folders Names of the folders to show.
     */
    public FolderList(String[] folders) { 
    	super("List of folders", List.IMPLICIT);    					
    	// A null or empty array leaves an empty list and skips loading the icon.
    	if (folders == null) return;
    	if (folders.length < 1) return;
    	Image image = Utils.loadImage("/images/pm/pm_dir.png");
		for (int i = 0; i<folders.length; i++){			
			this.append(folders[i], image);    			
    	}			
	}
    
    /**
     * The icon is loaded again on every call.
     */
    public final void appendFolder(String folder) {
    	append(folder, Utils.loadImage("/images/pm/pm_dir.png"));    			
    }
    
    public final void replaceFolder(int index, String folder) {
    	// An index outside zero to size minus one is ignored rather than passed to set.
    	if (index < 0 | index >= this.size()) return;
    	set(index, folder, Utils.loadImage("/images/pm/pm_dir.png"));    			
    }
}
