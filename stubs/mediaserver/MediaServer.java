package mediaserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the audio screens' remote side, which can't be had here: a podcast feed (RSS,
 * two episodes) at /feed.xml, downloadable audio files under /audio/ (e.g. /audio/file.wav),
 * a live stream at /live with its SHOUTcast status page /7.html (seven comma-separated values:
 * current listeners, status, peak, max, unique listeners, bitrate, song title), and a slow download
 * at /slow.wav. It serves on localhost, on the port of the system property mediaserver.port
 * (default 8765).
 */
public final class MediaServer {
    public static final int PORT = Integer.getInteger("mediaserver.port", 8765);
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Media server on http://localhost:" + PORT + "/");
    }

    /** Starts the server once; a server already on the port (say, one from main) serves instead. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException e) {
            return;
        }
        String audio = "http://localhost:" + PORT + "/audio/";
        serve("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\"><channel><title>Stand-in Podcast</title>"
                + episode(audio, 1) + episode(audio, 2) + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        serve("/audio/", "audio/wav", wav());
        serve("/live", "audio/wav", wav());
        serve("/7.html", "text/html",
                "<html><body>3,1,7,100,5,128,Stand-in Song</body></html>".getBytes(StandardCharsets.UTF_8));
        // A download slow enough to be cancelled: 1 KB every 100 ms, for up to 20 s.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 200; i++) {
                    exchange.getResponseBody().write(new byte[1024]);
                    exchange.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
    }

    private static String episode(String audio, int n) {
        return "<item><title>Episode " + n + "</title><description>Stand-in episode " + n + ".</description>"
                + "<enclosure url=\"" + audio + "episode" + n + ".wav\" type=\"audio/wav\"/></item>";
    }

    private static void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** 0.3 s of a 440 Hz tone: 8 kHz, 8-bit mono WAV. */
    private static byte[] wav() {
        int n = 2400;
        ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }
}
