/*
 * Starts the Audio303002 playlist manager with actions built by send, each carrying a maximum file
 * age, and waits on AppHost for the broadcast that answers it. The test follows one file through
 * its life: missing, then expanded and saved, loaded while fresh, and finally saved with an old
 * timestamp and refused as stale. The manager's current playlist is shared between steps through
 * its static setter and getter.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manager as Audio303002 asks it: expand its arrays, save, then load the file by its age. */
@RunWith(RobolectricTestRunner.class)
public class Audio303002_PlaylistManagerTest {
    /**
     * Actions and broadcasts use the per-screen prefix; extras use the shared PlaylistManager one.
     */
    private static final String PREFIX = "com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev638744.app785905.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    /**
     * Every intent carries all extras plus the maximum age, so EXPAND, SAVE and LOAD are sent
     * alike.
     */
    private void send(String action, long maxAge) {
        app.startService(new Intent(PREFIX + "action." + action, null, app, Audio303002_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio303002_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio303002_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio303002_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio303002_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio303002_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandSavesAndLoadKeepsOnlyAFreshFile() throws Exception {
        // No file exists yet, so LOAD reports NOT_FOUND whatever the age limit.
        send("LOAD", 0);
        assertEquals("NOT_FOUND", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = "Audio303002/playlist_785905_638744_303002";
        // An empty playlist under the screen's key; EXPAND fills it from the four arrays.
        Audio303002_PlaylistManager.setCurrentPlaylist(builder.build());
        send("EXPAND", 0);
        host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        Playlist expanded = Audio303002_PlaylistManager.getCurrentPlaylist();
        // The four arrays give four items, and the folder is the key's part before the slash.
        assertEquals(4, expanded.size());
        assertEquals("Audio303002", expanded.folderPath);
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio303002_PlaylistManager.readStatus(app));

        // A one-day limit of 86,400,000 ms; the file was just saved, so it loads and the status
        // turns FRESH.
        send("LOAD", 86400000L);
        host.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audio303002_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio303002_PlaylistManager.readStatus(app));

        // loaded is the manager's current playlist, so this shift is what SAVE writes: 172,800,000
        // ms old is past the one-day limit and LOAD refuses it as STALE.
        loaded.timestamp -= 2 * 86400000L;
        send("SAVE", 0);
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        send("LOAD", 86400000L);
        assertEquals("STALE", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }
}
