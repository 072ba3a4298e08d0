/*
 * Runs the Audio302999 screen through the AudioScreenDriver helpers and waits on AppHost
 * broadcasts for each asynchronous step. Each test opens a fresh activity with open, which idles
 * the main looper so work posted during setup has run before the first check. The tests cover
 * listing and playing, transport controls and sharing, shuffle and repeat, track info from asset
 * tags or the live stream, setting system sounds through the permission steps, the cache binding,
 * and this screen's own playlist manager. Track info for bundled assets depends on the descriptor
 * transform installed before the screen opens.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import mediaserver.MediaServer;

/** Audio302999 (three bundled tracks and a live stream) as the app starts it, through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio302999Test extends AudioScreenDriver<Audio302999> {
    /**
     * Actions and broadcasts carry a per-screen prefix, while the extras sit under the shared
     * PlaylistManager name, so the two prefixes differ.
     */
    private static final String MANAGER = PKG + ".Audio302999.PlaylistManager.";
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio302999.class, intent).setup();
        screen = controller.get();
        // Runs the work setup posted to the main thread before the test reads any view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Track info for a row: the info dialog, or null when a toast came instead. */
    private Dialog trackInfo(int position) throws Exception {
        // Removing the managed dialog first makes the next showing build it anew, so it holds this
        // row's info rather than the previous row's.
        screen.removeDialog(2);
        longPress(position, "Track info");
        waitForTrackInfo(5);
        // Any toast counts as a failure and gives null; otherwise the info dialog is returned.
        return ShadowToast.getLatestToast() == null ? ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Opens the asset's descriptor only to learn where it starts in the packaged file, since the
     * data source keys installed below are built from that offset.
     */
    private long offset(String asset) throws Exception {
        AssetFileDescriptor file = app.getAssets().openFd("Audio302999/" + asset);
        file.close();
        return file.getStartOffset();
    }

    @Test
    public void homeOpensItThenItListsThePlaysAndBlinksWhilePaused() throws Exception {
        // The intent the home screen launches for its "Music" row; that label also becomes the
        // screen title.
        open(fromHome("Music"));
        assertEquals("Music", screen.getTitle().toString());
        assertEquals(Arrays.asList("Beep", "Knock", "Whistle", "Night Radio"), titles(4));

        // Row 2 is Whistle; playback starts asynchronously, so the test waits for NOW_PLAYING
        // before checking the service.
        row(2).performClick();
        host.await(NOW_PLAYING);
        assertEquals("Whistle", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals("Whistle", service.getCurrentItem().title);
        assertPlaysThenBlinksWhenPaused(2);
        // The helper leaves the track paused, so play resumes it.
        click(R.id.play);
        host.await(NOW_PLAYING);
        assertTrue(service.isPlaying());
    }

    @Test
    public void prevNextSeekShareAndStop() throws Exception {
        // Opens without the home screen's intent; the row indices used below still match the
        // titles listed in the first test.
        open(null);
        row(0).performClick();
        host.await(NOW_PLAYING);
        // From Beep on row 0, next gives Knock and previous returns to Beep; the seek bar it
        // returns is checked again after stop.
        SeekBar seekBar = assertNextPrevAndSeek("Knock", "Beep");

        menu(R.id.share);
        // A bundled track is shared by title alone, while the live stream on row 3 adds its server
        // URL.
        assertEquals("Listening to Beep", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress(3, "Share");
        assertEquals("Listening to Night Radio http://localhost:" + MediaServer.PORT + "/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        // Lets the delayed stop work run for a second before the service and views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchTheModesTheirIndicatorsAndTheMenu() throws Exception {
        open(null);
        MenuBuilder menu = switchShuffleAndRepeat(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
        // The list is not expandable, so it offers no Refresh.
        assertEquals(null, menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsTheStreamsFiguresOrTheFailureToast() throws Exception {
        // Every asset descriptor becomes the data source "asset@<offset>", so tags registered
        // under an offset reach the retriever: beep.wav gets an artist and a year, and knock.wav
        // throws.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource tagged = DataSource.toDataSource("asset@" + offset("beep.wav"));
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + offset("knock.wav")), new IllegalArgumentException());
        open(null);
        // Row 0 is Beep; with no album tag the album field stays empty, and the description comes
        // from the descriptions array.
        Dialog dialog = trackInfo(0);
        assertEquals("Beep", info(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", info(dialog, R.id.artist_text));
        assertEquals(null, info(dialog, R.id.album_text));
        assertEquals("2024", info(dialog, R.id.year_text));
        assertEquals("A short beep.", info(dialog, R.id.description_text));

        dialog = trackInfo(3);
        assertTheLiveStream(dialog, "Night Radio");

        // Row 1 is knock.wav, whose retriever throws, so a toast shows and no dialog comes back.
        assertEquals(null, trackInfo(1));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationRingtoneAndAlarmThroughThePermissionSteps() throws Exception {
        // Storage is ready but the write-settings permission is not held, so the first sound goes
        // through both grants.
        mountStorageWithoutWriteSettings();
        open(null);
        longPress(1, "Set as notification sound");
        confirmAndGrantBoth(2);
        // A bundled track is set by its asset path inside the screen's folder.
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Audio302999/knock.wav");

        // Both permissions held: the sound is set at once.
        longPress(2, "Set as ringtone");
        host.await(SetRingtoneService.RINGTONE_SET);
        assertSound(RingtoneManager.TYPE_RINGTONE, "Audio302999/whistle.wav");

        longPress(3, "Set as alarm sound");
        // Row 3 is the live stream, which is refused with a toast instead of reaching the service.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itsCacheConnectionSwitchesToItsOwnFileUntilStopped() throws Exception {
        open(null);
        // Binding the cache service makes it load this screen's own file and report it by name.
        Intent loaded = host.await(PKG + ".AudioCache.broadcast.LOADED");
        assertEquals("Audio302999_cache.dat", loaded.getStringExtra(PKG + ".extra.FILENAME"));
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop();
        // Stopping the activity releases both connections it bound.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void itsManagerExpandsSavesAndLoadsTheList() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = "Audio302999/playlist_785905_638744_302999";
        // Seeds an empty playlist under the screen's key so EXPAND fills it from the four arrays.
        Audio302999_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, app, Audio302999_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio302999_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio302999_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio302999_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio302999_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio302999_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(expand);
        host.await(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        host.await(MANAGER + "broadcast.PLAYLIST_SAVED");
        // Clearing the current playlist ensures the one read after LOAD came from the saved file.
        Audio302999_PlaylistManager.setCurrentPlaylist(null);

        app.startService(new Intent(MANAGER + "action.LOAD", null, app, Audio302999_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio302999_playlist.json"));
        host.await(MANAGER + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audio302999_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio302999/playlist_785905_638744_302999", loaded.id);
        // Three bundled tracks plus the live stream, which sits at index 3; a file saved moments
        // ago loads as FRESH.
        assertEquals(4, loaded.size());
        assertEquals("Night Radio", loaded.getItem(3).title);
        assertTrue(loaded.getItem(3).liveInfo.isLive());
        assertEquals(PlaylistStatus.FRESH, Audio302999_PlaylistManager.readStatus(app));
    }
}
