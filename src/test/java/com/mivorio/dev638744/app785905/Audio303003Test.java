/*
 * Opens the Audio303003 screen from the home screen's "More Sounds" row, where the list comes from
 * the screen's own playlist manager. Because of that, open waits for a manager or cache broadcast
 * instead of idling the looper, and it returns that intent so callers can read its extras. The
 * tests cover playing, transport controls and modes, long-press actions, refresh with its progress
 * bar, a saved file holding live streams, and the cache sync on rebinding. Track info failures are
 * told apart by the type of the dialog that was last shown.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/** Audio303003 as the app starts it, with its playlist manager, the audio and the cache service. */
@RunWith(RobolectricTestRunner.class)
public class Audio303003Test extends AudioScreenDriver<Audio303003> {
    /**
     * Broadcast prefix of this screen's manager; EXPANDED marks a list built from the arrays
     * rather than loaded from a file.
     */
    private static final String MANAGER = PKG + ".Audio303003.PlaylistManager.broadcast.";
    private static final String EXPANDED = MANAGER + "PLAYLIST_EXPANDED";

    /** Opens the screen as the home screen does and waits for the broadcast with this action. */
    private Intent open(String action) throws Exception {
        // The screen starts its manager itself; the awaited action shows which path built the
        // list.
        controller = Robolectric.buildActivity(Audio303003.class, fromHome("More Sounds")).setup();
        screen = controller.get();
        return host.await(action);
    }

    /** Long-presses "Track info" and returns the dialog it opens (null after a toast). */
    private Dialog trackInfo(int position) throws Exception {
        // Clearing old toasts lets a caller read only the toast raised by this track info.
        ShadowToast.reset();
        longPress(position, "Track info");
        waitForTrackInfo(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric prepares a managed dialog only when it creates it: each one goes after use.
        screen.removeDialog(2);
        // Only a support AlertDialog is the info dialog; anything else counts as a failure and
        // gives null.
        return dialog instanceof android.support.v7.app.AlertDialog ? dialog : null;
    }

    @Test
    public void opensFromHomeListsItsTracksAndPlaysATappedOne() throws Exception {
        open(EXPANDED);
        assertEquals("More Sounds", screen.getTitle().toString());
        // Six rows come from the arrays after expansion.
        assertEquals(Arrays.asList("Click", "Drip", "Whistle", "Episode 1", "Episode 2", "Birdsong"), titles(6));

        row(1).performClick();
        host.await(NOW_PLAYING);
        assertEquals("Drip", text(R.id.track_title));
        assertPlaysThenBlinksWhenPaused(1);
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void prevNextSeekShuffleRepeatShareAndStop() throws Exception {
        // Another list plays in the service before opening, so prev and next move only this
        // screen's cursor.
        Playlist other = serveAnotherList(R.array.Audio303003_track_files, R.array.Audio303003_track_titles,
                R.array.Audio303003_track_descriptions, R.array.Audio303003_track_types);
        open(EXPANDED);
        assertNextAndPrevMoveTheCursorOnly(other);

        row(0).performClick();
        host.await(NOW_PLAYING);
        // From Click on row 0, next gives Drip and previous returns to Click.
        SeekBar seekBar = assertNextPrevAndSeek("Drip", "Click");
        menu(R.id.share);
        assertEquals("Listening to Click", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        switchShuffleAndRepeat(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);

        menu(R.id.stop);
        // Lets the delayed stop work run for a second before the service and views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void longPressShowsTrackInfoSetsSoundsAndShares() throws Exception {
        tagTheEpisodes();
        mountStorageWithoutWriteSettings();
        open(EXPANDED);

        // Row 3 is Episode 1; row 4, Episode 2, gives no dialog and the failure toast.
        Dialog dialog = trackInfo(3);
        assertTheTaggedEpisode(dialog);
        dialog = trackInfo(0);
        assertEquals("Click", info(dialog, R.id.title_text));
        // Click is a bundled track with no artist tag.
        assertNull(info(dialog, R.id.artist_text));
        assertNull(trackInfo(4));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

        // The first sound needs both grants: system settings, then storage.
        longPress(2, "Set as ringtone");
        confirmAndGrantBoth(1);
        assertSound(RingtoneManager.TYPE_RINGTONE, "Audio303003/whistle.wav");
        // With both granted, the next one is set at once.
        longPress(0, "Set as notification sound");
        host.await(SetRingtoneService.RINGTONE_SET);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Audio303003/click.wav");

        longPress(5, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Birdsong is a remote file, so its URL follows the title in the share text.
        assertEquals("Listening to Birdsong " + SERVER + "/audio/birdsong.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesThroughItsManagerAndTheSavedFileLoadsNextTime() throws Exception {
        open(EXPANDED);
        // Opening also saves the expanded list; waiting for that save here keeps it apart from the
        // refresh's save awaited below.
        host.await(MANAGER + "PLAYLIST_SAVED");
        View decor = screen.getWindow().getDecorView();
        menu(R.id.refresh);
        // A SeekBar is itself a ProgressBar, so the difference counts only plain progress bars: 1
        // while refreshing, 0 once the list has expanded.
        assertEquals(1, count(decor, ProgressBar.class) - count(decor, SeekBar.class));
        host.await(EXPANDED);
        assertEquals(0, count(decor, ProgressBar.class) - count(decor, SeekBar.class));
        host.await(MANAGER + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio303003_PlaylistManager.readStatus(app));
        // Destroys the screen so the next open starts over; the saved file now exists, so the list
        // loads rather than expands.
        controller.pause().stop().destroy();

        open(MANAGER + "PLAYLIST_LOADED");
        assertEquals(Arrays.asList("Click", "Drip", "Whistle", "Episode 1", "Episode 2", "Birdsong"), titles(6));
    }

    @Test
    public void aSavedLiveStreamShowsItsFiguresOrTheFailure() throws Exception {
        OutputStream out = app.openFileOutput("Audio303003_playlist.json", Context.MODE_PRIVATE);
        // A playlist file with the screen's id and the current time, so it loads as fresh; it
        // holds two streams, one on the local server and one whose address gives no status page.
        out.write(("{\"id\":\"Audio303003/playlist_785905_638744_303003\",\"timestamp\":" + System.currentTimeMillis()
                + ",\"items\":[{\"url\":\"" + SERVER + "/live\",\"title\":\"Live\",\"type\":\"stream\"},"
                + "{\"url\":\"http://localhost:1/live\",\"title\":\"Gone\",\"description\":\"Off air.\",\"type\":\"stream\"}]}")
                .getBytes("UTF-8"));
        out.close();
        open(MANAGER + "PLAYLIST_LOADED");
        Dialog dialog = trackInfo(0);
        assertTheLiveStream(dialog, "Live");

        dialog = trackInfo(1);
        assertEquals("Gone", info(dialog, R.id.title_text));
        // A failed stream still shows its dialog, with the failure text in the stream figures
        // field next to its description.
        assertEquals("Unable to get track info.", info(dialog, R.id.shoutcast_text));
        assertEquals("Off air.", info(dialog, R.id.description_text));
        // The failed address is remembered: it is not asked again.
        assertEquals("http://localhost:1/live", screen.lastBadHtml);
        // The address already failed once, so it is not asked again and the field stays empty.
        assertNull(info(trackInfo(1), R.id.shoutcast_text));
    }

    @Test
    public void itsCacheConnectionSwitchesToItsOwnFileAndSyncsTheCache() throws Exception {
        // Here open waits for the cache service's load and hands back its intent to read the file
        // name.
        Intent loaded = open(PKG + ".AudioCache.broadcast.LOADED");
        assertEquals("Audio303003_cache.dat", loaded.getStringExtra(PKG + ".extra.FILENAME"));
        host.await(MANAGER + "PLAYLIST_SAVED");
        // A track marked cached whose file is gone is unmarked when the screen binds again.
        String birdsong = SERVER + "/audio/birdsong.wav";
        cache.setCached(birdsong, true);
        // Runs the full pause, stop, restart, start and resume cycle so the screen binds the cache
        // again.
        controller.pause().stop().restart().start().resume();
        // Polls for up to 10, calling host.deliverStarted on each try before reading the cache
        // entry.
        waitFor(10, () -> {
            host.deliverStarted();
            return !cache.isCached(birdsong);
        });
    }
}
