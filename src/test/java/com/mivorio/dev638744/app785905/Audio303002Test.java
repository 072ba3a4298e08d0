/*
 * Opens the Audio303002 screen from the home screen's "Tones" row and checks it against the
 * playback and cache services the driver exposes as service and cache. The fourth row, TONE, is a
 * file on the local server, so its metadata, share text and cache entries are all keyed by that
 * URL. Track info for a live stream is started from a pending item, because none of this screen's
 * rows is a stream. Asynchronous steps are awaited through host broadcasts or the waitFor poll.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


import mediaserver.MediaServer;

/** Audio303002 as the app starts it (from the home screen), with its services bound through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio303002Test extends AudioScreenDriver<Audio303002> {
    /**
     * The fourth row's URL; a remote file needs no descriptor transform, so the retriever shadow
     * is keyed by this string directly.
     */
    private static final String TONE = SERVER + "/audio/tone.wav";

    /** Taps the screen's row on the home screen and starts what the tap launched. */
    private void open() {
        controller = Robolectric.buildActivity(Audio303002.class, fromHome("Tones")).setup();
        screen = controller.get();
        // Runs the work setup posted to the main thread before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        // Playback starts asynchronously; NOW_PLAYING marks the point where the service and views
        // agree on the track.
        host.await(NOW_PLAYING);
    }

    /** Waits for the track info dialog (or a toast) and removes the managed dialog for the next one. */
    private Dialog trackInfo() throws Exception {
        waitForTrackInfo(5);
        // The dialog reference is taken after removal; removing it makes the next showing build a
        // fresh dialog for the next item.
        screen.removeDialog(2);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromHomeListsTheTracksAndPlaysATappedOne() throws Exception {
        open();
        assertEquals("Tones", screen.getTitle().toString());
        String titles = "";
        for (int i = 0; i < 4; i++) {
            // Joins the four row titles with ";" so one comparison checks both their order and
            // their text.
            titles += ((TextView) row(i).findViewById(R.id.title)).getText() + ";";
        }
        assertEquals("Beep;Click;Buzz;Tone;", titles);

        play(1);
        assertEquals("Click", service.getCurrentItem().title);
        assertEquals("Click", text(R.id.track_title));
        assertPlaysThenBlinksWhenPaused(1);
        // The helper leaves the track paused; play resumes it and the elapsed time stays shown.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void transportButtonsMenuAndShareFollowTheService() throws Exception {
        // Starts another list in the service before opening, so this screen's list is not the one
        // playing.
        Playlist other = serveAnotherList(R.array.Audio303002_track_files, R.array.Audio303002_track_titles,
                R.array.Audio303002_track_descriptions, R.array.Audio303002_track_types);
        open();
        // Another list plays: prev and next move this screen's cursor only.
        assertNextAndPrevMoveTheCursorOnly(other);

        play(0);
        // From Beep on row 0, next gives Click and previous returns to Beep.
        SeekBar seekBar = assertNextPrevAndSeek("Click", "Beep");

        // Here sharing goes through the share button rather than the menu; the current bundled
        // track is shared by title alone.
        click(R.id.share);
        assertEquals("Listening to Beep", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress(3, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The remote track's share text ends with its URL.
        assertEquals("Listening to Tone " + TONE, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        // Stopping resets the elapsed time to "0:00" and empties the title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSwitchTheModesAndTheirIndicators() throws Exception {
        open();
        MenuBuilder menu = switchShuffleAndRepeat(R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        // Not expandable: no refresh item.
        assertNull(menu.findItem(R.id.refresh));
        // The chosen repeat mode is stored by name under REPEAT_MODE in the activity's
        // preferences, so it outlasts the screen.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(PKG + ".AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTagsStreamFiguresOrTheFailureToast() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        longPress(3, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Tone", info(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", info(dialog, R.id.artist_text));
        assertEquals(null, info(dialog, R.id.album_text));
        assertEquals("2024", info(dialog, R.id.year_text));
        assertEquals("A tone from the server.", info(dialog, R.id.description_text));
        // A plain file track is not a stream, so the stream figures field stays empty.
        assertEquals(null, info(dialog, R.id.shoutcast_text));

        // This screen's tracks hold no live stream: the fetch starts from a pending stream item,
        // as after a rotation during a fetch.
        screen.pendingItem = new AudioItem("http://localhost:" + MediaServer.PORT + "/live", "Live", "", "stream");
        screen.showDialog(3);
        dialog = trackInfo();
        assertTheLiveStream(dialog, "Live");
        // A stream whose status page can't be read is remembered, and then not asked again.
        String closed = "http://localhost:1/live";
        screen.pendingItem = new AudioItem(closed, "Closed", "", "stream");
        screen.showDialog(3);
        assertEquals("Closed", info(trackInfo(), R.id.title_text));
        // The failed address is stored so the status page is not requested again.
        assertEquals(closed, screen.lastBadHtml);

        // Clears the tags registered above before the same URL is set to throw, so this track info
        // ends in the failure toast.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TONE), new IllegalArgumentException("no tags"));
        longPress(3, "Track info");
        trackInfo();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksBothPermissionsThenSetsTheDefault() throws Exception {
        mountStorageWithoutWriteSettings();
        open();
        // Row 0 is the bundled beep; it goes through both permission grants first.
        longPress(0, "Set as ringtone");
        confirmAndGrantBoth(1);
        assertSound(RingtoneManager.TYPE_RINGTONE, "Audio303002/beep.wav");

        // Both granted now: the remote file goes straight to the service.
        longPress(3, "Set as alarm sound");
        host.await(SetRingtoneService.RINGTONE_SET);
        // After RINGTONE_SET the default alarm sound points at something.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void cacheConnectionSwitchesToItsFileAndItsTaskTidiesTheEntries() throws Exception {
        open();
        assertEquals("Audio303002_cache.dat",
                host.await(PKG + ".AudioCache.broadcast.LOADED").getStringExtra(PKG + ".extra.FILENAME"));
        // Marks TONE cached and playing, then the stop and restart make the screen bind again; the
        // poll waits up to 5 for the entry to read uncached and STOPPED.
        cache.setCached(TONE, true);
        cache.setStatus(TONE, CacheItem.CacheState.PLAYING);
        // Unbound on stop, bound again on start: the task runs against the new connection.
        controller.stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(5, () -> !cache.isCached(TONE) && cache.getStatus(TONE) == CacheItem.CacheState.STOPPED);
    }
}
