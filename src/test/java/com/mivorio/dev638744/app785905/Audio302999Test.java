package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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

import mediaserver.MediaServer;

/** Audio302999 (three bundled tracks and a live stream) as the app starts it, through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio302999Test extends AudioScreenDriver<Audio302999> {
    private static final String MANAGER = PKG + ".Audio302999.PlaylistManager.";
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio302999.class, intent).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Track info for a row: the info dialog, or null when a toast came instead. */
    private Dialog trackInfo(int position) throws Exception {
        screen.removeDialog(2);
        longPress(position, "Track info");
        waitForTrackInfo(5);
        return ShadowToast.getLatestToast() == null ? ShadowDialog.getLatestDialog() : null;
    }

    private long offset(String asset) throws Exception {
        AssetFileDescriptor file = app.getAssets().openFd("Audio302999/" + asset);
        file.close();
        return file.getStartOffset();
    }

    @Test
    public void homeOpensItThenItListsThePlaysAndBlinksWhilePaused() throws Exception {
        open(fromHome("Music"));
        assertEquals("Music", screen.getTitle().toString());
        assertEquals(Arrays.asList("Beep", "Knock", "Whistle", "Night Radio"), titles(4));

        row(2).performClick();
        host.await(NOW_PLAYING);
        assertEquals("Whistle", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals("Whistle", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(2).isActivated());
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
        click(R.id.play);
        host.await(NOW_PLAYING);
        assertTrue(service.isPlaying());
    }

    @Test
    public void prevNextSeekShareAndStop() throws Exception {
        open(null);
        row(0).performClick();
        host.await(NOW_PLAYING);
        click(R.id.next);
        host.await(NOW_PLAYING);
        assertEquals("Knock", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        host.await(NOW_PLAYING);
        assertEquals("Beep", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.share);
        assertEquals("Listening to Beep", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress(3, "Share");
        assertEquals("Listening to Night Radio http://localhost:" + MediaServer.PORT + "/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchTheModesTheirIndicatorsAndTheMenu() throws Exception {
        open(null);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        PorterDuffColorFilter active = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter inactive = new PorterDuffColorFilter(0x7FFFFFFF, PorterDuff.Mode.SRC_IN);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, shuffle.getColorFilter());
        assertTheRowsShowTheOrderThatPlays();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        PorterDuffColorFilter[] tints = {active, active, inactive};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(tints[i], repeat.getColorFilter());
        }

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The list is not expandable, so it offers no Refresh.
        assertEquals(null, menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsTheStreamsFiguresOrTheFailureToast() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource tagged = DataSource.toDataSource("asset@" + offset("beep.wav"));
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + offset("knock.wav")), new IllegalArgumentException());
        open(null);
        Dialog dialog = trackInfo(0);
        assertEquals("Beep", info(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", info(dialog, R.id.artist_text));
        assertEquals(null, info(dialog, R.id.album_text));
        assertEquals("2024", info(dialog, R.id.year_text));
        assertEquals("A short beep.", info(dialog, R.id.description_text));

        dialog = trackInfo(3);
        String nl = System.getProperty("line.separator");
        assertEquals("Night Radio" + nl + nl + "Stand-in Song", info(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info(dialog, R.id.shoutcast_text));
        assertEquals(null, info(dialog, R.id.artist_text));

        assertEquals(null, trackInfo(1));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationRingtoneAndAlarmThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
        open(null);
        longPress(1, "Set as notification sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        host.await(SetRingtoneService.RINGTONE_SET);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Audio302999/knock.wav");

        // Both permissions held: the sound is set at once.
        longPress(2, "Set as ringtone");
        host.await(SetRingtoneService.RINGTONE_SET);
        assertSound(RingtoneManager.TYPE_RINGTONE, "Audio302999/whistle.wav");

        longPress(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itsCacheConnectionSwitchesToItsOwnFileUntilStopped() throws Exception {
        open(null);
        Intent loaded = host.await(PKG + ".AudioCache.broadcast.LOADED");
        assertEquals("Audio302999_cache.dat", loaded.getStringExtra(PKG + ".extra.FILENAME"));
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void itsManagerExpandsSavesAndLoadsTheList() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = "Audio302999/playlist_785905_638744_302999";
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
        Audio302999_PlaylistManager.setCurrentPlaylist(null);

        app.startService(new Intent(MANAGER + "action.LOAD", null, app, Audio302999_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio302999_playlist.json"));
        host.await(MANAGER + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audio302999_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio302999/playlist_785905_638744_302999", loaded.id);
        assertEquals(4, loaded.size());
        assertEquals("Night Radio", loaded.getItem(3).title);
        assertTrue(loaded.getItem(3).liveInfo.isLive());
        assertEquals(PlaylistStatus.FRESH, Audio302999_PlaylistManager.readStatus(app));
    }
}
