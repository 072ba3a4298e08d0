/*
 * Tests for Playlist's cursor and ordering, each on a playlist built from four parallel string
 * arrays (files, titles, descriptions, types) under a fixed playlistKey. One test drives next and
 * previous at both ends in each repeat mode, with manual and completed advances. The other checks
 * that shuffle keeps the same items and current item while changing order, and that wrapping round
 * in SHUFFLE mode deals a new order.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new playlist in file order, so two calls give equal but independent lists
     * to compare.
     */
    private Playlist fromArrays() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = "Audio302996/playlist_785905_638744_302996";
        return builder.fromResources(app, R.array.Audio302996_track_files, R.array.Audio302996_track_titles,
                R.array.Audio302996_track_descriptions, R.array.Audio302996_track_types).build();
    }

    /**
     * Item URLs in playlist order, used both as an order and, through a HashSet, as the set of
     * items.
     */
    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getItemUrl(i));
        }
        return urls;
    }

    @Test
    public void cursorFollowsTheRepeatModeAtTheEnds() {
        Playlist playlist = fromArrays();
        int last = playlist.size() - 1;
        playlist.setCurrentIndex(last);
        // With the repeat mode left as built, a manual next at the last item returns false and the
        // index stays put.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // previous at index 0 stays at 0 instead of wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(last);
        // In ONE_TRACK a completed track plays again, so next returns true and stays on last,
        // while a manual next at the end still stops.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from the last goes to 0, and previous from 0 goes back
        // to last.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleReordersTheSameItems() {
        Playlist playlist = fromArrays();
        Playlist sequential = fromArrays();
        assertTrue(playlist.hasSameOrder(sequential));
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));
        // Comparing sets shows that no item was added or lost, whatever the order.
        assertEquals(new HashSet<String>(urls(sequential)), new HashSet<String>(urls(playlist)));
        // assertSame shows the current item is the same object after shuffling, whatever index it
        // now has.
        assertSame(current, playlist.getCurrentItem());

        // Going round in SHUFFLE deals a new order.
        List<String> order = urls(playlist);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(playlist.size() - 1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // A different order after the wrap shows that reaching the start again in SHUFFLE
        // reshuffles instead of replaying the last order.
        assertNotEquals(order, urls(playlist));
    }
}
