/*
 * Drives AudioCacheService through the action intents the app sends it and checks the broadcasts
 * it answers with and the state its getters then report. The downloads come from the local
 * MediaServer, which is started before each test. Each test sends an intent, waits through
 * host.await for the broadcast that ends the step, and then reads the file on disk or the
 * service's record for that URL. Calls that are not intents, such as cancelDownload and
 * switchCacheFile, go through the object that bind returns. The other calls use the instance that
 * host.create returned in setUp.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.dev638744.app785905.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PKG = "com.mivorio.dev638744.app785905";
    /**
     * Every broadcast the tests wait for starts with this prefix, and the step name such as
     * DOWNLOADED or ERROR is appended to it.
     */
    private static final String BROADCAST = PKG + ".AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * A WAV path on the local server, whose cached copy is expected to be 2444 bytes long.
     */
    private final String url = "http://localhost:" + MediaServer.PORT + "/audio/file.wav";
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The server is started before each test because the download tests fetch from it.
        MediaServer.start();
        service = host.create(AudioCacheService.class);
    }

    /**
     * Binds as the screens bind their services (with the START action) and returns the service the
     * binder carries. Called before the worker services exist, whose null binders AppHost would
     * register in its place.
     */
    private AudioCacheService bind() {
        // A one-element array lets the anonymous connection hand the service out. It stays null if
        // the connection is never called.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(PKG + ".AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection runs on the main looper, so bound[0] is filled only after the looper has
        // been idled.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    /**
     * The action and extra names are built from PKG. For example, send("DOWNLOAD", "FROM_URI",
     * url) starts the service with action PKG.AudioCache.action.DOWNLOAD and extra
     * PKG.extra.FROM_URI set to url.
     */
    private void send(String action, String extra, String value) {
        app.startService(new Intent(PKG + ".AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PKG + ".extra." + extra, value));
    }

    @Test
    public void downloadLandsInTheCacheOnceThenAnswersAlreadyInCache() throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(PKG + ".extra.TO_PATH");
        // The downloaded file must lie under the cache directory, and it must hold the whole 2444
        // bytes.
        assertTrue(path.startsWith(service.getCachePath() + "/"));
        assertEquals(2444, new File(path).length());
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));

        // A second request for the same URL is answered with ALREADY_IN_CACHE and the same path
        // instead of a new DOWNLOADED.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(PKG + ".extra.TO_PATH"));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        String page = "http://localhost:" + MediaServer.PORT + "/7.html";
        // A page answered as HTML rather than audio is reported with an ERROR broadcast whose FILE
        // extra is the URL, and the item is left uncached.
        send("DOWNLOAD", "FROM_URI", page);
        assertEquals(page, host.await(BROADCAST + "ERROR").getStringExtra(PKG + ".extra.FILE"));
        assertEquals(CacheState.ERROR, service.getStatus(page));
        assertFalse(service.isCached(page));
    }

    @Test
    public void cancelDownloadWhileDownloadingEndsCancelled() throws Exception {
        // The service is bound before the download starts, so cancelDownload can be called on the
        // running instance.
        AudioCacheService bound = bind();
        String slow = "http://localhost:" + MediaServer.PORT + "/slow.wav";
        send("DOWNLOAD", "FROM_URI", slow);
        // The cancel waits for DOWNLOADING, so it reaches a download the service has already
        // begun, and the status broadcast must then read CANCELLED.
        host.await(BROADCAST + "DOWNLOADING");
        bound.cancelDownload(slow);
        assertEquals("CANCELLED", host.await(BROADCAST + "STATUS_CHANGE").getStringExtra(PKG + ".extra.STATUS"));
        assertEquals(CacheState.CANCELLED, service.getStatus(slow));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        // An empty file is made where the service would store this URL and is registered as
        // cached, so DELETE has a real file to remove without a download.
        File file = new File(service.createFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setFilePath(url, file.getPath());
        service.setCached(url, true);
        send("DELETE", "FROM_URI", url);
        assertEquals(url, host.await(BROADCAST + "DELETED").getStringExtra(PKG + ".extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void switchCacheFileSavesTheCurrentMapAndLoadsTheOther() throws Exception {
        AudioCacheService bound = bind();
        // The first switch only loads. The later switch must save the current file's map, with url
        // cached, before it loads the other file, which is why SAVED is awaited before LOADED.
        bound.switchCacheFile("Audio302996_cache.dat");
        host.await(BROADCAST + "LOADED");
        bound.setCached(url, true);
        bound.switchCacheFile("Audio302999_cache.dat");
        assertEquals("Audio302996_cache.dat", host.await(BROADCAST + "SAVED").getStringExtra(PKG + ".extra.FILENAME"));
        assertEquals("Audio302999_cache.dat", host.await(BROADCAST + "LOADED").getStringExtra(PKG + ".extra.FILENAME"));
        // The other file has no entry for url, and switching back must restore the entry from the
        // saved file.
        assertFalse(bound.hasItem(url));
        bound.switchCacheFile("Audio302996_cache.dat");
        host.await(BROADCAST + "LOADED");
        assertTrue(bound.isCached(url));
    }

    @Test
    public void saveCacheThenLoadCacheGivesBackTheSameItems() throws Exception {
        service.setCached(url, true);
        // These saved values are overwritten before the load, so the assertions can only pass if
        // LOAD_CACHE brings back what SAVE_CACHE wrote.
        service.setSeekPositionAndStatus(url, 1500, CacheState.PAUSED);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        host.await(BROADCAST + "SAVED");
        service.setSeekPositionAndStatus(url, 0, CacheState.STOPPED);
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        host.await(BROADCAST + "LOADED");
        CacheItem item = service.getItem(url);
        assertTrue(item.cached);
        assertEquals(1500, item.seekPosition);
        assertEquals(CacheState.PAUSED, item.state);
    }
}
