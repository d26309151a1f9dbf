/*
 * Plays test streams through PlayerExo and checks its track lists, selection, bitrate, aspect
 * ratio, subtitles, statistics and error reports. Playback starts through play or playUntilReady,
 * which clears native calls and waits for the state report, and results are polled with
 * Media.until because they arrive from the player's threads. The error cases in fail pair a
 * playerError report with a notifyLoadError for the same URL. Statistics come from the player's
 * WinkAnalyticsListener.
 */
package ru.rt.itv.stb.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import ru.rt.itv.stb.stubs.NativeSide;

/** Tracks, bitrate, picture, subtitles and frames, player events, statistics. */
public class TracksTest extends PlayerFixture {



    /**
     * Does not clear native calls; playUntilReady and fail do it before calling this.
     */
    private void play(String url, Format audio) throws Exception {
        assertTrue(player.initPlayer(url, 0, PlayerExo.AspectRatio.AspectRatio_Box, audio, Media.language("rus", ""),
                "", "san-1", "uid-1", "mac-1", "session-1", true, false, null));
        player.getExoPlayer().setVideoSurface(new Surface(new SurfaceTexture(0)));
        assertTrue(player.resume());
    }

    private void playUntilReady(String path, Format audio) throws Exception {
        NativeSide.calls.clear();
        play(media.url(path), audio);
        assertTrue(Media.until(() -> called("playerStateChanged(7, true, 3)")));
    }

    private static String labels(Format[] formats) {
        // Each format becomes label/bitrate joined by commas; a missing label prints as null and a
        // missing bitrate as -1, ExoPlayer's no-value marker.
        return Arrays.stream(formats).map(format -> format.label + "/" + format.bitrate).collect(Collectors.joining(","));
    }

    @Test
    public void trackListsSelectionAndBitrate() throws Exception {
        playUntilReady("variant.m3u8", Media.language("rus", ""));
        assertEquals("Russian/-1,English/-1", labels(player.getAudioTracks()));
        assertEquals("Russian/-1", labels(player.getTextTracks()));
        assertEquals("null/200000,null/400000", labels(player.getVideoTracks()));
        assertEquals(0, player.getCurrentAudioTrack());
        assertEquals(0, player.getCurrentTextTrack());
        assertTrue(player.setAudioTrack(1));
        // Index 2 is past the two audio tracks and is refused.
        assertFalse(player.setAudioTrack(2));
        assertTrue(Media.until(() -> called("notifyAudioTrackChanged(7, 1, Format(a:English")));
        assertEquals(1, player.getCurrentAudioTrack());
        assertTrue(player.setTextTrack(-1));
        // Track changes apply asynchronously, so the current track is polled; -1 turns text off.
        assertTrue(Media.until(() -> player.getCurrentTextTrack() == -1));
        assertTrue(player.setTextTrack(0));
        assertTrue(Media.until(() -> player.getCurrentTextTrack() == 0));

        assertTrue(player.isAutoBitrate());
        // The first call returns whichever of the two bitrates adaptive selection had.
        int adaptive = player.setFixedBitrate(200000);
        assertFalse(player.isAutoBitrate());
        assertTrue(adaptive == 200000 || adaptive == 400000);
        // The returns follow the selection in force when each call arrives: 123 ends up on the
        // 200000 track, so the first 400000 call still returns 200000 and the second returns
        // 400000.
        assertEquals(200000, player.setFixedBitrate(123));
        assertEquals(200000, player.setFixedBitrate(400000));
        assertEquals(400000, player.setFixedBitrate(400000));
        player.setAutoBitrate();
        assertTrue(player.isAutoBitrate());
        player.stopPlayer();

        // The DASH manifest has lower video bitrates and trick play tracks.
        playUntilReady("manifest.mpd", Media.language("rus", ""));
        assertEquals("null/100000,null/200000", labels(player.getVideoTracks()));
        assertTrue(player.hasTrickPlayTracks());
    }

    @Test
    public void preferredAudioByLabelThenLanguage() throws Exception {
        // The label English outweighs the language rus, so track 1 is chosen.
        playUntilReady("variant.m3u8", Media.language("rus", "English"));
        assertEquals(1, player.getCurrentAudioTrack());
        player.stopPlayer();
        // With no label, language eng alone picks track 1.
        playUntilReady("variant.m3u8", Media.language("eng", ""));
        assertEquals(1, player.getCurrentAudioTrack());
    }

    @Test
    public void aspectRatioAndViewRectangle() {
        PlayerView view = (PlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertTrue(player.setAspectRatio(PlayerExo.AspectRatio.AspectRatio_Zoom));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        assertTrue(player.setAspectRatio(PlayerExo.AspectRatio.AspectRatio_Box));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        assertTrue(player.setAspectRatio(PlayerExo.AspectRatio.AspectRatio_Fullscreen));
        // Auto is refused and the resize mode reads ZOOM after Fullscreen and Auto.
        assertFalse(player.setAspectRatio(PlayerExo.AspectRatio.AspectRatio_Auto));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        player.setPlayerViewRectangle(10, 20, 300, 200);
        // Position is read as floats and size from the layout parameters.
        assertEquals("10.0 20.0 300 200", view.getX() + " " + view.getY() + " " + view.getLayoutParams().width + " "
                + view.getLayoutParams().height);
    }

    @Test
    public void subtitlesFramesAndStatistics() throws Exception {
        playUntilReady("variant.m3u8", Media.language("rus", ""));
        assertTrue(Media.until(() -> called("notifySubtitlesGot(7, World, true)")));
        assertTrue(called("notifySubtitlesGot(7, Hello, true)"));
        // An empty cue with false is also reported.
        assertTrue(called("notifySubtitlesGot(7, , false)"));
        assertTrue(called("notifyFirstFrameRendered(7)"));
        assertEquals(10_000, player.getLastFrameRate());
        WinkAnalyticsListener.StreamStatistics statistics = player.getAnalyticsListener().getStreamStatistics();
        assertTrue(statistics.inputBitrate > 0 && statistics.segmentDownloadingSpeed > 0);
        assertEquals(media.url("variant.m3u8"), statistics.playbackUrl);
        assertEquals(media.url("variant.m3u8"), statistics.hls.masterPlaylistUrl);
        assertTrue(statistics.hls.mediaPlaylistUrl.startsWith(media.url("playlist.m3u8")));
        assertTrue(statistics.chunkUrl.endsWith(".ts"));
        assertTrue(statistics.bufferUsagePercent > 0 && statistics.bufferDuration > 0);
        assertTrue(statistics.picturesDisplayedCount > 0 && statistics.audioFrameCount > 0);
        assertEquals(Media.REAL_IP, statistics.playbackRealIp);
    }

    private void fail(String url, String loadError, String playerError) throws Exception {
        NativeSide.calls.clear();
        play(url, Media.language("rus", ""));
        assertTrue(Media.until(() -> called("playerError(7, " + playerError)));
        // The load error is matched by URL prefix and the codes after ", 4, ".
        assertTrue(NativeSide.calls.stream().anyMatch(call -> call.startsWith("notifyLoadError(7, " + url)
                && call.contains(", 4, " + loadError + ", ")));
        player.stopPlayer();
    }

    @Test
    public void playerEventsAndErrorsByType() throws Exception {
        playUntilReady("variant.m3u8", Media.language("rus", ""));
        NativeSide.calls.clear();
        player.setPosition(4000);
        assertTrue(Media.until(() -> called("notifyPositionChanged(7)")));
        assertTrue(player.setAudioTrack(1));
        // Stopping ExoPlayer directly, not through stopPlayer, changes the state during the audio
        // change.
        player.getExoPlayer().stop();
        assertTrue(Media.until(() -> called("notifyAudioTrackChanged(7, 1")));
        // The state changes while the audio track changes reach the media session only.
        assertFalse(called("playerStateChanged(7, true, 1)"));
        player.stopPlayer();

        // Two chunks fail with 404 while the rest of the stream is served.
        media.statuses.put("v1.ts", 404);
        media.statuses.put("a1.ts", 404);
        play(media.url("variant.m3u8"), Media.language("rus", ""));
        // Other chunks keep loading after an error and name themselves, so both are awaited together.
        assertTrue(Media.until(() -> player.getAnalyticsListener().getStreamStatistics().segmentErrors > 0
                && player.getAnalyticsListener().getStreamStatistics().chunkUrl.endsWith("1.ts")));
        player.stopPlayer();

        fail(media.url("missing.m3u8"), "3, 404", "3, ");
        assertEquals(1, player.getAnalyticsListener().getStreamStatistics().hls.masterPlaylistErrors, 3);
        fail(media.url("missing.mpd"), "3, 404", "3, ");
        assertTrue(player.getAnalyticsListener().getStreamStatistics().dash.playlistErrors > 0);
        // A playlist with a non-numeric media sequence, served in place of a real one.
        media.bodies.put("bad.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:x\n");
        fail(media.url("bad.m3u8"), "8, 0", "5, ");
        // The .invalid top-level domain is reserved and never resolves.
        fail("http://wink.invalid/variant.m3u8", "4, 0", "3, ");
        // Port 1 on loopback has no server in these tests.
        fail("http://127.0.0.1:1/variant.m3u8", "7, 0", "3, ");
        media.bodies.put("junk.mp4", "not a media file");
        NativeSide.calls.clear();
        play(media.url("junk.mp4"), Media.language("rus", ""));
        // A body that is not media fails with its own error type.
        assertTrue(Media.until(() -> called("playerError(7, 7, ")));
    }
}
