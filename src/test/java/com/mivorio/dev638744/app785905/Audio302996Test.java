/*
 * Drives the Audio302996 screen under Robolectric: each test opens the activity, lets AppHost
 * deliver started services and wait for the playlist manager's broadcasts, then acts on rows,
 * menus and dialogs and checks views, toasts, started activities and saved preferences. The screen
 * lists six tracks in a fixed order, so positions 0 to 5 stand for Bell, Chime, Hum, Live Radio,
 * Episode 1 and Episode 2 throughout. open and the rotation test reassign controller and screen,
 * which the inherited helpers read.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Audio302996 as the app starts it, with the audio and cache services bound through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio302996Test extends AudioScreenDriver<Audio302996> {
    /**
     * The expanded-playlist action, built from the package prefix plus the manager's own broadcast
     * name.
     */
    private static final String EXPANDED = PKG + ".Audio302996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Opens the screen; its podcast feed makes the manager expand the playlist. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio302996.class).setup();
        screen = controller.get();
        // Until this broadcast arrives the list may still be empty, so every test that reads rows
        // waits here first.
        host.await(EXPANDED);
    }

    private int firstVisibleRow() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private Dialog trackInfo(int position) throws Exception {
        longPress(position, "Track info");
        waitForTrackInfo(5);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void bindsTheCacheServiceWhichLoadsTheScreensCacheFile() throws Exception {
        Robolectric.buildActivity(Audio302996.class).setup();
        // The loader names the file it read in an extra, which pins the cache file to this screen.
        Intent loaded = host.await(PKG + ".AudioCacheLoader.broadcast.LOADED");
        assertEquals("Audio302996_cache.dat", loaded.getStringExtra(PKG + ".extra.FILENAME"));
    }

    @Test
    public void listsTheTracksAndPlaysATappedOne() throws Exception {
        open();
        assertEquals(Arrays.asList("Bell", "Chime", "Hum", "Live Radio", "Episode 1", "Episode 2"), titles(6));

        row(1).performClick();
        host.await(NOW_PLAYING);
        assertEquals("Chime", text(R.id.track_title));
        SeekBar seekBar = assertPlaysThenBlinksWhenPaused(1);
        assertFalse(row(0).isActivated());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.deliverStarted();
        // One second of idling lets the stop request run, after which the seek bar and time read
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevAndNextMoveTheCursorOrThePlaybackAndTheSeekBarSeeks() throws Exception {
        // A second list built from the screen's own track arrays, against which the cursor-only
        // moves are checked.
        Playlist other = serveAnotherList(R.array.Audio302996_track_files, R.array.Audio302996_track_titles,
                R.array.Audio302996_track_descriptions, R.array.Audio302996_track_types);
        open();
        assertNextAndPrevMoveTheCursorOnly(other);

        row(0).performClick();
        host.await(NOW_PLAYING);
        // From Bell at row 0, next plays Chime and prev returns to Bell.
        assertNextPrevAndSeek("Chime", "Bell");
    }

    @Test
    public void shuffleAndRepeatSwitchTheModesAndTheirIndicators() throws Exception {
        open();
        switchShuffleAndRepeat(R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        // Both modes are saved by name in the AudioActivity preferences.
        assertEquals("SEQUENTIAL", app.getSharedPreferences(PKG + ".AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", app.getSharedPreferences(PKG + ".AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndTheFiguresOfAStream() throws Exception {
        tagTheEpisodes();
        open();
        // Position 4 is Episode 1, the episode that tagTheEpisodes gave tags.
        Dialog dialog = trackInfo(4);
        assertTheTaggedEpisode(dialog);
        // Robolectric prepares a managed dialog only when it creates it: this one goes.
        screen.removeDialog(Audio302996.DIALOG_TRACK_INFO);

        // Position 3 is Live Radio, so the dialog shows stream figures instead of file tags.
        dialog = trackInfo(3);
        assertTheLiveStream(dialog, "Live Radio");

        // Position 5 is Episode 2; its lookup fails, so only a toast appears.
        trackInfo(5);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksBothPermissionsThenSetsTheDefault() throws Exception {
        // With write-settings withheld, the screen has to ask for both permissions before setting
        // a sound.
        mountStorageWithoutWriteSettings();
        open();
        longPress(0, "Set as ringtone");
        confirmAndGrantBoth(1);
        // Row 0 is Bell, stored as the asset "Audio302996/bell.wav", the folder and url that
        // SetRingtoneService joins.
        assertSound(RingtoneManager.TYPE_RINGTONE, "Audio302996/bell.wav");

        longPress(3, "Set as alarm sound");
        // Row 3 is the live stream, which the screen refuses with a toast.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndRefreshExpandsAgainWithTheSpinner() throws Exception {
        open();
        row(1).performClick();
        host.await(NOW_PLAYING);
        click(R.id.share);
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress(3, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live Radio " + SERVER + "/live", share.getStringExtra(Intent.EXTRA_TEXT));

        View decor = screen.getWindow().getDecorView();
        screen.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A SeekBar is a ProgressBar, so subtracting the seek bars leaves only the refresh
        // spinner: 1 while expanding, 0 after.
        assertEquals(1, count(decor, ProgressBar.class) - count(decor, SeekBar.class));
        host.await(EXPANDED);
        assertEquals(0, count(decor, ProgressBar.class) - count(decor, SeekBar.class));
        assertEquals(PlaylistStatus.SAVED, Audio302996_PlaylistManager.getStatus(app));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheListPosition() throws Exception {
        open();
        trackInfo(0);
        // The first completely visible row has to be past 0 here, or an unrestored list would pass
        // the check too.
        row(5);
        int first = firstVisibleRow();
        assertTrue(first > 0);
        controller.recreate();
        screen = controller.get();
        // After recreation the manager broadcasts LOADED, not EXPANDED; waiting for it makes the
        // list full before its position is compared.
        host.await(PKG + ".Audio302996.PlaylistManager.broadcast.PLAYLIST_LOADED");
        assertTrue(screen.m_showingTrackInfo);
        assertEquals("Bell", screen.m_trackInfoTitle);
        assertEquals("A short high bell.", screen.m_trackInfoDescription);
        assertEquals(first, firstVisibleRow());
    }
}
