/*
 * Drives the playlist manager service by starting it with action intents and waiting on AppHost
 * for the broadcast each action answers with. The manager's current playlist is reached through
 * the statically imported setPlaylist and getPlaylist, so each step reads what the broadcast
 * before it left there. One test seeds an empty playlist, expands it against the local
 * MediaServer, then reloads the saved file and compares the two. The other checks the two refusals
 * LOAD reports, NOT_FOUND and STALE.
 */
package com.mivorio.dev638744.app785905;

import static com.mivorio.dev638744.app785905.Audio302996_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class Audio302996_PlaylistManagerTest {
    /**
     * The seed carries this id, and the expanded broadcast must report it back; the asserted
     * folderPath equals its part before the slash.
     */
    private static final String KEY = "Audio302996/playlist_785905_638744_302996";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    /**
     * Every action gets the same file name, resource arrays and save flag, so one helper serves
     * EXPAND, SAVE and LOAD alike.
     */
    private void send(String action) {
        app.startService(new Intent(action, null, app, Audio302996_PlaylistManager.class)
                .putExtra(EXTRA_PARAM_FILENAME, "Audio302996_playlist.json")
                .putExtra(EXTRA_PARAM_FILES_RESID, R.array.Audio302996_track_files)
                .putExtra(EXTRA_PARAM_TITLES_RESID, R.array.Audio302996_track_titles)
                .putExtra(EXTRA_PARAM_DESCRIPTIONS_RESID, R.array.Audio302996_track_descriptions)
                .putExtra(EXTRA_PARAM_TRACK_TYPES_RESID, R.array.Audio302996_track_types)
                .putExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, true));
    }

    /**
     * A playlist with a key and no items, so every entry after EXPAND comes from the arrays and
     * the fetched feed.
     */
    private static Playlist seed() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.playlistKey = KEY;
        return builder.build();
    }

    @Test
    public void expandFetchesTheFeedThenSavesAndLoads() throws Exception {
        // Expansion fetches from this server; the expected URLs below are built from its port.
        MediaServer.start();
        setPlaylist(seed());
        send(ACTION_EXPAND);
        assertEquals(KEY, host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PARAM_PLAYLIST_ID));
        Playlist expanded = getPlaylist();
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < expanded.size(); i++) {
            urls.add(expanded.getItemUrl(i));
        }
        String server = "http://localhost:" + MediaServer.PORT;
        // Six entries: three bundled names kept bare, the live stream, then two feed episodes, so
        // index 5 is Episode 2.
        assertEquals(Arrays.asList("bell.wav", "chime.wav", "hum.wav", server + "/live",
                server + "/audio/episode1.wav", server + "/audio/episode2.wav"), urls);
        assertEquals("Episode 2", expanded.getItem(5).title);
        assertTrue(expanded.getItem(5).isDownloadable());
        assertEquals("Audio302996", expanded.folderPath);
        // SAVE_AFTER_EXPANDING makes the manager save once expansion is done, which leaves the
        // status SAVED.
        host.await(BROADCAST_PLAYLIST_SAVED);
        assertEquals(PlaylistStatus.SAVED, getStatus(app));

        send(ACTION_LOAD);
        host.await(BROADCAST_PLAYLIST_LOADED);
        Playlist loaded = getPlaylist();
        // LOAD builds a new object from the file; it must match the expanded one by content and by
        // order, and the status turns FRESH.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
    }

    @Test
    public void missingOrStaleFilesAreNotLoaded() throws Exception {
        // Nothing has been saved in this test yet, so LOAD finds no file.
        send(ACTION_LOAD);
        assertEquals("NOT_FOUND", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_PARAM_STATUS_NAME));

        Playlist old = seed();
        // Moves the stored age back 2 × 86,400,000 = 172,800,000 ms; SAVE writes that timestamp,
        // so the following LOAD judges the file by it and reports STALE.
        old.timestamp -= 2 * 86400000L;
        setPlaylist(old);
        send(ACTION_SAVE);
        host.await(BROADCAST_PLAYLIST_SAVED);
        send(ACTION_LOAD);
        assertEquals("STALE", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_PARAM_STATUS_NAME));
        assertEquals(PlaylistStatus.STALE, getStatus(app));
    }
}
