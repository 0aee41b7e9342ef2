/*
 * Tests drive the main menu's Music and Video lists through MidletHarness. Each test starts the
 * program in a fresh temporary home, with or without the harness's scanned library. It then
 * chooses entries and fires the main menu's commands, checking each list's entries and the screen
 * each step leads to. Playing is checked by waiting for the player canvas and then reading the
 * playback's file and the browser's count.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Music and Video from the main menu: browse the library and play from it. */
public class MusicMenuTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    KDPlayer midlet;
    AppController app;

    /**
     * With a library, startScanned starts the program twice so that the second run reads the saved
     * folder; readTags matters only on that path. Without one, the program starts once in an empty
     * home. TemporaryFolder refuses a second "home", so each test may call this only once.
     */
    void start(boolean withLibrary, boolean readTags) throws Exception {
        File home = tmp.newFolder("home");
        if (withLibrary) {
            MidletHarness.library(home);
            midlet = MidletHarness.startScanned(home, readTags);
        } else {
            midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        }
        app = MidletHarness.app(midlet);
    }

    @After public void stop() throws Exception {
        MidletHarness.stop(midlet);
    }

    /**
     * Gives null when the chosen entry leads somewhere other than a List, as choosing a track does
     * when it opens the player.
     */
    List choose(List list, int i) throws Exception {
        Object current = MidletHarness.choose(midlet, list, i);
        return current instanceof List ? (List) current : null;
    }

    Displayable fire(String command, Displayable screen) throws Exception {
        return MidletHarness.menuCommand(midlet, command, screen);
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) items[i] = list.getString(i);
        return items;
    }

    /**
     * The player screen is set from the program's own threads, so this polls up to 3 s for it. The
     * count is the size of the list the track was played from, e.g. 1 from a one-track album and 4
     * from All tracks.
     */
    void assertPlays(String file, int count) throws Exception {
        MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
        assertEquals(file, app.playback.currentFile);
        assertEquals(count, app.browser.count);
    }

    @Test public void artistsLeadToTheirAlbumsAndTracks() throws Exception {
        start(true, true);
        List music = choose(app.menuScreen.view, 1);
        assertArrayEquals(new String[] { "Artists", "Albums", "All tracks" }, items(music));
        List artists = choose(music, 0);
        assertArrayEquals(new String[] { "Unknown artist", "Ann", "Bob" }, items(artists));

        artists.setSelectedIndex(1, true);
        Form info = (Form) fire("infoCommand", artists);
        // The form's labels and texts are joined and their newlines escaped to compare on one
        // line: Ann has two albums, Moon before Sun, and two tracks.
        assertEquals("Artist:\\nAnn\\nAlbums:\\nMoon\\nSun\\nCount tracks: 2", MidletHarness.text(info).replace("\n", "\\n"));
        assertSame(artists, fire("backCommand", info));

        List albums = choose(artists, 1);
        assertArrayEquals(new String[] { "All", "Moon", "Sun" }, items(albums));
        // The order of "All" is not checked, so it is sorted first.
        List tracks = choose(albums, 0);
        String[] all = items(tracks);
        java.util.Arrays.sort(all);
        assertArrayEquals(new String[] { "Morning", "Night" }, all);
        assertSame(albums, fire("backCommand", tracks));
        // Entry 2 is Sun, whose only track then plays from a one-entry list.
        tracks = choose(albums, 2);
        assertArrayEquals(new String[] { "Morning" }, items(tracks));
        choose(tracks, 0);
        assertPlays("/c/lib/ann_sun.mp3", 1);

        // the tracks without an artist, the video left out
        albums = choose(artists, 0);
        assertArrayEquals(new String[] { "All", "Unknown album" }, items(albums));
        assertArrayEquals(new String[] { "plain" }, items(choose(albums, 1)));

        // Each back climbs one list, ending at the main menu's own view.
        assertSame(artists, fire("backCommand", albums));
        assertSame(music, fire("backCommand", artists));
        assertSame(app.menuScreen.view, fire("backCommand", music));
    }

    @Test public void albumsLeadToTheirTracks() throws Exception {
        start(true, true);
        List albums = choose(choose(app.menuScreen.view, 1), 1);
        assertArrayEquals(new String[] { "Unknown album", "Moon", "Sea", "Sun" }, items(albums));
        albums.setSelectedIndex(3, true);
        Form info = (Form) fire("infoCommand", albums);
        assertEquals("Album:\\nSun\\nCount tracks: 1", MidletHarness.text(info).replace("\n", "\\n"));
        fire("backCommand", info);
        // Entry 1 of the sorted albums is Moon, whose track Night is ann_moon.mp3.
        List tracks = choose(albums, 1);
        assertArrayEquals(new String[] { "Night" }, items(tracks));
        choose(tracks, 0);
        assertPlays("/c/lib/ann_moon.mp3", 1);
    }

    @Test public void allTracksAndVideoPlayTheirList() throws Exception {
        start(true, true);
        List music = choose(app.menuScreen.view, 1);
        List all = choose(music, 2);
        // Wave is bob_sea.mp3's title, so entry 3 plays it from all four tracks and the browser's
        // selection follows it.
        assertArrayEquals(new String[] { "Morning", "Night", "plain", "Wave" }, items(all));
        choose(all, 3);
        assertPlays("/c/lib/bob_sea.mp3", 4);
        assertEquals(3, app.browser.selectedIndex);

        app.startTicker();
        List video = choose(app.menuScreen.view, 2);
        assertArrayEquals(new String[] { "clip" }, items(video));
        choose(video, 0);
        assertPlays("/c/lib/clip.3gp", 1);
        assertNotNull(app.playback.videoControl);
    }

    @Test public void withoutReadTagsTheNamesComeFromTheFiles() throws Exception {
        start(true, false);
        List music = choose(app.menuScreen.view, 1);
        // Without tags, every track falls under Unknown artist and is named by its file name
        // without the extension.
        assertArrayEquals(new String[] { "Unknown artist" }, items(choose(music, 0)));
        assertArrayEquals(new String[] { "ann_moon", "ann_sun", "bob_sea", "plain" }, items(choose(music, 2)));
    }

    @Test public void anEmptyLibraryGivesEmptyListsThatChooseNothing() throws Exception {
        start(false, false);
        List music = choose(app.menuScreen.view, 1);
        // Each of the three Music lists is empty, and SELECT on it leaves that same list current
        // instead of leading on.
        for (int i = 0; i < 3; i++) {
            List list = choose(music, i);
            assertEquals(0, list.size());
            MidletHarness.fire(midlet, app.menuScreen, List.SELECT_COMMAND, list);
            assertSame(list, MidletHarness.current(midlet));
            fire("backCommand", list);
        }
        List video = choose(app.menuScreen.view, 2);
        assertEquals(0, video.size());
        MidletHarness.fire(midlet, app.menuScreen, List.SELECT_COMMAND, video);
        assertSame(video, MidletHarness.current(midlet));
        // A count of 0 shows nothing was handed to the browser.
        assertEquals(0, app.browser.count);
    }
}
