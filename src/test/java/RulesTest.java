/*
 * Checks the logic beneath the screens with objects built directly, without starting the MIDlet.
 * It covers IndexSorter's case-blind sort, MusicLibrary's grouping and lookup methods,
 * PlaylistData's '*'-separated entry strings and playlist edits, and MusicList's folder list.
 * library() fills five tracks through addPath and then overwrites the parallel artists, albums and
 * titles arrays, so index i means the same track in every array. playlists() builds on it a
 * PlaylistData with an unnamed playlist 0 and "Mix" holding three paths. Most assertions compare
 * returned arrays against indices into that five-track table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the screens: sorting, the library's finders, the playlists' encoding. */
public class RulesTest {

    @Test public void indexSorterSortsRegardlessOfCaseAndTellsWhereEachCameFrom() {
        String[] items = { "beta", "Alpha", "gamma", "alpha" };
        // Sorts items in place and returns, for each new position, the index the item had before.
        // "Alpha" came from 1 and "alpha" from 3, and here the two keep their input order.
        int[] order = new IndexSorter().sort(items);
        assertArrayEquals(new String[] { "Alpha", "alpha", "beta", "gamma" }, items);
        assertArrayEquals(new int[] { 1, 3, 0, 2 }, order);
    }

    static MusicLibrary library() {
        MusicLibrary library = new MusicLibrary();
        String[][] tracks = { // path, artist, album, title
            { "/c/m/1.mp3", "Ann", "Sun", "One" },
            { "/c/m/2.mp3", "ann", "Moon", "Two" },
            { "/c/m/3.mp3", "Bob", "Sun", "" },
            { "/c/m/4.mp3", "", "", "Four" },
            { "/c/m/clip.3gp", "Ann", "Sun", "Clip" } };
        for (int i = 0; i < tracks.length; i++) {
            // The lines below assume addPath appends at index i of the empty library, so the
            // arrays can be filled by i.
            library.addPath(tracks[i][0], false);
            library.artists[i] = tracks[i][1];
            library.albums[i] = tracks[i][2];
            library.titles[i] = tracks[i][3];
        }
        return library;
    }

    @Test public void libraryFindersGroupByArtistAndAlbumAndSkipVideos() {
        MusicLibrary library = library();
        // The .3gp clip is flagged excluded. That is why the finders below never return index 4,
        // even though it matches Ann and Sun.
        assertTrue(library.excluded[4]);
        assertFalse(library.excluded[0]);
        String[] artists = library.getArtists();
        // "Ann" and "ann" merge into one entry under the first spelling met. The empty artist of
        // track 3 is listed as "Unknown artist" and comes first.
        assertArrayEquals(new String[] { "Unknown artist", "Ann", "Bob" }, artists);
        String[] albums = library.getAlbums();
        assertArrayEquals(new String[] { "Unknown album", "Moon", "Sun" }, albums);
        // The artist is matched without case, and the artist's albums are listed after an "All"
        // entry.
        assertArrayEquals(new String[] { "All", "Moon", "Sun" }, library.getAlbumsOf("ann"));
        assertArrayEquals(new int[] { 0, 1 }, library.getTrackIndicesByArtist("Ann"));
        // Ann plus Sun gives only track 0: track 2 is Bob's, and track 4 is the excluded clip.
        assertArrayEquals(new int[] { 0 }, library.findTrackIndices("Ann", "Sun"));
        assertArrayEquals(new int[] { 0, 2 }, library.findIndicesByAlbum("SUN"));
        // the unknown ones are found by the very strings the lists hold
        assertArrayEquals(new int[] { 3 }, library.getTrackIndicesByArtist(artists[0]));
        assertArrayEquals(new int[] { 3 }, library.findIndicesByAlbum(albums[0]));
        assertArrayEquals(new String[] { "All", "Unknown album" }, library.getAlbumsOf(artists[0]));
        assertArrayEquals(new int[] { 3 }, library.findTrackIndices(artists[0], library.getAlbumsOf(artists[0])[1]));
        // An album with no tracks yields an empty array, while an unknown artist yields null.
        assertEquals(0, library.findIndicesByAlbum("Rain").length);
        assertNull(library.getAlbumsOf("Nobody"));
        // a track without a title is named by its file
        assertArrayEquals(new String[] { "3", "Four" }, library.getTitlesAt(new int[] { 2, 3 }));
        String[] titles = library.getTitles(true);
        assertArrayEquals(new String[] { "3", "Clip", "Four", "One", "Two" }, titles);
        // order maps each sorted title back to its track: "3" is track 2, "Clip" is track 4,
        // "Four" is track 3, and so on.
        assertArrayEquals(new int[] { 2, 4, 3, 0, 1 }, library.order);
    }

    /**
     * In Java, "Straße".toUpperCase() is "STRASSE" and "Weiß".toUpperCase() is "WEISS", so the
     * upper-cased names are longer than the originals. The counts of 4 artists and 3 albums hold
     * only if each name shared by tracks 0 and 1 is counted once.
     */
    @Test public void namesThatGrowWhenUpperCasedAreListedOnceAndFound() {
        MusicLibrary library = library();
        library.artists[0] = library.artists[1] = "Straße";
        library.albums[0] = library.albums[1] = "Weiß";
        assertEquals(4, library.getArtists().length);
        assertEquals(3, library.getAlbums().length);
        assertArrayEquals(new String[] { "All", "Weiß" }, library.getAlbumsOf("Straße"));
        assertArrayEquals(new int[] { 0, 1 }, library.findTrackIndices("Straße", "Weiß"));
        assertArrayEquals(new int[] { 0, 1 }, library.findIndicesByAlbum("Weiß"));
    }

    static PlaylistData playlists(MusicLibrary library) {
        MusicList list = new MusicList(null);
        list.library = library;
        // The PlaylistData reaches the library through the MusicList. Entry paths are resolved
        // against it, so 2.mp3, 4.mp3 and 1.mp3 become indices 1, 3 and 0.
        PlaylistData data = new PlaylistData(list);
        data.addPlaylist("");
        data.addPlaylist("Mix");
        data.addEntries(1, new String[] { "/c/m/2.mp3", "/c/m/4.mp3", "/c/m/1.mp3" });
        return data;
    }

    @Test public void playlistEntriesAreEncodedReorderedAndRemoved() {
        MusicLibrary library = library();
        PlaylistData data = playlists(library);
        // Each entry is written followed by '*'. indexCodes holds library indices and nameCodes
        // holds paths in the same order, so either one can be rebuilt from the other.
        assertEquals("1*3*0*", data.indexCodes[1]);
        assertEquals("/c/m/2.mp3*/c/m/4.mp3*/c/m/1.mp3*", data.nameCodes[1]);
        assertArrayEquals(new int[] { 1, 3, 0 }, data.getEntryIndices(1));
        // by title: Four, One, Two; the current song (position 0, "Two") moves to 2
        assertEquals(2, data.reorderEntries(1, 1, 0));
        assertArrayEquals(new int[] { 3, 0, 1 }, data.getEntryIndices(1));
        assertEquals("/c/m/4.mp3*/c/m/1.mp3*/c/m/2.mp3*", data.nameCodes[1]);
        // by artist: "", Ann, ann
        data.reorderEntries(1, 2, 0);
        // Track 3 has an empty artist and sorts first. "Ann" (0) and "ann" (1) compare equal and
        // keep their order.
        assertArrayEquals(new int[] { 3, 0, 1 }, data.getEntryIndices(1));
        // by album: "", Moon, Sun
        data.reorderEntries(1, 3, 0);
        assertArrayEquals(new int[] { 3, 1, 0 }, data.getEntryIndices(1));
        // reverse: position 0 becomes 2
        assertEquals(2, data.reorderEntries(1, 6, 0));
        assertArrayEquals(new int[] { 0, 1, 3 }, data.getEntryIndices(1));
        // randomized keeps every entry and its path beside its index
        int song = data.reorderEntries(1, 5, 1);
        int[] mixed = data.getEntryIndices(1);
        assertEquals(1, mixed[song]);
        assertEquals(library.paths[mixed[0]] + "*" + library.paths[mixed[1]] + "*" + library.paths[mixed[2]] + "*", data.nameCodes[1]);

        // Mode 4 sorts by path: 1.mp3, 2.mp3, 4.mp3 gives order 0, 1, 3. Removing position 1 then
        // drops 2.mp3.
        data.reorderEntries(1, 4, 0);
        data.removeEntry(1, 1);
        assertEquals(2, data.counts[1]);
        assertEquals("/c/m/1.mp3*/c/m/4.mp3*", data.nameCodes[1]);
        assertArrayEquals(new int[] { 0, 3 }, data.getEntryIndices(1));
        // Position 5 is past the end, so nothing is removed and the count stays at 2.
        data.removeEntry(1, 5);
        assertEquals(2, data.counts[1]);
    }

    @Test public void playlistRebuildFindsEntriesByPath() {
        MusicLibrary library = library();
        PlaylistData data = playlists(library);
        data.indexCodes[1] = "";
        // With indexCodes[1] emptied, the indices are rebuilt by looking up each path from
        // nameCodes in the library. Playlist 0 has no entries and gives null.
        data.rebuildIndices();
        assertArrayEquals(new int[] { 1, 3, 0 }, data.getEntryIndices(1));
        assertNull(data.getEntryIndices(0));
    }

    @Test public void playlistNamesFollowTheirCodesAndPlaylistZeroStays() {
        PlaylistData data = playlists(library());
        // Traced results: an empty name gives 2. "mix" gives 3 because "Mix" exists, so duplicates
        // are found without case. A new name gives 0.
        assertEquals(2, data.addPlaylist(""));
        assertEquals(3, data.addPlaylist("mix"));
        assertEquals(0, data.addPlaylist("Road"));
        // Renaming to a taken name gives 3, even when the taken name belongs to the same playlist
        // in a different case. An empty name gives 2, a playlist index past the end gives 2, and
        // success gives 0.
        assertEquals(3, data.renamePlaylist(2, "Road"));
        assertEquals(3, data.renamePlaylist(1, "MIX"));
        assertEquals(2, data.renamePlaylist(1, ""));
        assertEquals(2, data.renamePlaylist(3, "Far"));
        assertEquals(0, data.renamePlaylist(2, "Far"));
        // Playlist 0 cannot be removed and an index past the end cannot either; both return 1.
        // Removing playlist 1 shifts "Far" and its count down to slot 1.
        assertEquals(1, data.removePlaylist(0));
        assertEquals(1, data.removePlaylist(3));
        assertEquals(0, data.removePlaylist(1));
        assertArrayEquals(new String[] { "", "Far" }, data.names);
        assertEquals(0, data.counts[1]);
    }

    @Test public void theFoldersListRefusesRepeatsAndBadIndices() {
        MusicList list = new MusicList(null);
        list.library = new MusicLibrary();
        // null and "/" are refused, and "/C/A/" is refused as a repeat of "/c/a/", so paths are
        // compared without case.
        assertFalse(list.addItem(null));
        assertFalse(list.addItem("/"));
        assertTrue(list.addItem("/c/a/"));
        assertTrue(list.addItem("/c/b/"));
        assertFalse(list.addItem("/C/A/"));
        // With two items, index 2 is refused, so insertItem cannot append. insertItem(0, "/c/x/")
        // replaces "/c/a/" rather than going ahead of it, and the list stays at two items.
        assertFalse(list.insertItem(2, "/c/x/"));
        assertFalse(list.insertItem(0, "/c/b/"));
        assertTrue(list.insertItem(0, "/c/x/"));
        assertArrayEquals(new String[] { "/c/x/", "/c/b/" }, list.items);
        assertFalse(list.removeItem(2));
        assertTrue(list.removeItem(0));
        assertTrue(list.removeItem(0));
        // Removing the last item leaves items null rather than an empty array, and a further
        // remove fails.
        assertNull(list.items);
        assertFalse(list.removeItem(0));
    }
}
