package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
