/*
 * Shows a fixed settings menu with one entry per label, each paired with the icon path at the same
 * index.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class SettingsList extends List {

    private final String[] labels = new String[] {
        "General settings",
        "Types of files",
        "Folders for scanning"
    };

    private final String[] icons = new String[] {
        "/images/lib/lib_settings.png",
        "/images/lib/lib_settings.png",
        "/images/lib/lib_settings.png"
    };

    public SettingsList() {
        super("Settings", Choice.IMPLICIT);

        for (int i = 0; i < this.labels.length; i++) {
            try {
                // If an icon fails to load, the exception skips the whole append, so that label is
                // left out of the menu.
                this.append(this.labels[i], Image.createImage(this.icons[i]));
            } catch (Exception ex) {
            }
        }

    }

}
