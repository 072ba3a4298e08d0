package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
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
import android.widget.SeekBar;
import android.widget.TextView;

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

import mediaserver.MediaServer;

/** Audio303002 as the app starts it (from the home screen), with its services bound through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio303002Test extends AudioScreenDriver<Audio303002> {
    private static final String TONE = SERVER + "/audio/tone.wav";

    /** Taps the screen's row on the home screen and starts what the tap launched. */
    private void open() {
        controller = Robolectric.buildActivity(Audio303002.class, fromHome("Tones")).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        host.await(NOW_PLAYING);
    }

    /** Waits for the track info dialog (or a toast) and removes the managed dialog for the next one. */
    private Dialog trackInfo() throws Exception {
        waitForTrackInfo(5);
        screen.removeDialog(2);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromHomeListsTheTracksAndPlaysATappedOne() throws Exception {
        open();
        assertEquals("Tones", screen.getTitle().toString());
        String titles = "";
        for (int i = 0; i < 4; i++) {
            titles += ((TextView) row(i).findViewById(R.id.title)).getText() + ";";
        }
        assertEquals("Beep;Click;Buzz;Tone;", titles);

        play(1);
        assertEquals("Click", service.getCurrentItem().title);
        assertEquals("Click", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        // Paused, the current time blinks.
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void transportButtonsMenuAndShareFollowTheService() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = "Other/playlist";
        Playlist other = builder.fromResources(app, R.array.Audio303002_track_files, R.array.Audio303002_track_titles,
                R.array.Audio303002_track_descriptions, R.array.Audio303002_track_types).build();
        service.setPlaylist(other);
        open();
        // Another list plays: prev and next move this screen's cursor only.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertSame(other, service.getPlaylist());

        play(0);
        click(R.id.next);
        assertEquals("Click", host.await(NOW_PLAYING).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        click(R.id.prev);
        host.await(NOW_PLAYING);
        assertEquals("Beep", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.share);
        assertEquals("Listening to Beep", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress(3, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone " + TONE, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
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
        // Not expandable: no refresh item.
        assertNull(menu.findItem(R.id.refresh));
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
        assertEquals(null, info(dialog, R.id.shoutcast_text));

        // This screen's tracks hold no live stream: the fetch starts from a pending stream item,
        // as after a rotation during a fetch.
        String nl = System.getProperty("line.separator");
        screen.pendingItem = new AudioItem("http://localhost:" + MediaServer.PORT + "/live", "Live", "", "stream");
        screen.showDialog(3);
        dialog = trackInfo();
        assertEquals("Live" + nl + nl + "Stand-in Song", info(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info(dialog, R.id.shoutcast_text));
        // A stream whose status page can't be read is remembered, and then not asked again.
        String closed = "http://localhost:1/live";
        screen.pendingItem = new AudioItem(closed, "Closed", "", "stream");
        screen.showDialog(3);
        assertEquals("Closed", info(trackInfo(), R.id.title_text));
        assertEquals(closed, screen.lastBadHtml);

        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TONE), new IllegalArgumentException("no tags"));
        longPress(3, "Track info");
        trackInfo();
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
        assertSound(RingtoneManager.TYPE_RINGTONE, "Audio303002/beep.wav");

        // Both granted now: the remote file goes straight to the service.
        longPress(3, "Set as alarm sound");
        host.await(SetRingtoneService.RINGTONE_SET);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void cacheConnectionSwitchesToItsFileAndItsTaskTidiesTheEntries() throws Exception {
        open();
        assertEquals("Audio303002_cache.dat",
                host.await(PKG + ".AudioCache.broadcast.LOADED").getStringExtra(PKG + ".extra.FILENAME"));
        cache.setCached(TONE, true);
        cache.setStatus(TONE, CacheItem.CacheState.PLAYING);
        // Unbound on stop, bound again on start: the task runs against the new connection.
        controller.stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(5, () -> !cache.isCached(TONE) && cache.getStatus(TONE) == CacheItem.CacheState.STOPPED);
    }
}
