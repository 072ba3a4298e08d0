package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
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

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/** Audio303003 as the app starts it, with its playlist manager, the audio and the cache service. */
@RunWith(RobolectricTestRunner.class)
public class Audio303003Test extends AudioScreenDriver<Audio303003> {
    private static final String MANAGER = PKG + ".Audio303003.PlaylistManager.broadcast.";
    private static final String EXPANDED = MANAGER + "PLAYLIST_EXPANDED";

    /** Opens the screen as the home screen does and waits for the broadcast with this action. */
    private Intent open(String action) throws Exception {
        controller = Robolectric.buildActivity(Audio303003.class, fromHome("More Sounds")).setup();
        screen = controller.get();
        return host.await(action);
    }

    /** Long-presses "Track info" and returns the dialog it opens (null after a toast). */
    private Dialog trackInfo(int position) throws Exception {
        ShadowToast.reset();
        longPress(position, "Track info");
        waitForTrackInfo(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric prepares a managed dialog only when it creates it: each one goes after use.
        screen.removeDialog(2);
        return dialog instanceof android.support.v7.app.AlertDialog ? dialog : null;
    }

    @Test
    public void opensFromHomeListsItsTracksAndPlaysATappedOne() throws Exception {
        open(EXPANDED);
        assertEquals("More Sounds", screen.getTitle().toString());
        assertEquals(Arrays.asList("Click", "Drip", "Whistle", "Episode 1", "Episode 2", "Birdsong"), titles(6));

        row(1).performClick();
        host.await(NOW_PLAYING);
        assertEquals("Drip", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());

        // The time blinks while paused.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void prevNextSeekShuffleRepeatShareAndStop() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = "Other/playlist";
        Playlist other = builder.fromResources(app, R.array.Audio303003_track_files, R.array.Audio303003_track_titles,
                R.array.Audio303003_track_descriptions, R.array.Audio303003_track_types).build();
        service.setPlaylist(other);
        open(EXPANDED);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertSame(other, service.getPlaylist());

        row(0).performClick();
        host.await(NOW_PLAYING);
        click(R.id.next);
        host.await(NOW_PLAYING);
        assertEquals("Drip", text(R.id.track_title));
        click(R.id.prev);
        host.await(NOW_PLAYING);
        assertEquals("Click", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        menu(R.id.share);
        assertEquals("Listening to Click", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        PorterDuffColorFilter active = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter inactive = new PorterDuffColorFilter(0x7FFFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(inactive, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, shuffle.getColorFilter());
        assertTheRowsShowTheOrderThatPlays();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(modes[(i + 1) % 3], service.getRepeatMode());
        }

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());

        menu(R.id.stop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void longPressShowsTrackInfoSetsSoundsAndShares() throws Exception {
        String episode1 = SERVER + "/audio/episode1.wav";
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SERVER + "/audio/episode2.wav"),
                new IllegalArgumentException("no tags"));
        ShadowEnvironment.setExternalStorageState("mounted");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
        open(EXPANDED);

        Dialog dialog = trackInfo(3);
        assertEquals("Episode 1", info(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", info(dialog, R.id.artist_text));
        assertEquals("Stand-in Album", info(dialog, R.id.album_text));
        assertEquals("2024", info(dialog, R.id.year_text));
        assertEquals("Stand-in episode 1.", info(dialog, R.id.description_text));
        assertNull(info(dialog, R.id.shoutcast_text));
        dialog = trackInfo(0);
        assertEquals("Click", info(dialog, R.id.title_text));
        assertNull(info(dialog, R.id.artist_text));
        assertNull(trackInfo(4));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

        // The first sound needs both grants: system settings, then storage.
        longPress(2, "Set as ringtone");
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
        assertSound(RingtoneManager.TYPE_RINGTONE, "Audio303003/whistle.wav");
        // With both granted, the next one is set at once.
        longPress(0, "Set as notification sound");
        host.await(SetRingtoneService.RINGTONE_SET);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Audio303003/click.wav");

        longPress(5, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Birdsong " + SERVER + "/audio/birdsong.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesThroughItsManagerAndTheSavedFileLoadsNextTime() throws Exception {
        open(EXPANDED);
        host.await(MANAGER + "PLAYLIST_SAVED");
        View decor = screen.getWindow().getDecorView();
        menu(R.id.refresh);
        assertEquals(1, count(decor, ProgressBar.class) - count(decor, SeekBar.class));
        host.await(EXPANDED);
        assertEquals(0, count(decor, ProgressBar.class) - count(decor, SeekBar.class));
        host.await(MANAGER + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio303003_PlaylistManager.readStatus(app));
        controller.pause().stop().destroy();

        open(MANAGER + "PLAYLIST_LOADED");
        assertEquals(Arrays.asList("Click", "Drip", "Whistle", "Episode 1", "Episode 2", "Birdsong"), titles(6));
    }

    @Test
    public void aSavedLiveStreamShowsItsFiguresOrTheFailure() throws Exception {
        OutputStream out = app.openFileOutput("Audio303003_playlist.json", Context.MODE_PRIVATE);
        out.write(("{\"id\":\"Audio303003/playlist_785905_638744_303003\",\"timestamp\":" + System.currentTimeMillis()
                + ",\"items\":[{\"url\":\"" + SERVER + "/live\",\"title\":\"Live\",\"type\":\"stream\"},"
                + "{\"url\":\"http://localhost:1/live\",\"title\":\"Gone\",\"description\":\"Off air.\",\"type\":\"stream\"}]}")
                .getBytes("UTF-8"));
        out.close();
        open(MANAGER + "PLAYLIST_LOADED");
        String nl = System.getProperty("line.separator");
        Dialog dialog = trackInfo(0);
        assertEquals("Live" + nl + nl + "Stand-in Song", info(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info(dialog, R.id.shoutcast_text));

        dialog = trackInfo(1);
        assertEquals("Gone", info(dialog, R.id.title_text));
        assertEquals("Unable to get track info.", info(dialog, R.id.shoutcast_text));
        assertEquals("Off air.", info(dialog, R.id.description_text));
        // The failed address is remembered: it is not asked again.
        assertEquals("http://localhost:1/live", screen.lastBadHtml);
        assertNull(info(trackInfo(1), R.id.shoutcast_text));
    }

    @Test
    public void itsCacheConnectionSwitchesToItsOwnFileAndSyncsTheCache() throws Exception {
        Intent loaded = open(PKG + ".AudioCache.broadcast.LOADED");
        assertEquals("Audio303003_cache.dat", loaded.getStringExtra(PKG + ".extra.FILENAME"));
        host.await(MANAGER + "PLAYLIST_SAVED");
        // A track marked cached whose file is gone is unmarked when the screen binds again.
        String birdsong = SERVER + "/audio/birdsong.wav";
        cache.setCached(birdsong, true);
        controller.pause().stop().restart().start().resume();
        waitFor(10, () -> {
            host.deliverStarted();
            return !cache.isCached(birdsong);
        });
    }
}
