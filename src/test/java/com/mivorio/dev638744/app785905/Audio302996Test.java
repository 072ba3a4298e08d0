package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** Audio302996 as the app starts it, with the audio and cache services bound through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio302996Test extends AudioScreenDriver<Audio302996> {
    private static final String EXPANDED = PKG + ".Audio302996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Opens the screen; its podcast feed makes the manager expand the playlist. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio302996.class).setup();
        screen = controller.get();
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
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevAndNextMoveTheCursorOrThePlaybackAndTheSeekBarSeeks() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = "Other/playlist";
        Playlist other = builder.fromResources(app, R.array.Audio302996_track_files, R.array.Audio302996_track_titles,
                R.array.Audio302996_track_descriptions, R.array.Audio302996_track_types).build();
        service.setPlaylist(other);
        open();
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertSame(other, service.getPlaylist());
        assertTrue(service.isStopped());

        row(0).performClick();
        host.await(NOW_PLAYING);
        click(R.id.next);
        assertEquals("Chime", host.await(NOW_PLAYING).getStringExtra(PKG + ".extra.NOW_PLAYING_TEXT"));
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.prev);
        host.await(NOW_PLAYING);
        assertEquals("Bell", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchTheModesAndTheirIndicators() throws Exception {
        open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        PorterDuffColorFilter active = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter inactive = new PorterDuffColorFilter(0x7FFFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(inactive, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, shuffle.getColorFilter());
        assertTheRowsShowTheOrderThatPlays();

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        PorterDuffColorFilter[] tints = {active, active, inactive};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(tints[i], repeat.getColorFilter());
        }

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals("SEQUENTIAL", app.getSharedPreferences(PKG + ".AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", app.getSharedPreferences(PKG + ".AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndTheFiguresOfAStream() throws Exception {
        String episode1 = SERVER + "/audio/episode1.wav";
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SERVER + "/audio/episode2.wav"),
                new IllegalArgumentException("no tags"));
        open();
        Dialog dialog = trackInfo(4);
        assertEquals("Episode 1", info(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", info(dialog, R.id.artist_text));
        assertEquals("Stand-in Album", info(dialog, R.id.album_text));
        assertEquals("2024", info(dialog, R.id.year_text));
        assertEquals("Stand-in episode 1.", info(dialog, R.id.description_text));
        assertEquals(null, info(dialog, R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it creates it: this one goes.
        screen.removeDialog(Audio302996.DIALOG_TRACK_INFO);

        dialog = trackInfo(3);
        String nl = System.getProperty("line.separator");
        assertEquals("Live Radio" + nl + nl + "Stand-in Song", info(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info(dialog, R.id.shoutcast_text));
        assertEquals(null, info(dialog, R.id.artist_text));

        trackInfo(5);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksBothPermissionsThenSetsTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
        open();
        longPress(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + PKG, settings.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        host.await(SetRingtoneService.RINGTONE_SET);
        assertSound(RingtoneManager.TYPE_RINGTONE, "Audio302996/bell.wav");

        longPress(3, "Set as alarm sound");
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
        assertEquals(1, count(decor, ProgressBar.class) - count(decor, SeekBar.class));
        host.await(EXPANDED);
        assertEquals(0, count(decor, ProgressBar.class) - count(decor, SeekBar.class));
        assertEquals(PlaylistStatus.SAVED, Audio302996_PlaylistManager.getStatus(app));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheListPosition() throws Exception {
        open();
        trackInfo(0);
        row(5);
        int first = firstVisibleRow();
        assertTrue(first > 0);
        controller.recreate();
        screen = controller.get();
        host.await(PKG + ".Audio302996.PlaylistManager.broadcast.PLAYLIST_LOADED");
        assertTrue(screen.m_showingTrackInfo);
        assertEquals("Bell", screen.m_trackInfoTitle);
        assertEquals("A short high bell.", screen.m_trackInfoDescription);
        assertEquals(first, firstVisibleRow());
    }
}
