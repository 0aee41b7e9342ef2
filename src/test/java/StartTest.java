/*
 * Runs KDPlayer through MidletHarness on a home whose c/music holds two wav files, a text file and
 * an empty subfolder. It checks start-up, the now-playing list with its file chooser, the Extras
 * menu, saving on Exit, Config's write-then-read round trip, and FileScanner on its own. addFiles
 * goes from the now-playing list's Add files command into c/music/, then adds either all files or
 * the row after sub/. The restart tests call MidletHarness.start again on the same home and
 * compare what the new AppController reads back.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The build-and-start jobs: main menu, now-playing list with the file chooser, Extras, saving at exit. */
public class StartTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    KDPlayer midlet;
    AppController app;
    File home;

    @Before public void start() throws Exception {
        home = tmp.newFolder("home");
        File music = new File(home, ".microemulator/filesystem/c/music");
        music.mkdirs();
        MidletHarness.wav(new File(music, "beta.wav"), 1);
        MidletHarness.wav(new File(music, "alpha.wav"), 1);
        // notes.txt is not a media type and sub is a folder, so the chooser in music/ shows sub/
        // and the two .wav files only.
        new File(music, "notes.txt").createNewFile();
        new File(music, "sub").mkdir();
        midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        app = MidletHarness.app(midlet);
    }

    @After public void stop() throws Exception {
        MidletHarness.stop(midlet);
    }

    // Now playing -> Add files -> c/ -> music/, then All files or one file
    private void addFiles(boolean all) throws Exception {
        MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "addFilesCommand"), app.nowPlayingList);
        List chooser = (List) MidletHarness.current(midlet);
        assertEquals("c/", chooser.getString(0));
        // The first select opens c/ and the second opens its only folder, music/.
        MidletHarness.select(midlet, app.menuScreen, chooser, 0);
        MidletHarness.select(midlet, app.menuScreen, chooser, 0);
        assertEquals("/c/music/", chooser.getTitle());
        // the subfolder first, then the files of the chosen types only
        assertEquals(3, chooser.size());
        assertEquals("sub/", chooser.getString(0));
        if (all) MidletHarness.fire(midlet, app.menuScreen, MidletHarness.command(app.menuScreen, "allFilesCommand"), chooser);
        else MidletHarness.select(midlet, app.menuScreen, chooser, 1);
    }

    @Test public void startsOnTheMainMenuAfterLoading() throws Exception {
        assertNotNull(app.load_screen);
        // The load screen exists right after start, and the main menu must become current within 3
        // s.
        assertSame(app.menuScreen.view, MidletHarness.waitForCurrent(midlet, MainMenu.class, 3000));
    }

    @Test public void nowPlayingAddsInformsDeletesSortsAndGoesBack() throws Exception {
        MidletHarness.select(midlet, app.menuScreen, app.menuScreen.view, 0);
        assertSame(app.nowPlayingList, MidletHarness.current(midlet));
        addFiles(true);
        assertSame(app.nowPlayingList, MidletHarness.current(midlet));
        assertEquals(2, app.browser.count);
        // Adding one file that is already listed still raises the count from 2 to 3, so the
        // now-playing list keeps repeats.
        addFiles(false);
        assertEquals(3, app.browser.count);
        // a cancel: Back at the roots adds nothing
        MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "addFilesCommand"), app.nowPlayingList);
        MidletHarness.fire(midlet, app.menuScreen, MidletHarness.command(app.menuScreen, "backCommand"), MidletHarness.current(midlet));
        assertEquals(3, app.nowPlayingList.size());

        app.nowPlayingList.setSelectedIndex(0, true);
        MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "infoCommand"), app.nowPlayingList);
        Form info = MidletHarness.waitForCurrent(midlet, TrackDetailsForm.class, 3000);
        // The first item of the details form holds the track's path.
        assertTrue(((javax.microedition.lcdui.StringItem) info.get(0)).getText().indexOf("/c/music/") >= 0);
        MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "trackBackCommand"), info);

        app.nowPlayingList.setSelectedIndex(2, true);
        // Deleting row 2 shrinks both browser.count and the visible list to 2.
        MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "deleteCommand"), app.nowPlayingList);
        assertEquals(2, app.browser.count);
        assertEquals(2, app.nowPlayingList.size());

        // randomized, by artist, album, file name, title (alpha first), then reversed (alpha last)
        int[] modes = { 4, 1, 2, 3, 0, 5 };
        // Each pass opens the sort list, selects a mode, confirms it with selectCommand, and
        // expects the now-playing list back.
        for (int k = 0; k < modes.length; k++) {
            int mode = modes[k];
            MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "sortCommand"), app.nowPlayingList);
            List sort = (List) MidletHarness.current(midlet);
            sort.setSelectedIndex(mode, true);
            MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "selectCommand"), sort);
            assertSame(app.nowPlayingList, MidletHarness.current(midlet));
            // Mode 0 is the only point where the order is checked mid-loop. The randomized order
            // is not fixed, and the later modes are judged by the final check.
            if (mode == 0) assertTrue(app.browser.getNameAt(0).endsWith("alpha.wav"));
        }
        assertTrue(app.browser.getNameAt(1).endsWith("alpha.wav"));
        // Rows show the file name without ".wav", so the row ends with "alpha".
        assertTrue(app.nowPlayingList.getString(1).endsWith("alpha"));

        MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "backCommand"), app.nowPlayingList);
        // Back from the now-playing list goes to the player canvas rather than the main menu.
        assertSame(app.playerScreen, MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000));
    }

    @Test public void extrasShowsItsThreeScreens() throws Exception {
        // Main-menu item 3 is Extras. Rows 0 to 2 open Download, Help and About, Back from each
        // returns to Extras, and Back from Extras returns to the main menu.
        MidletHarness.select(midlet, app.menuScreen, app.menuScreen.view, 3);
        List extras = (List) MidletHarness.current(midlet);
        Class[] screens = { DownloadForm.class, HelpForm.class, AboutScreen.class };
        for (int i = 0; i < 3; i++) {
            MidletHarness.select(midlet, app.menuScreen, extras, i);
            assertEquals(screens[i], MidletHarness.current(midlet).getClass());
            MidletHarness.fire(midlet, app.menuScreen, MidletHarness.command(app.menuScreen, "backCommand"), MidletHarness.current(midlet));
            assertSame(extras, MidletHarness.current(midlet));
        }
        MidletHarness.fire(midlet, app.menuScreen, MidletHarness.command(app.menuScreen, "backCommand"), extras);
        assertSame(app.menuScreen.view, MidletHarness.current(midlet));
    }

    @Test public void exitSavesAndTheNextStartRestores() throws Exception {
        MidletHarness.select(midlet, app.menuScreen, app.menuScreen.view, 0);
        addFiles(true);
        // The folder and types are set directly. Exit must save them together with the two tracks
        // just added.
        app.library.addItem("/c/music/");
        app.library.fileTypes = new String[] { ".wav" };
        MidletHarness.fire(midlet, app.menuScreen, MidletHarness.command(app.menuScreen, "exitCommand"), app.menuScreen.view);

        midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        app = MidletHarness.app(midlet);
        assertEquals(2, app.browser.count);
        assertArrayEquals(new String[] { "/c/music/" }, app.getFolders());
        assertArrayEquals(new String[] { ".wav" }, app.getFileTypes());
        // the folder was scanned at start
        assertEquals(2, app.library.library.size);
    }

    @Test public void noTypeChosenReadsBackAsEveryTypeAtTheNextStart() throws Exception {
        app.library.fileTypes = null;   // what Types of files saves with every box unchecked
        MidletHarness.fire(midlet, app.menuScreen, MidletHarness.command(app.menuScreen, "exitCommand"), app.menuScreen.view);
        midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        app = MidletHarness.app(midlet);
        // Every type is read back, unlike the empty array Config returns when one was written
        // explicitly. The two .wav files are then addable again.
        assertEquals(Config.audioTypes.length + Config.videoTypes.length, app.getFileTypes().length);
        addFiles(true);
        assertEquals(2, app.browser.count);
    }

    @Test public void configGivesBackWhatWasWrittenAndDefaultsWhenEmpty() throws Exception {
        Config config = new Config();
        config.open();
        config.beginWrite();
        // Right after beginWrite, the readers give defaults: no folders, every type, start screen
        // 0, repeat on, shuffle off, lastTrack -1, volume 5, every flag false, seekLevel 0.
        assertNull(config.readFolders());
        assertEquals(Config.audioTypes.length + Config.videoTypes.length, config.readFileTypes().length);
        assertEquals(0, config.getStartScreen());
        config.readPositions();
        assertTrue(config.repeat);
        assertFalse(config.shuffle);
        assertEquals(-1, config.lastTrack);
        assertEquals(5, config.volume);
        config.readFlags();
        assertFalse(config.readTags | config.autostart | config.manageBacklight | config.openAsK750);
        assertEquals(0, config.seekLevel);

        PlaylistData lists = new PlaylistData(app.library);
        lists.addPlaylist("");
        lists.addPlaylist("Road");
        lists.nameCodes[1] = "/c/a.mp3*";
        lists.counts[1] = 1;
        config.beginWrite();
        config.writeScreen((byte) 1);
        config.writeFolders(new String[] { "/c/music/", "/e/" });
        config.writeFileTypes(new String[0]);
        // The arguments map, in order, to shuffle, repeat, lastTrack, startPosition and volume, as
        // the reads after reopening show: shuffle true, repeat false, track 3, 42000000, volume 2.
        config.writePlayback(true, false, 3, 42000000L, (byte) 2);
        config.writePlaylists(lists);
        // The arguments map to readTags, autostart, manageBacklight, openAsK750 and seekLevel.
        config.writeFlags(true, false, true, true, (byte) 4);
        config.close();

        config.open();
        assertEquals(1, config.getStartScreen());
        assertArrayEquals(new String[] { "/c/music/", "/e/" }, config.readFolders());
        assertEquals(0, config.readFileTypes().length);
        config.readPositions();
        assertTrue(config.shuffle);
        assertFalse(config.repeat);
        assertEquals(3, config.lastTrack);
        assertEquals(42000000L, config.startPosition);
        assertEquals(2, config.volume);
        config.readFlags();
        assertTrue(config.readTags & !config.autostart & config.manageBacklight & config.openAsK750);
        assertEquals(4, config.seekLevel);
        PlaylistData loaded = new PlaylistData(app.library);
        config.loadPlaylists(loaded);
        assertArrayEquals(new String[] { "", "Road" }, loaded.names);
        // Playlist 1's timestamp, count and nameCodes come back unchanged, next to the names ""
        // and "Road".
        assertEquals(lists.timestamps[1], loaded.timestamps[1]);
        assertEquals(1, loaded.counts[1]);
        assertEquals("/c/a.mp3*", loaded.nameCodes[1]);
        config.close();
    }

    @Test public void fileScannerSplitsFoldersAndFilesOfTheTypes() throws Exception {
        FileScanner scanner = new FileScanner();
        scanner.scan("/c/music/", new String[] { ".wav" });
        // directories holds full paths ending in '/', and files holds full paths filtered by the
        // types given.
        assertArrayEquals(new String[] { "/c/music/sub/" }, scanner.directories);
        assertEquals(2, scanner.files.length);
        assertTrue(scanner.files[0].startsWith("/c/music/") && scanner.files[0].endsWith(".wav"));
        // null types means no filter, so notes.txt is counted too. An empty types array gives null
        // files, and so does a missing folder, which also gives null directories.
        scanner.scan("/c/music/", null);
        assertEquals(3, scanner.files.length);
        scanner.scan("/c/music/", new String[0]);
        assertNull(scanner.files);
        scanner.scan("/c/missing/", null);
        assertNull(scanner.files);
        assertNull(scanner.directories);
    }
}
