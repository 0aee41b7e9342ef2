/*
 * Drives the playlist screens end to end through MidletHarness. Before each test a fresh KDPlayer
 * starts in a temporary home folder, and it is stopped after the test. Each test works from the
 * playlists menu (main-menu item 4). Row 0 of that menu is New playlist and each later row i is
 * playlist i of app.playlistReader. The helpers chain together: create picks row 0 and hands the
 * name to name, which types it into the box and fires OK. fill builds "Road" and adds five files
 * to it. The last test restarts on the same home to check what was kept.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Playlists from the main menu: create, rename, delete, inspect, fill, play, and keep them across starts. */
public class PlaylistsTest {

    /**
     * Each test gets its own home, so saved playlists cannot carry over between tests. Only the
     * restart test reuses a home, and it does so on purpose.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    KDPlayer midlet;
    AppController app;
    File home;
    List menu;

    /**
     * MidletHarness.library runs before start, so whatever it puts into home is already there when
     * the MIDlet starts.
     */
    @Before public void start() throws Exception {
        home = tmp.newFolder("home");
        MidletHarness.library(home);
        midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        app = MidletHarness.app(midlet);
        menu = choose(app.menuScreen.view, 4);
    }

    @After public void stop() throws Exception {
        MidletHarness.stop(midlet);
    }

    /**
     * Returns the screen that became current, or null when that screen is not a List. Alerts and
     * forms are therefore reached through fire or MidletHarness instead.
     */
    List choose(List list, int i) throws Exception {
        Object current = MidletHarness.choose(midlet, list, i);
        return current instanceof List ? (List) current : null;
    }

    /**
     * Returns whatever is current after the named command has run, so callers can assertSame it
     * against menu or cast it to the next screen.
     */
    Displayable fire(String command, Displayable screen) throws Exception {
        return MidletHarness.menuCommand(midlet, command, screen);
    }

    // OK on the name box, which New playlist or Rename opened (under an alert it showed)
    Displayable name(String name) throws Exception {
        // The result is menu when the name is taken and an Alert when it is refused.
        NewPlaylistBox box = (NewPlaylistBox) MidletHarness.field(app.menuScreen, "nameBox");
        box.setString(name);
        return fire("okCommand", box);
    }

    Displayable create(String name) throws Exception {
        choose(menu, 0);
        return name(name);
    }

    /**
     * Worked trace: an empty name is refused. "ROAD" is refused because "Road" exists, so names
     * are compared without case. That leaves two playlists plus the New playlist row.
     */
    @Test public void playlistsAreCreatedRenamedInspectedAndDeleted() throws Exception {
        assertEquals(1, menu.size());
        assertEquals("New playlist", menu.getString(0));
        assertTrue(create("") instanceof Alert);
        assertSame(menu, create("Road"));
        assertSame(menu, create("Home"));
        assertTrue(create("ROAD") instanceof Alert);
        assertEquals(3, menu.size());
        // Three names for two playlists: names[0] is the unnamed playlist behind the New playlist
        // row, so menu row i and names[i] stay in step.
        assertEquals(3, app.playlistReader.names.length);

        menu.setSelectedIndex(1, true);
        // Rename opens the same box, filled in with the selected playlist's current name.
        NewPlaylistBox box = (NewPlaylistBox) fire("renameCommand", menu);
        assertEquals("Road", box.getString());
        assertTrue(name("Home") instanceof Alert);
        assertSame(menu, name("Trip"));
        assertEquals("Trip", menu.getString(1));
        assertEquals("Trip", app.playlistReader.names[1]);

        String info = MidletHarness.text((javax.microedition.lcdui.Form) fire("infoCommand", menu));
        assertTrue(info, info.startsWith("Name playlist:\nTrip\n") && info.endsWith("Count tracks: 0"));
        fire("backCommand", MidletHarness.current(midlet));

        // Row 2 is "Home". getPlaylistNames leaves out playlist 0, so only "Trip" remains.
        menu.setSelectedIndex(2, true);
        fire("deleteCommand", menu);
        assertEquals(2, menu.size());
        assertArrayEquals(new String[] { "Trip" }, app.playlistReader.getPlaylistNames());
        assertSame(app.menuScreen.view, fire("backCommand", menu));
    }

    /**
     * Opens row 0 of the chooser twice and adds all the files found there; this home yields five.
     */
    List fill() throws Exception {
        create("Road");
        List tracks = choose(menu, 1);
        assertEquals(0, tracks.size());
        List chooser = (List) fire("addFilesCommand", tracks);
        choose(choose(chooser, 0), 0);
        tracks = (List) fire("allFilesCommand", MidletHarness.current(midlet));
        assertEquals(5, tracks.size());
        return tracks;
    }

    @Test public void aPlaylistIsFilledPlayedAndLosesAnEntry() throws Exception {
        List tracks = fill();
        String first = tracks.getString(0);
        tracks.setSelectedIndex(0, true);
        tracks = (List) fire("deleteCommand", tracks);
        assertEquals(4, tracks.size());
        assertFalse(first.equals(tracks.getString(0)));
        // counts is indexed by playlist, and playlist 1 is "Road".
        assertEquals(4, app.playlistReader.counts[1]);

        // The indices are captured before Play so the file playing can be checked. Row 2 must play
        // the library path stored at entries[2].
        int[] entries = app.playlistReader.getEntryIndices(1);
        tracks.setSelectedIndex(2, true);
        fire("playCommand", tracks);
        MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
        // Playing hands the whole four-track playlist to browser, with the chosen row as its
        // selection.
        assertEquals(4, app.browser.count);
        assertEquals(2, app.browser.selectedIndex);
        assertEquals(app.library.library.paths[entries[2]], app.playback.currentFile);

        app.startTicker();
        // After the player screen, the same playlist must still be reachable from the main menu,
        // and Back from it must still return to the playlists menu.
        menu = choose(app.menuScreen.view, 4);
        tracks = choose(menu, 1);
        assertSame(menu, fire("backCommand", tracks));
    }

    @Test public void playlistsComeBackAtTheNextStart() throws Exception {
        fill();
        create("Empty");
        // The restart that follows depends on closePlayer writing the playlists into home. Order,
        // the empty playlist and the five entries must all come back.
        app.closePlayer();
        midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        app = MidletHarness.app(midlet);
        menu = choose(app.menuScreen.view, 4);
        assertEquals("Road", menu.getString(1));
        assertEquals("Empty", menu.getString(2));
        assertEquals(5, choose(menu, 1).size());
    }
}
