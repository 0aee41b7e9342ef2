/*
 * Tests start the program on four files that the @Before copies or writes into /c/music: a tagged
 * mp3, a 3gp clip, and tones of 1 and 60 seconds. They then drive the player by its keys, by its
 * menu and by Playback's methods. Loading runs off the event thread, so key and play wait until
 * the playback's loading flag clears and flush the event queue. Only then do they assert. restart
 * starts again in the same home, so state saved by the previous run is read back.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The player screen's jobs, run from the program's start, and the rules of next, previous, seek and resume. */
public class PlaybackTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    KDPlayer midlet;
    AppController app;
    File home;

    /**
     * These are phone paths; the harness maps /c/ to the home's .microemulator/filesystem/c
     * folder.
     */
    static final String SONG = "/c/music/song.mp3", CLIP = "/c/music/clip.3gp", ONE = "/c/music/one.wav",
            LONG = "/c/music/long.wav";

    @Before public void start() throws Exception {
        home = tmp.newFolder("home");
        File music = new File(home, ".microemulator/filesystem/c/music");
        music.mkdirs();
        MidletHarness.copy("/tagged.mp3", new File(music, "song.mp3"));
        MidletHarness.copy("/clip.3gp", new File(music, "clip.3gp"));
        MidletHarness.wav(new File(music, "one.wav"), 1);
        MidletHarness.wav(new File(music, "long.wav"), 60);
        restart();
    }

    /**
     * The harness destroys a MIDlet that is still running before starting the new one, so a
     * restart also passes through destroyApp.
     */
    void restart() throws Exception {
        midlet = (KDPlayer) MidletHarness.start("KDPlayer", home);
        app = MidletHarness.app(midlet);
    }

    @After public void stop() throws Exception {
        MidletHarness.stop(midlet);
    }

    interface Condition { boolean holds() throws Exception; }

    /**
     * Polls up to 300 times 20 ms, about 6 s, then asserts once more so that a timeout fails the
     * test.
     */
    void waitFor(Condition c) throws Exception {
        for (int i = 0; i < 300 && !c.holds(); i++) Thread.sleep(20);
        assertTrue(c.holds());
    }

    /**
     * The flush lets screen changes queued by the load run before the caller looks at the current
     * screen.
     */
    void waitLoaded() throws Exception {
        waitFor(() -> !app.playback.loading);
        MidletHarness.flush(midlet);
    }

    // Now playing: the tracks added, then Play on entry i
    void play(String[] paths, int i) throws Exception {
        // Fills the Now playing list from the new playlist first, so that entry i exists to be
        // selected.
        app.playback.setPlaylist(paths);
        app.refreshBrowser();
        app.nowPlayingList.setSelectedIndex(i, true);
        MidletHarness.fire(midlet, app.nowPlayingList, MidletHarness.command(app.nowPlayingList, "playCommand"), app.nowPlayingList);
        waitLoaded();
        MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
    }

    /**
     * Press, repeats and release run in one event-thread call, as a held key would, and the number
     * of repeats decides whether the press counts as held.
     */
    void key(final int key, final int repeats) throws Exception {
        MidletHarness.runOnUi(midlet, () -> {
            app.playerScreen.keyPressed(key);
            for (int i = 0; i < repeats; i++) app.playerScreen.keyRepeated(key);
            app.playerScreen.keyReleased(key);
        });
        waitLoaded();
    }

    void menu(int entry) throws Exception {
        // Key code -7 opens the player's menu as a List; its selectCommand is then fired on the
        // chosen entry.
        key(-7, 0);
        List menu = (List) MidletHarness.current(midlet);
        menu.setSelectedIndex(entry, true);
        MidletHarness.fire(midlet, app.playerScreen, MidletHarness.command(app.playerScreen, "selectCommand"), menu);
    }

    @Test public void playOpensThePlayerWithTheTrackTags() throws Exception {
        play(new String[] { ONE, SONG }, 1);
        assertTrue(app.playback.isStarted());
        assertEquals("Test Title", app.playback.title);
        assertEquals("Test Artist", app.playback.artist);
        assertEquals("Test Album", app.playback.album);
        assertEquals(1, app.browser.selectedIndex);
        // Media times are in microseconds, so the song lasts between 2.9 s and 3.3 s.
        assertTrue(app.playback.duration > 2900000 && app.playback.duration < 3300000);
        // Waiting for 00:01 proves that the track really advances.
        waitFor(() -> app.playback.getPositionText().equals("00:01"));
    }

    @Test public void theKeysDriveThePlayer() throws Exception {
        play(new String[] { LONG, ONE, SONG }, 0);
        key(Canvas.KEY_NUM5, 0);
        assertFalse(app.playback.isStarted());
        key(Canvas.KEY_NUM5, 0);
        assertTrue(app.playback.isStarted());
        // -6 stops: the player drops back to PREFETCHED, and the media time is near the start,
        // under 0.1 s.
        key(-6, 0);
        assertEquals(Player.PREFETCHED, app.playback.player.getState());
        assertTrue(app.playback.player.getMediaTime() < 100000);
        key(Canvas.KEY_NUM5, 0);
        // 6 and 4 skip to the next and previous tracks, and playback keeps going.
        key(Canvas.KEY_NUM6, 0);
        assertEquals(ONE, app.playback.currentFile);
        assertTrue(app.playback.isStarted());
        key(Canvas.KEY_NUM4, 0);
        assertEquals(LONG, app.playback.currentFile);

        // held 6 at the 10-second step: three repeats start the seek, each later one steps it
        app.playback.seekLevel = 3;
        // With seekLevel 3, repeats 4 and 5 are the two steps after the three that start the seek,
        // and they move the track at least 20 s forward.
        key(Canvas.KEY_NUM6, 5);
        assertTrue(app.playback.player.getMediaTime() >= 20000000);
        assertTrue(app.playback.isStarted());

        VolumeControl volume = app.playback.volumeControl;
        // Level 4 shows as 80 on the VolumeControl, 20 per level. Two presses of 2 end at 100.
        key(Canvas.KEY_NUM8, 0);
        assertEquals(4, app.playback.volumeLevel);
        assertEquals(80, volume.getLevel());
        key(Canvas.KEY_NUM2, 0);
        key(Canvas.KEY_NUM2, 0);
        assertEquals(100, volume.getLevel());

        key(Canvas.KEY_NUM7, 0);
        assertTrue(app.playback.shuffle);
        // The shuffle order covers every track of the three-entry playlist.
        assertEquals(3, app.playback.shuffleOrder.length);
        key(Canvas.KEY_NUM7, 0);
        assertFalse(app.playback.shuffle);
        key(Canvas.KEY_NUM9, 0);
        assertFalse(app.playback.repeat);
        key(Canvas.KEY_NUM9, 0);
        assertTrue(app.playback.repeat);

        // held #: the keys are locked, and held # again unlocks them
        key(Canvas.KEY_POUND, 3);
        // While locked, 5 does nothing, so playback stays started.
        key(Canvas.KEY_NUM5, 0);
        assertTrue(app.playback.isStarted());
        key(Canvas.KEY_POUND, 3);
        key(Canvas.KEY_NUM5, 0);
        assertFalse(app.playback.isStarted());

        // 1, 0 and * each lead away from the player; showPlayerDelayed brings it back before the
        // next key. 3 exits, which leaves no MIDlet context.
        key(Canvas.KEY_NUM1, 0);
        assertSame(app.nowPlayingList, MidletHarness.current(midlet));
        app.showPlayerDelayed();
        MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
        key(Canvas.KEY_NUM0, 0);
        assertSame(app.menuScreen.view, MidletHarness.current(midlet));
        app.showPlayerDelayed();
        MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
        key(Canvas.KEY_STAR, 0);
        assertNotSame(app.playerScreen, MidletHarness.current(midlet));
        app.showPlayerDelayed();
        MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
        key(Canvas.KEY_NUM3, 0);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
    }

    @Test public void theEndOfATrackMovesOnAsRepeatSays() throws Exception {
        play(new String[] { SONG, ONE }, 1);
        app.playback.repeat = false;
        waitFor(() -> !app.playback.isStarted());
        assertEquals(ONE, app.playback.currentFile);
        app.playback.repeat = true;
        key(Canvas.KEY_NUM5, 0);
        waitFor(() -> SONG.equals(app.playback.currentFile) && app.playback.isStarted());
    }

    @Test public void thePlayersMenuLeadsToItsScreens() throws Exception {
        // Menu entry 1 opens the track details, which for the clip give its 96x80 size and
        // video/3gpp type.
        play(new String[] { CLIP }, 0);
        menu(1);
        String text = infoText();
        assertTrue(text, text.indexOf("96x80") > 0 && text.indexOf("video/3gpp") > 0);
        MidletHarness.fire(midlet, app.playerScreen, MidletHarness.command(app.playerScreen, "backCommand"), MidletHarness.current(midlet));
        MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
        // Indexed by menu entry: entries 0 and 1 are checked separately, so their slots are null,
        // and entry 6 exits the program.
        Class[] screens = { null, null, NowPlayingList.class, MainMenu.class, javax.microedition.lcdui.Form.class, AboutScreen.class };
        for (int entry = 2; entry < 6; entry++) {
            menu(entry);
            assertEquals(screens[entry], MidletHarness.current(midlet).getClass());
            app.showPlayerDelayed();
            MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
        }
        menu(0);
        assertNotSame(app.playerScreen, MidletHarness.current(midlet));
        app.showPlayerDelayed();
        MidletHarness.waitForCurrent(midlet, PlayerCanvas.class, 3000);
        menu(6);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
    }

    @Test public void aVideoSwitchesToTheVideoLayoutAndBack() throws Exception {
        // The clip sets a video control and the canvas turns active. Skipping to the tone clears
        // the control, and active turns back off.
        play(new String[] { CLIP, ONE }, 0);
        assertNotNull(app.playback.videoControl);
        waitFor(() -> app.playerScreen.active);
        key(Canvas.KEY_NUM6, 0);
        assertNull(app.playback.videoControl);
        waitFor(() -> !app.playerScreen.active);
    }

    @Test public void openingAsOnK750ReadsTheId3v1Tag() throws Exception {
        // Opening the K750 way still yields the ID3v1 tag, and the details show the 00:03 length.
        app.openAsK750 = true;
        play(new String[] { SONG }, 0);
        assertTrue(app.playback.isStarted());
        assertEquals("Test Title", app.playback.title);
        assertEquals("Test Artist", app.playback.artist);
        assertEquals("Test Album", app.playback.album);
        menu(1);
        String text = infoText();
        assertTrue(text, text.indexOf("Test Title") > 0 && text.indexOf("Test Artist") > 0 && text.indexOf("00:03") > 0);
    }

    String infoText() throws Exception {
        TrackDetailsForm info = MidletHarness.waitForCurrent(midlet, TrackDetailsForm.class, 3000);
        StringBuffer text = new StringBuffer();
        // Only the items' texts are joined, not their labels as MidletHarness.text does.
        for (int i = 0; i < info.size(); i++) text.append(((javax.microedition.lcdui.StringItem) info.get(i)).getText());
        return text.toString();
    }

    @Test public void exitSavesThePlaceAndAutostartResumesInsideTheTrack() throws Exception {
        // With autostart, the place, volume and shuffle saved by exiting with 3 are restored on
        // restart. Playback resumes from the 30-second mark or later.
        app.autostart = true;
        play(new String[] { ONE, LONG }, 1);
        app.playback.player.setMediaTime(30000000);
        key(Canvas.KEY_NUM8, 0);
        key(Canvas.KEY_NUM7, 0);
        key(Canvas.KEY_NUM3, 0);
        restart();
        waitLoaded();
        assertEquals(LONG, app.playback.currentFile);
        assertTrue(app.playback.isStarted());
        assertTrue(app.playback.player.getMediaTime() >= 30000000);
        assertEquals(4, app.playback.volumeLevel);
        assertTrue(app.playback.shuffle);
        assertTrue(app.playback.repeat);
    }

    @Test public void aFileThatIsNoMediaShowsAnAlertAndTheProgramGoesOn() throws Exception {
        // An empty file raises an alert and a missing one leaves no player, but the tone after
        // them still plays.
        new File(home, ".microemulator/filesystem/c/music/bad.mp3").createNewFile();
        app.playback.setPlaylist(new String[] { "/c/music/bad.mp3", "/c/music/gone.mp3", ONE });
        app.playback.playTrack(0, true);
        waitLoaded();
        Alert alert = MidletHarness.waitForCurrent(midlet, Alert.class, 3000);
        assertTrue(alert.getString().startsWith("Cannot create file!"));
        app.playback.playTrack(1, true);
        waitLoaded();
        assertNull(app.playback.player);
        app.playback.playTrack(2, true);
        waitLoaded();
        assertTrue(app.playback.isStarted());
    }

    @Test public void nextAndPreviousFollowShuffleAndRepeat() throws Exception {
        app.playback.setPlaylist(new String[] { ONE, SONG, LONG });
        app.playback.playTrack(2, false);
        waitLoaded();
        // at the end of media without repeat the last track stays; a skip wraps
        app.playback.repeat = false;
        app.playback.next(true);
        waitLoaded();
        assertEquals(2, app.browser.selectedIndex);
        app.playback.next(false);
        waitLoaded();
        assertEquals(0, app.browser.selectedIndex);
        app.playback.previous();
        waitLoaded();
        assertEquals(2, app.browser.selectedIndex);
        assertFalse(app.playback.isStarted());

        // The shuffle order starts at the current track, 2. The two skips reach order[2], where
        // the end of the media stays put until repeat wraps it to order[0].
        app.playback.setShuffle(true);
        int[] order = app.playback.shuffleOrder;
        assertEquals(2, order[0]);
        app.playback.next(false);
        waitLoaded();
        assertEquals(order[1], app.browser.selectedIndex);
        app.playback.next(false);
        waitLoaded();
        app.playback.next(true);
        waitLoaded();
        assertEquals(order[2], app.browser.selectedIndex);
        app.playback.repeat = true;
        app.playback.next(true);
        waitLoaded();
        assertEquals(order[0], app.browser.selectedIndex);
        assertTrue(app.playback.isStarted());
        app.playback.previous();
        waitLoaded();
        assertEquals(order[2], app.browser.selectedIndex);
    }

    @Test public void seekStepsGrowToTheirLimitAndStayInsideTheTrack() throws Exception {
        app.playback.setPlaylist(new String[] { LONG });
        app.playback.playTrack(0, false);
        waitLoaded();
        // Twenty forward steps grow from 1 s by 0.1 s each: 20 × (1 + 2.9) / 2 = 39 s.
        app.playback.startSeek(true);
        for (int i = 0; i < 20; i++) app.playback.stepSeek();
        // accelerated from 1 s by 0.1 s a step: 1 + 1.1 + ... + 2.9 s
        assertEquals("00:39", app.playback.getPositionText());
        // Twenty more would pass the 60 s end, so the position stops one microsecond short of the
        // duration, with playback not started.
        for (int i = 0; i < 20; i++) app.playback.stepSeek();
        app.playback.endSeek();
        assertEquals(app.playback.duration - 1, app.playback.player.getMediaTime());
        assertFalse(app.playback.isStarted());
        // At level 2, two backward steps move back exactly 10 s.
        app.playback.seekLevel = 2;
        app.playback.startSeek(false);
        app.playback.stepSeek();
        app.playback.stepSeek();
        app.playback.endSeek();
        assertEquals(app.playback.duration - 1 - 10000000, app.playback.player.getMediaTime());
        app.playback.startSeek(false);
        for (int i = 0; i < 20; i++) app.playback.stepSeek();
        app.playback.endSeek();
        // A long backward seek stops at 1 µs, not 0.
        assertEquals(1, app.playback.player.getMediaTime());
    }

    @Test public void aSavedPositionIsUsedOnlyInsideTheTrack() throws Exception {
        app.playback.setPlaylist(new String[] { LONG, ONE });
        // 90 s lies past the 60 s track, so it is ignored and the track starts at 0. 5 s lies
        // inside it and is used.
        app.playback.startPosition = 90000000;
        app.playback.playTrack(0, false);
        waitLoaded();
        assertEquals(0, app.playback.player.getMediaTime());
        app.playback.startPosition = 5000000;
        app.playback.playTrack(0, false);
        waitLoaded();
        assertEquals(5000000, app.playback.player.getMediaTime());
        // used once only
        app.playback.playTrack(1, false);
        waitLoaded();
        assertEquals(0, app.playback.player.getMediaTime());
    }

    @Test public void theId3v1TagGivesTitleArtistAndAlbum() throws Exception {
        // The tag fills 3 + 3 × 30 = 93 bytes at offset 172, the start of the buffer's last 128
        // bytes; everything else stays zero.
        byte[] file = new byte[300];
        // A field ends at its first NUL, so "junk" is dropped, and the trailing space after Artist
        // is trimmed.
        String tag = "TAG" + pad("Title\0junk") + pad("Artist ") + pad("Album");
        System.arraycopy(tag.getBytes("ISO-8859-1"), 0, file, 172, 93);
        ListEntry entry = new ListEntry();
        MediaTypeReader.readId3Tag(new java.io.ByteArrayInputStream(file), entry);
        assertTrue(entry.found);
        assertEquals("Title", entry.title);
        assertEquals("Artist", entry.artist);
        assertEquals("Album", entry.album);
        entry = new ListEntry();
        // An all-zero buffer has no TAG marker, so nothing is found and title stays null.
        MediaTypeReader.readId3Tag(new java.io.ByteArrayInputStream(new byte[300]), entry);
        assertFalse(entry.found);
        assertNull(entry.title);
    }

    /**
     * Pads with NULs to the 30 characters of an ID3v1 field; longer strings come back unchanged.
     */
    static String pad(String s) {
        while (s.length() < 30) s += '\0';
        return s;
    }
}
