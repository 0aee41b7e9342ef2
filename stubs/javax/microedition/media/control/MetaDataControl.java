// Stand-in for the phone's media engine: the JSR-135 MetaDataControl that MicroEmulator lacks,
// with the members this program calls.
package javax.microedition.media.control;

public interface MetaDataControl extends javax.microedition.media.Control {

	String AUTHOR_KEY = "author";
	String TITLE_KEY = "title";

	String[] getKeys();

	String getKeyValue(String key);
}
