/**
 *
 * Represents the entry of play list.
 *
 */
public final class ListEntry{
	//-----------------------Fields------------------------------------------//	
	/**
	 * Whether the entry is enabled.
	 */
    public boolean enabled = false;
    /**
	 * The entry name (track).
	 */
    public String name = null;
    /**
	 * Entry path.
	 */
    public String path = null;
    /**
	 * Kind of entry.
	 */
    public String type = null;

}
