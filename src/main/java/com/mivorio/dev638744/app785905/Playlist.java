/*
 * Holds an ordered list of AudioItems and a cursor that next, previous and shuffle move according
 * to the repeat and shuffle modes. Builder copies a screen's parallel resource arrays into a new
 * playlist. PlaylistBuilder does the same but replaces each feed entry with that feed's episodes,
 * and its build returns null if any feed failed. PlaylistLoader writes a playlist's id, timestamp
 * and items as JSON and reads them back into a fresh playlist.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The tracks of an audio screen and a cursor on them (the current index, -1 for none). A screen
 * builds it from its four resource arrays ({@link Builder}); when they name a podcast feed, the
 * playlist manager expands it ({@link PlaylistBuilder}) and keeps it in a file
 * ({@link PlaylistLoader}).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: a user's skip, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum CreationMode { AUTOMATIC }

    /** The playlist key, e.g. "Audio302996/playlist_785905_638744_302996". */
    public final String id;
    /** The asset folder of the asset items: the key's part before the slash. */
    public final String folderPath;
    public String name;
    public String subtitle;
    public String author;
    public String description;
    public String imageUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the items were made (ms); a saved file keeps it for the manager's age check. */
    public long timestamp = System.currentTimeMillis();
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. Nothing here checks the range, so readers go through getItem,
     * which turns an out-of-range index into null.
     */
    private int currentIndex = -1;

    Playlist(String id) {
        this.id = id;
        // For "Audio302996/playlist_x", indexOf('/') is 11, which gives "Audio302996". With no
        // slash, indexOf gives -1, which Math.max turns into 0, giving "". A null id also gives
        // "".
        folderPath = id == null ? "" : id.substring(0, Math.max(id.indexOf('/'), 0));
    }

    /** Whether the screen's track types name a podcast feed, which the manager must expand. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        // True when any entry of the types array is exactly "feed"; the comparison is
        // case-sensitive.
        return Arrays.asList(context.getResources().getStringArray(typesId)).contains("feed");
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares only the ids. A playlist with a null id is never the same as any other, not
        // even another one with a null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        // Reference identity only. Two playlists with equal contents are not identical.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares position by position with AudioItem.matches, so the same items in a different
        // order give false. Different sizes give false before any item is compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 and for any index at or past the end, so getCurrentItem is null when
        // nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        // Relies on AudioItem's equals and returns -1 when the item is absent.
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item with this URL, so a URL listed twice always resolves to its
            // earlier position.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor on and tells whether there is a track to play. A finished track repeats in
     * ONE_TRACK; past the last track only ALL_TRACKS goes round, shuffled anew in SHUFFLE.
     */
    public boolean next(AdvanceReason reason) {
        // With three items at index 2, a COMPLETED advance in ONE_TRACK stays at 2 and returns
        // true. A MANUAL skip ignores ONE_TRACK and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last item in OFF or ONE_TRACK, the cursor stays where it is and the call returns
        // false. An empty list returns false in every mode, because its index is -1 and 0 < 0
        // fails.
        if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
            return false;
        }
        // Reshuffles before wrapping, so each pass through the list in SHUFFLE mode plays a new
        // order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
        currentIndex = 0;
        return true;
    }

    /** Moves the cursor back; before the first track only ALL_TRACKS goes round. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // At index 0 or -1 with ALL_TRACKS, the cursor goes to the last item; on an empty list
            // that gives -1. In other modes the cursor stays at 0 or -1.
            currentIndex = items.size() - 1;
        }
    }

    /** Puts the items in another order; the current item stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The old order is kept so the loop can shuffle again until the order actually differs.
        // With zero or one item, the list is shuffled only once.
        List<AudioItem> before = new ArrayList<AudioItem>(items);
        do {
            Collections.shuffle(items);
        } while (items.size() > 1 && items.equals(before));
        // The cursor follows the same item to its new position. If nothing was current,
        // indexOf(null) gives -1.
        currentIndex = items.indexOf(current);
    }

    /** The screens' builder: a playlist from their four parallel resource arrays. */
    public static class Builder {
        public String playlistKey;
        public CreationMode creationMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        /**
         * The files array sets the count. Each of the other three arrays must be at least as long,
         * or the loop throws ArrayIndexOutOfBoundsException. Calling this again appends to the
         * items already collected.
         */
        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistKey);
            // Copies the collected items into a new playlist, so later builder calls do not change
            // a playlist that was already built.
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * The playlist manager's expander: builds the playlist from the arrays, with one item per
     * episode of each feed entry (fetched on the manager's thread). build() gives null when a
     * feed could not be read.
     */
    public static class PlaylistBuilder {
        public String subtitle;
        public String author;
        public String description;
        public String imageUrl;
        private final Playlist playlist;
        /**
         * These flags are volatile so another thread can watch progress and set cancelled while
         * addTracks runs. failed is read only by build.
         */
        private volatile boolean addingTracks;
        private volatile boolean building;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id);
            playlist.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addingTracks = true;
            // Cancellation is checked between entries only, so a feed that is being fetched is
            // read to its end first.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], types[i]);
                if (item.liveInfo == AudioItem.Type.FEED) {
                    addEpisodes(item.url);
                } else {
                    playlist.items.add(item);
                }
            }
            addingTracks = false;
            return this;
        }

        private void addEpisodes(String feedUrl) {
            try {
                // DocumentBuilder.parse fetches and parses the URL. For each "item" element, the
                // first enclosure's url, the first title and the first description form one item
                // of type "file". An item that lacks any of these three throws
                // NullPointerException, which this catch does not handle.
                NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feedUrl)
                        .getElementsByTagName("item");
                for (int i = 0; i < entries.getLength(); i++) {
                    Element entry = (Element) entries.item(i);
                    Element enclosure = (Element) entry.getElementsByTagName("enclosure").item(0);
                    playlist.items.add(new AudioItem(enclosure.getAttribute("url"),
                            entry.getElementsByTagName("title").item(0).getTextContent(),
                            entry.getElementsByTagName("description").item(0).getTextContent(), "file"));
                }
            } catch (IOException | SAXException | ParserConfigurationException e) {
                e.printStackTrace();
                // Episodes added before the failure stay in the list, but build will return null.
                failed = true;
            }
        }

        public Playlist build() {
            building = true;
            playlist.subtitle = subtitle;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            building = false;
            // A single unreadable feed makes the whole playlist null, even if every other entry
            // was added.
            return failed ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /** Reads and writes a playlist as JSON in a file of the app's storage. */
    public static class PlaylistLoader {
        public enum PlaylistLoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;
        /** The loaded playlist's timestamp. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Throws FileNotFoundException before any JSON is read when the file does not exist.
            // That leaves state at LOADING.
            StreamUtils.copy(context.openFileInput(filename), text);
            // If state was set to CANCELLED while the file was read, parsing is skipped and the
            // previous playlist is kept.
            if (state == PlaylistLoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // id, title and description are optional and become null when absent. timestamp,
                // items, url and type are required.
                playlist = new Playlist(json.optString("id", null));
                playlist.timestamp = timestamp = json.getLong("timestamp");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    playlist.items.add(new AudioItem(item.getString("url"), item.optString("title", null),
                            item.optString("description", null), item.getString("type")));
                }
                state = PlaylistLoaderState.DONE;
            } catch (JSONException e) {
                // Any missing or malformed field marks the loader FAILED and is rethrown as an
                // IOException, so callers handle a single exception type.
                state = PlaylistLoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.SAVING;
            JSONObject json = new JSONObject();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key. So a null title or
                    // description, or a null id below, is left out of the file, and load reads it
                    // back as null through optString.
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.liveInfo.name()));
                }
                json.put("id", playlist.id).put("timestamp", playlist.timestamp).put("items", items);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // DONE is set only after a successful write. An exception leaves state at SAVING.
            state = PlaylistLoaderState.DONE;
        }

        public Playlist buildPlaylist(Context context) {
            // Returns the loaded playlist, or the one given to the constructor. It is null on a
            // new loader before load succeeds.
            return playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == PlaylistLoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistLoaderState.SAVING;
        }
    }
}
