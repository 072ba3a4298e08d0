package com.mivorio.dev638744.app785905;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's SHOUTcast status page (/7.html on the stream's host and port) into a
 * {@link StreamMetadata}. On failure the listener gets an error code: -1 when the page can't be
 * read, -3 when it is not the seven-value form.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public static final int ERROR_UNREADABLE = -1;
    public static final int ERROR_BAD_PAGE = -3;

    /** Takes one stream's metadata, or the stream's URL and error code, to its screen. */
    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int error);
    }

    public MetadataFetchTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                .openConnection();
        // SHOUTcast shows the page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        StreamUtils.copy(connection.getInputStream(), page);
        return StreamMetadata.parse(page.toString("UTF-8"));
    }

    @Override
    protected Object failure(Exception e) {
        return e instanceof IOException ? ERROR_UNREADABLE : ERROR_BAD_PAGE;
    }
}
