/*
 * Plays the Audio302996 playlist through AudioService and its SoundboardService subclass under
 * Robolectric, with ShadowMediaPlayer doing the playback. Each test binds a service to get its
 * instance and hand it the list. It then sends the play, pause, next and other actions as start
 * intents, and advances the main looper's clock with play so that tracks progress, end and move
 * on. The assertions read the state broadcasts, the playlist's index and state, and the service's
 * position and player.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private AudioService service;

    /** Binds the service as the screens do and hands it Audio302996's playlist. */
    private Playlist bind(Class<? extends AudioService> cls) {
        // The service is created here first because bindService below passes flag 0, which binds
        // without creating the service.
        host.create(cls);
        app.bindService(new Intent(app, cls), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service, and the service itself is kept in
                // the field that send and the tests use.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Playlist.Builder builder = new Playlist.Builder(app);
        // With this key and these arrays, index 1 is the 2000 ms track titled Chime, as the first
        // test checks.
        builder.playlistKey = "Audio302996/playlist_785905_638744_302996";
        Playlist playlist = builder.fromResources(app, R.array.Audio302996_track_files, R.array.Audio302996_track_titles,
                R.array.Audio302996_track_descriptions, R.array.Audio302996_track_types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int trackIndex) throws Exception {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no TRACK_INDEX extra, so the action applies to the current track.
        // This is how Pause, Next, Prev and Stop are sent, with -1.
        if (trackIndex >= 0) {
            intent.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        // The started intent is passed on to the service, and idling the main looper then runs
        // whatever the service posted, before the next assertion.
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(Duration duration) {
        // Advances the main looper's clock, running whatever comes due. Playback time moves with
        // it, so 500 ms of play leaves the position at 500.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void playsTheTrackItIsGiven() throws Exception {
        Playlist playlist = bind(AudioService.class);
        send(service.getPlayAction(), 1);
        // Two STATE_CHANGED broadcasts arrive in order: Preparing first, then Playing with the
        // current item attached.
        Intent preparing = host.await("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED");
        assertEquals("Preparing", preparing.getStringExtra("com.mivorio.dev638744.app785905.extra.STATE"));
        Intent playing = host.await("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED");
        assertEquals("Playing", playing.getStringExtra("com.mivorio.dev638744.app785905.extra.STATE"));
        AudioItem item = playing.getParcelableExtra("com.mivorio.dev638744.app785905.extra.CURRENT_ITEM");
        assertEquals("Chime", item.title);
        assertEquals("Chime", host.await("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.mivorio.dev638744.app785905.extra.NOW_PLAYING_TEXT"));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, playlist.getCurrentIndex());
        play(Duration.ofMillis(500));
        assertEquals(2000, service.getDuration());
        assertEquals(500, service.getPosition());
        // The foreground notification shows the title of the track that is playing.
        assertEquals("Chime", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void pausesResumesStopsAndMovesThroughTheList() throws Exception {
        Playlist playlist = bind(AudioService.class);
        send(service.getPlayAction(), 0);
        play(Duration.ofMillis(500));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Half a second passes while paused, yet the position after resuming is still 500, so a
        // paused track does not advance.
        play(Duration.ofMillis(500));
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getPosition());

        // From index 0, two Nexts reach Hum at index 2, and Prev returns to index 1.
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals("Hum", service.getCurrentItem().title);
        send(service.getPrevAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        // At the end of a track the next one starts; ONE_TRACK repeats it.
        play(Duration.ofMillis(2000));
        // Index 1 is the 2000 ms Chime, so after 2000 ms it has ended and Hum plays.
        assertEquals("Hum", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(Duration.ofMillis(2000));
        assertEquals("Hum", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // The list ends in Stopped without ALL_TRACKS, and wraps with it.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), playlist.size() - 1);
        play(Duration.ofMillis(2000));
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), playlist.size() - 1);
        play(Duration.ofMillis(2000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stop releases the player and leaves the field null, and getPosition then reports -1.
        assertNull(service.player);
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aTrackThatFailsReportsAnErrorAndTheServiceGoesOn() throws Exception {
        bind(AudioService.class);
        // ShadowMediaPlayer throws an IOException for this data source, so track 3 fails to play.
        // The service must broadcast ERROR naming the title, stop, and still play index 0
        // afterwards.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("unreachable"));
        send(service.getPlayAction(), 3);
        assertEquals("Unable to play Live Radio", host.await("com.mivorio.dev638744.app785905.broadcast.ERROR")
                .getStringExtra("com.mivorio.dev638744.app785905.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardRestartsAPlayingSoundAndSkipsAndRewinds() throws Exception {
        Playlist playlist = bind(SoundboardService.class);
        send(service.getPlayAction(), 0);
        play(Duration.ofMillis(800));
        // Playing the sound that is already playing restarts it, so the position goes back to 0.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        send(service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        play(Duration.ofMillis(800));
        // Skip moves to the next sound. After 800 ms, Rewind puts the position back to 0 and keeps
        // the index at 1.
        send(service.getRewindAction(), -1);
        assertEquals(0, service.getPosition());
        assertEquals(1, playlist.getCurrentIndex());
    }
}
