/*
 * Works through the settings screens (main-menu item 5) of a running KDPlayer: the general form,
 * the file-types form and the scan-folder list. The last test then restarts on the same home. A
 * c/music folder is added beside what MidletHarness.library puts there, so the folder chooser
 * inside c/ lists lib/ and music/. choose selects a row and fire runs a named command.
 * chooseFolder walks a chooser from the c/ root into a named folder and presses Choose. Assertions
 * read both the form widgets and the AppController fields that the forms write.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Settings from the main menu: general settings, types of files, folders for scanning, kept across starts. */
public class SettingsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    KDPlayer midlet;
    AppController app;
    File home;
    List settings;

    @Before public void start() throws Exception {
        home = tmp.newFolder("home");
        MidletHarness.library(home);
        new File(home, ".microemulator/filesystem/c/music").mkdirs();
        midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        app = MidletHarness.app(midlet);
        settings = (List) choose(app.menuScreen.view, 5);
    }

    @After public void stop() throws Exception {
        MidletHarness.stop(midlet);
    }

    Displayable choose(List list, int i) throws Exception {
        return MidletHarness.choose(midlet, list, i);
    }

    Displayable fire(String command, Displayable screen) throws Exception {
        return MidletHarness.menuCommand(midlet, command, screen);
    }

    // the chooser of folders: c/, then the folder named, then Choose
    Displayable chooseFolder(String command, String folder) throws Exception {
        List chooser = (List) fire(command, MidletHarness.current(midlet));
        choose(chooser, 0);
        open(chooser, folder);
        return fire("chooseFolderCommand", chooser);
    }

    void open(List chooser, String folder) throws Exception {
        // When no row matches, nothing is opened and the chooser stays where it is. Passing "none"
        // therefore lets Choose pick the current folder.
        for (int i = 0; i < chooser.size(); i++) if (chooser.getString(i).equals(folder)) { choose(chooser, i); return; }
    }

    /**
     * The fields are set before the form opens, so the form must reflect them. manageBacklight
     * true checks general box 2, and seekLevel 1 selects seek row 1. The same edits are then made
     * twice: Back drops them, leaving readTags false and seekLevel 1. Save applies them: boxes 0
     * and 1 set readTags and autostart, box 2 unchecked clears manageBacklight, open-files row 0
     * sets openAsK750, and seek row 3 becomes seekLevel 3.
     */
    @Test public void generalSettingsShowTheValuesAndSaveSetsThem() throws Exception {
        app.manageBacklight = true;
        app.playback.seekLevel = 1;
        SettingsForm form = (SettingsForm) choose(settings, 0);
        assertFalse(form.generalGroup.isSelected(0) | form.generalGroup.isSelected(1) | form.openFilesGroup.isSelected(0));
        assertTrue(form.generalGroup.isSelected(2));
        assertEquals(1, form.seekTypeGroup.getSelectedIndex());
        form.generalGroup.setSelectedFlags(new boolean[] { true, true, false });
        form.openFilesGroup.setSelectedIndex(0, true);
        form.seekTypeGroup.setSelectedIndex(3, true);
        assertSame(settings, fire("backCommand", form));
        assertFalse(app.readTags);
        assertEquals(1, app.playback.seekLevel);

        form = (SettingsForm) choose(settings, 0);
        form.generalGroup.setSelectedFlags(new boolean[] { true, true, false });
        form.openFilesGroup.setSelectedIndex(0, true);
        form.seekTypeGroup.setSelectedIndex(3, true);
        assertSame(settings, fire("saveCommand", form));
        assertTrue(app.readTags & app.autostart & app.openAsK750);
        assertFalse(app.manageBacklight);
        assertEquals(3, app.playback.seekLevel);
    }

    @Test public void theTypesSavedAreWhatTheChooserLists() throws Exception {
        FileTypesForm form = (FileTypesForm) choose(settings, 1);
        // A fresh form starts with every audio and video type selected.
        assertEquals(Config.audioTypes.length + Config.videoTypes.length, form.getSelectedTypes().length);
        javax.microedition.lcdui.ChoiceGroup audio = (javax.microedition.lcdui.ChoiceGroup) form.get(0);
        javax.microedition.lcdui.ChoiceGroup video = (javax.microedition.lcdui.ChoiceGroup) form.get(1);
        audio.setSelectedFlags(new boolean[audio.size()]);
        video.setSelectedFlags(new boolean[video.size()]);
        audio.setSelectedIndex(0, true);
        video.setSelectedIndex(0, true);
        assertSame(settings, fire("saveCommand", form));
        // Only the first box of each group is left checked, and the saved list is [".mp3",
        // ".3gp"]: audio types first, then video.
        assertArrayEquals(new String[] { ".mp3", ".3gp" }, app.library.fileTypes);

        app.refreshBrowser();
        MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "addFilesCommand"), app.nowPlayingList);
        List chooser = (List) MidletHarness.current(midlet);
        choose(chooser, 0);
        open(chooser, "lib/");
        assertEquals("/c/lib/", chooser.getTitle());
        // Because .wav is no longer a chosen type, the /c/lib/ listing leaves out .wav files.
        assertEquals(4, chooser.size());
        for (int i = 0; i < 4; i++) assertFalse(chooser.getString(i).endsWith(".wav"));

        // A form built with a selection reports it in group order, all audio then all video,
        // whatever order it was given in: ".wav", ".midi", ".mp4".
        form = new FileTypesForm(Config.audioTypes, Config.videoTypes, new String[] { ".wav", ".mp4", ".midi" });
        assertArrayEquals(new String[] { ".wav", ".midi", ".mp4" }, form.getSelectedTypes());
    }

    @Test public void foldersAreAddedChangedAndDeleted() throws Exception {
        FolderList folders = (FolderList) choose(settings, 2);
        assertEquals(0, folders.size());
        List chooser = (List) fire("addCommand", folders);
        // folders only, and Back at the roots leaves the list as it was
        choose(chooser, 0);
        assertEquals(2, chooser.size());
        fire("backCommand", chooser);
        // The first Back goes from c/ up to the roots. The second Back leaves the chooser and
        // returns to the list without adding anything.
        assertSame(folders, fire("backCommand", chooser));
        assertEquals(0, folders.size());

        assertSame(folders, chooseFolder("addCommand", "lib/"));
        // Choosing lib/ a second time does not add a row, so after music/ there are two folders.
        assertSame(folders, chooseFolder("addCommand", "lib/"));
        assertSame(folders, chooseFolder("addCommand", "music/"));
        assertEquals(2, folders.size());
        assertEquals("/c/music/", folders.getString(1));
        assertArrayEquals(new String[] { "/c/lib/", "/c/music/" }, app.getFolders());

        folders.setSelectedIndex(0, true);
        // There is no folder called "none", so the chooser stays in c/ and row 0 changes to "/c/".
        chooseFolder("changeCommand", "none");
        assertEquals("/c/", folders.getString(0));
        folders.setSelectedIndex(1, true);
        fire("deleteCommand", folders);
        assertArrayEquals(new String[] { "/c/" }, app.getFolders());
        assertEquals(1, folders.size());
        assertSame(settings, fire("backCommand", folders));
    }

    /**
     * Settings are set directly on the controller and closePlayer is called. The restart must then
     * read them back and scan /c/lib/ for .mp3 files only. That scan gives three tracks whose
     * artists are Ann and Bob.
     */
    @Test public void theSettingsAreKeptAndTheNextStartScansWithThem() throws Exception {
        choose(settings, 2);
        chooseFolder("addCommand", "lib/");
        app.readTags = true;
        app.autostart = true;
        app.playback.seekLevel = 3;
        app.library.fileTypes = new String[] { ".mp3" };
        // autostart needs something to play, so the playlist is given one file whose tag title is
        // checked after the restart.
        app.playback.setPlaylist(new String[] { "/c/lib/ann_sun.mp3" });
        app.closePlayer();

        midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        app = MidletHarness.app(midlet);
        assertTrue(app.readTags & app.autostart);
        assertEquals(3, app.playback.seekLevel);
        assertArrayEquals(new String[] { "/c/lib/" }, app.getFolders());
        assertArrayEquals(new String[] { ".mp3" }, app.getFileTypes());
        // the three tagged files of the folder, scanned with their tags
        assertEquals(3, app.library.library.size);
        assertArrayEquals(new String[] { "Ann", "Bob" }, app.library.getArtists());
        // Polls for up to 100 × 20 ms = 2 s for autostart to begin playback.
        for (int i = 0; i < 100 && !app.playback.isStarted(); i++) Thread.sleep(20);
        assertTrue(app.playback.isStarted());
        assertEquals("Morning", app.playback.title);
    }
}
