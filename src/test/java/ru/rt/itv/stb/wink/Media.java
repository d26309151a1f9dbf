/*
 * Serves test media from a local MockWebServer, with this class acting as its own Dispatcher. Each
 * request is recorded, then answered from bodies, from a generated live playlist or manifest, or
 * from a classpath resource under /media, and statuses can override the response code. Paths under
 * live/ map onto the same VoD files, while live writes an HLS playlist or DASH manifest whose
 * window follows the current clock. The static helpers start the player as the native side does
 * and wait for a condition within a bound.
 */
package ru.rt.itv.stb.wink;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import ru.rt.itv.stb.stubs.AppStart;

/**
 * The test media on a local HTTP server (127.0.0.1), with live HLS and DASH windows made from the
 * same segments.
 */
final class Media extends Dispatcher implements AutoCloseable {
    static final String REAL_IP = "192.0.2.7";
    /**
     * The server's threads write this list while tests read it, hence a copy-on-write list.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /** Paths answered with this status instead of their content. */
    final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /**
     * Bodies are keyed by path without the leading slash and take precedence over generated and
     * resource content.
     */
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();

    Media() throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        // The licence server's stand-in: it always refuses.
        statuses.put("license", 403);
        server.setDispatcher(this);
        // Port 0 picks a free port, and url builds addresses on that port.
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    String url(String path) {
        return server.url(path).toString();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getRequestUrl().encodedPath().substring(1);
        byte[] body = bodies.containsKey(path) ? bodies.get(path).getBytes(StandardCharsets.UTF_8) : null;
        try {
            if (body == null && path.startsWith("live/")) {
                path = path.substring(5);
                String[] parts = path.split("[-.]");
                // Live segment n is VoD segment n % 2.
                path = path.endsWith(".m4s") ? parts[0] + "-" + (Math.floorMod(Long.parseLong(parts[1]), 2) + 1) + ".m4s" : path;
                body = live(path, request.getRequestUrl());
            }
            // When neither bodies nor live supplied content, the resource with the possibly
            // rewritten name is read. A missing resource leaves body null.
            try (InputStream in = getClass().getResourceAsStream("/media/" + path)) {
                body = body != null ? body : in != null ? in.readAllBytes() : null;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // statuses is looked up by the rewritten path. Otherwise the code is 200 when there is
        // content and 404 when there is none, and only a 200 carries a body.
        int status = statuses.getOrDefault(path, body == null ? 404 : 200);
        // Every answer, whatever its status, carries the X-Real-IP header with REAL_IP.
        MockResponse response = new MockResponse().setResponseCode(status).addHeader("X-Real-IP", REAL_IP);
        return status == 200 ? response.setBody(new Buffer().write(body)) : response;
    }

    /**
     * A ten-minute live window ending now, of 2 s segments made from the VoD ones; a trick window
     * (utcstart, utcend in seconds) is a closed playlist ending at utcend or now.
     */
    private byte[] live(String name, HttpUrl url) throws IOException {
        // Robolectric's clock, as the app's code sees it.
        long now = System.currentTimeMillis();
        String utcStart = url.queryParameter("utcstart");
        // Segment numbers count 2 s slots since the epoch. With no utcstart and now = 1,000,000
        // ms, first = 200 and end = 500, which is 300 segments. With utcstart = 100, utcend = 110
        // and a later now, first = 50 and end = 55.
        long first = utcStart != null ? Math.floorDiv(Long.parseLong(utcStart), 2) : now / 2000 - 300;
        long end = utcStart != null ? Math.min(Long.parseLong(url.queryParameter("utcend")) * 1000, now) / 2000 : first + 300;
        StringBuilder text = new StringBuilder();
        if (name.equals("playlist.m3u8")) {
            // Both sequence numbers start at first + 1000. Every segment after the first is marked
            // as a discontinuity, has a program date time of i * 2000 ms, and its file alternates
            // between m0.ts and m1.ts.
            text.append("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:").append(first + 1000)
                    .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(first + 1000).append('\n');
            for (long i = first; i < end; ++i) {
                text.append(i > first ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXT-X-PROGRAM-DATE-TIME:")
                        .append(Instant.ofEpochMilli(i * 2000)).append("\n#EXTINF:2,\nm").append(Math.floorMod(i, 2)).append(".ts\n");
            }
            text.append(utcStart != null ? "#EXT-X-ENDLIST\n" : "");
        } else if (name.equals("manifest.mpd")) {
            try (InputStream in = getClass().getResourceAsStream("/media/manifest.mpd")) {
                // Turns the static 4 s manifest into a dynamic one with a ten-minute time-shift
                // buffer and numbering from 0. It adds a direct UTCTiming of now, so the player's
                // clock agrees with the one used here.
                text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replace("type=\"static\" mediaPresentationDuration=\"PT4S\"",
                                "type=\"dynamic\" availabilityStartTime=\"1969-12-31T23:00:00Z\" timeShiftBufferDepth=\"PT10M\" minimumUpdatePeriod=\"PT2S\"")
                        .replace("startNumber=\"1\"", "startNumber=\"0\"")
                        .replace("</MPD>", "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\""
                                + Instant.ofEpochMilli(now) + "\"/></MPD>"));
            }
        } else {
            // Any other name gets null, so dispatch falls back to the resource.
            return null;
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Format language(String language, String label) {
        return new Format.Builder().setLanguage(language).setLabel(label).build();
    }

    /** initPlayer as the native side calls it. */
    static boolean play(PlayerExo player, String url, boolean live, float startSec) {
        return player.initPlayer(url, startSec, PlayerExo.AspectRatio.AspectRatio_Box, language("rus", ""),
                language("rus", ""), "", "san-1", "uid-1", "mac-1", "session-1", true, live, null);
    }

    static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return AppStart.runUntil(condition, 10_000);
    }
}
