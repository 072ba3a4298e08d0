package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mediaserver.MediaServer;

/**
 * What the four audio screen tests share: the media server and the audio and cache services
 * (through AppHost) started before each test, and the steps that drive the screen. Each test
 * class extends it for its screen and opens the screen its own way, setting controller and screen.
 */
public abstract class AudioScreenDriver<A extends Activity> {
    protected static final String PKG = "com.mivorio.dev638744.app785905";
    protected static final String NOW_PLAYING = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    protected static final String SERVER = "http://localhost:" + MediaServer.PORT;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AppHost host = new AppHost();
    protected AudioService service;
    protected AudioCacheService cache;
    protected ActivityController<A> controller;
    protected A screen;

    @Before
    public void startServices() throws Exception {
        MediaServer.start();
        cache = host.create(AudioCacheService.class, PKG + ".AudioCache.action.START");
        service = host.create(AudioService.class, PKG + ".audio.action.START", AudioService.ACTION_PLAY);
    }

    /** Taps the row with this title on the home screen and returns the intent the tap started. */
    protected static Intent fromHome(String title) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivityTest.tapRow(HomeActivityTest.homeList(home), title);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Scrolls the track list to this row and returns its view. */
    protected View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles shown in the first count rows. */
    protected List<String> titles(int count) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps the first row and checks that the rows showed the order of the list that then plays, and its first track. */
    protected void assertTheRowsShowTheOrderThatPlays() throws Exception {
        List<String> shown = titles(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        row(0).performClick();
        host.await(NOW_PLAYING);
        assertEquals(shown.get(0), text(R.id.track_title));
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(shown.get(i), service.getPlaylist().getItem(i).title);
        }
    }

    /**
     * The screen playing the 2-second track of this row: Pause shown, the row marked, the seek bar and
     * the times following it for a second; then Pause, after which the current time blinks.
     */
    protected SeekBar assertPlaysThenBlinksWhenPaused(int position) throws Exception {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(position).isActivated());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        return seekBar;
    }

    /** Hands the service another list (a copy of these arrays under another key), as if it played elsewhere. */
    protected Playlist serveAnotherList(int files, int titles, int descriptions, int types) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = "Other/playlist";
        Playlist other = builder.fromResources(app, files, titles, descriptions, types).build();
        service.setPlaylist(other);
        return other;
    }

    /** While the service holds the other list and plays nothing, Next and Prev move only this screen's cursor. */
    protected void assertNextAndPrevMoveTheCursorOnly(Playlist other) throws Exception {
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertSame(other, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    /**
     * While a track plays: Next plays the following one, Prev this one again; then the seek bar
     * seeks to 1.5 s. Returns the seek bar.
     */
    protected SeekBar assertNextPrevAndSeek(String next, String current) throws Exception {
        click(R.id.next);
        assertEquals(next, host.await(NOW_PLAYING).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(next, text(R.id.track_title));
        assertTrue(row(service.getPlaylist().getCurrentIndex()).isActivated());
        click(R.id.prev);
        assertEquals(current, host.await(NOW_PLAYING).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(current, text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        return seekBar;
    }

    /**
     * Shuffle on through its indicator, then the first row tapped (assertTheRowsShowTheOrderThatPlays),
     * the three repeat modes through their indicator, then shuffle off and this repeat item through
     * the menu. Returns the options menu as the screen then prepares it.
     */
    protected MenuBuilder switchShuffleAndRepeat(int repeatItem, Playlist.RepeatMode repeatMode) throws Exception {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        PorterDuffColorFilter active = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter inactive = new PorterDuffColorFilter(0x7FFFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(inactive, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertTheRowsShowTheOrderThatPlays();

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        PorterDuffColorFilter[] tints = {active, active, inactive};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(tints[i], repeat.getColorFilter());
            assertEquals(modes[i], service.getRepeatMode());
        }

        menu(R.id.shuffle_mode_off);
        menu(repeatItem);
        assertEquals(inactive, shuffle.getColorFilter());
        assertEquals(repeatMode, service.getRepeatMode());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
        return menu;
    }

    /** Gives the feed's first episode its tags and makes reading the second one's fail. */
    protected static void tagTheEpisodes() {
        String episode1 = SERVER + "/audio/episode1.wav";
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(episode1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SERVER + "/audio/episode2.wav"),
                new IllegalArgumentException("no tags"));
    }

    /** The track info of the first episode, with the tags that tagTheEpisodes gave it. */
    protected static void assertTheTaggedEpisode(Dialog dialog) {
        assertEquals("Episode 1", info(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", info(dialog, R.id.artist_text));
        assertEquals("Stand-in Album", info(dialog, R.id.album_text));
        assertEquals("2024", info(dialog, R.id.year_text));
        assertEquals("Stand-in episode 1.", info(dialog, R.id.description_text));
        assertEquals(null, info(dialog, R.id.shoutcast_text));
    }

    /** The track info of a live stream with this title: the stand-in server's song and its status page's figures. */
    protected static void assertTheLiveStream(Dialog dialog, String title) {
        String nl = System.getProperty("line.separator");
        assertEquals(title + nl + nl + "Stand-in Song", info(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info(dialog, R.id.shoutcast_text));
        assertEquals(null, info(dialog, R.id.artist_text));
    }

    /** Before the screen opens: storage is mounted, and the app may not write system settings yet. */
    protected void mountStorageWithoutWriteSettings() {
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
    }

    /**
     * Confirms the dialog of a first "Set as ..." and grants what follows: writing system settings
     * on its settings page, then storage, asked with this request code; waits for the sound to be set.
     */
    protected void confirmAndGrantBoth(int requestCode) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + PKG, settings.intent.getDataString());

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        host.await(SetRingtoneService.RINGTONE_SET);
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks the context menu item with this title. */
    protected void longPress(int position, String item) throws Exception {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to this many seconds) while the background tasks and the main looper run. */
    protected static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < seconds * 50 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Waits (up to this many seconds) for what Track info ends in: its dialog or a toast. */
    protected static void waitForTrackInfo(int seconds) throws Exception {
        waitFor(seconds, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                || ShadowToast.getLatestToast() != null);
    }

    /** The track info dialog's text in the view with this id, or null when it is hidden. */
    protected static String info(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** How many views of this class the tree under view holds (view included). */
    protected static int count(View view, Class<?> cls) {
        int n = cls.isInstance(view) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), cls);
        }
        return n;
    }

    /** Asserts that the default sound of this type is as long as this asset. */
    protected void assertSound(int type, String asset) throws Exception {
        InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(app.getAssets().open(asset).available(), sound.available());
        sound.close();
    }
}
