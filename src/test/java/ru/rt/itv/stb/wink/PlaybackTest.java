/*
 * Drives PlayerExo through real streams served by the fixture's Media server and checks what
 * reaches the native side, the media requests and the ExoPlayer instance. Each scenario starts
 * playback with the private play helper, acts on the player, then polls with Media.until for
 * native calls or request paths, because loading and state reports arrive on the player's threads.
 * Live positions are negative milliseconds from the live edge, and the requested offset query
 * follows from them. Tests call stopPlayer between streams so that the next play starts a new
 * session.
 */
package ru.rt.itv.stb.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.util.Pair;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

import ru.rt.itv.stb.stubs.AppStart;
import ru.rt.itv.stb.stubs.NativeSide;

/** Playback, pause and resume, position, speed and trick mode. */
public class PlaybackTest extends PlayerFixture {



    /** initPlayer and resume, as the native side plays a stream; the test gives the view's surface. */
    private void play(String path, boolean live, float startSec) throws Exception {
        // Drops the previous stream's native calls so the wait below cannot be satisfied by a
        // report from an earlier play.
        NativeSide.calls.clear();
        assertTrue(Media.play(player, media.url(path), live, startSec));
        // The output surface is set after initPlayer has made the ExoPlayer and before resume.
        player.getExoPlayer().setVideoSurface(new Surface(new SurfaceTexture(0)));
        assertTrue(player.resume());
        // Live DASH is also accepted once a position change is reported, so this wait does not
        // depend on the state report alone for that case.
        assertTrue(Media.until(() -> called("playerStateChanged(7, true, 3)") || path.endsWith(".mpd") && live
                && called("notifyPositionChanged(7)")));
    }

    private boolean requested(String path) throws InterruptedException {
        // The match is on the whole path, query included, so a path without a query only matches a
        // request that had none.
        return Media.until(() -> media.requests.stream().anyMatch(request -> request.getPath().equals(path)));
    }

    private static void assertNear(long expected, long actual) {
        // A 3000 ms tolerance absorbs playback that moves on while the test polls.
        assertEquals(expected, actual, 3000);
    }

    @Test
    public void initPlayerPlaysHlsWithSessionHeadersOnEveryRequest() throws Exception {
        // The null-valued pair checks how parameters without a value are handled: the first
        // request path below carries only token and codec.
        ArrayList<Pair<String, String>> parameters = new ArrayList<>(List.of(Pair.create("token", "t1"), Pair.create("skip", null)));
        assertTrue(player.initPlayer(media.url("variant.m3u8"), 0, PlayerExo.AspectRatio.AspectRatio_Box,
                Media.language("rus", ""), Media.language("rus", ""), "avc", "san-1", "uid-1", "mac-1", "session-1",
                false, false, parameters));
        // The player view is the content view's second child; it is shown by initPlayer and hidden
        // again by stopPlayer.
        View playerView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        assertTrue(player.resume());
        assertTrue(Media.until(() -> called("playerStateChanged(7, true, 3)")));
        // Subtitles off turns off text and leaves audio on.
        assertFalse(audioDisabled());
        assertTrue(((DefaultTrackSelector) player.getExoPlayer().getTrackSelector()).getParameters()
                .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertEquals("/variant.m3u8?token=t1&codec=avc", media.requests.get(0).getPath());
        // A HashSet so that each number is counted once; a missing header would add null and fail
        // the comparison.
        Set<String> numbers = new HashSet<>();
        for (RecordedRequest request : media.requests) {
            numbers.add(request.getHeader("x-rt-playback-session-req-num"));
            // The four session headers are joined into one string so that a mismatch shows all of
            // them together.
            assertEquals("san-1|mac-1|uid-1|session-1", String.join("|", request.getHeader("x-rt-san"),
                    request.getHeader("x-rt-mac"), request.getHeader("x-rt-uid"), request.getHeader("x-rt-playback-session")));
        }
        // With n requests, equality with {"1".."n"} means each number from 1 to n appears exactly
        // once; for example 3 requests must carry 1, 2 and 3.
        assertEquals(IntStream.rangeClosed(1, media.requests.size()).mapToObj(String::valueOf).collect(Collectors.toSet()), numbers);
        assertEquals(Media.REAL_IP, player.getAnalyticsListener().getStreamStatistics().playbackRealIp);
        player.stopPlayer();
        assertEquals(View.INVISIBLE, playerView.getVisibility());
    }

    @Test
    public void sourceFollowsContentTypeAndLiveOffsetWithRequestsNumberedPerSession() throws Exception {
        play("manifest.mpd", false, 0);
        assertTrue(requested("/manifest.mpd?profile=stb_exoplayer"));
        player.stopPlayer();
        play("av.mp4", false, 1);
        assertNear(1000, player.position());
        assertEquals(4000, player.getDuration(), 100);
        player.stopPlayer();
        // Cleared so that get(0) below is the live stream's first request.
        media.requests.clear();
        play("live/playlist.m3u8", true, -60);
        // The offset is the start plus 25 seconds: -60 + 25 = -35.
        assertEquals("/live/playlist.m3u8?offset=-35", media.requests.get(0).getPath());
        // Numbering starts again at 1 for the new playback session.
        assertEquals("1", media.requests.get(0).getHeader("x-rt-playback-session-req-num"));
        player.stopPlayer();
        // At -10 s the playlist is requested with no offset query at all.
        play("live/playlist.m3u8", true, -10);
        assertTrue(requested("/live/playlist.m3u8"));
    }

    @Test
    public void pauseAndResumeOnVodAndLive() throws Exception {
        play("variant.m3u8", false, 0);
        assertTrue(player.pause());
        assertEquals(0f, player.getSpeed(), 0);
        assertTrue(player.resume());
        assertEquals(1f, player.getSpeed(), 0);
        player.stopPlayer();

        play("live/playlist.m3u8", true, -60);
        long playing = player.position();
        assertNear(-60000, playing);
        assertTrue(player.pause());
        // The condition never holds, so this just lets 2000 ms pass on the looper and in real
        // time.
        AppStart.runUntil(() -> false, 2000);
        long paused = player.position();
        // While paused, the live edge moves on, so the position falls by about the paused time,
        // for example -60000 to -62000.
        assertEquals(playing - 2000, paused, 500);
        assertTrue(player.resume());
        // Resume reloads with offset (paused + 25000) / 1000; integer division truncates toward
        // zero, so -62400 gives -37.
        assertTrue(requested("/live/playlist.m3u8?offset=" + (paused + 25000) / 1000));
        assertTrue(Media.until(() -> called("notifyPositionChanged(7)")));
        assertNear(paused, player.position());
    }

    @Test
    public void positionSeekAndDurationOnVodAndLive() throws Exception {
        play("variant.m3u8", false, 0);
        assertEquals(20000, player.getDuration());
        // Paused first so that the position does not move on after the seek.
        player.pause();
        player.setPosition(2000);
        assertNear(2000, player.position());
        player.stopPlayer();

        for (String live : new String[] {"live/playlist.m3u8", "live/manifest.mpd"}) {
            play(live, true, -60);
            assertNear(-60000, player.position());
            NativeSide.calls.clear();
            player.setPosition(-120000);
            // Right after setPosition the reported position is exactly the target, before any
            // reload.
            assertEquals(-120000, player.position());
            // DASH keeps its profile parameter ahead of the offset; -120 + 25 = -95.
            assertTrue(requested("/" + live + (live.endsWith("mpd") ? "?profile=stb_exoplayer&" : "?") + "offset=-95"));
            assertTrue(Media.until(() -> called("notifyPositionChanged(7)")));
            assertNear(-120000, player.position());
            player.stopPlayer();
        }
    }

    private boolean audioDisabled() {
        // Reads the disabled flag of the renderer at index 1 from the track selector's parameters.
        return ((DefaultTrackSelector) player.getExoPlayer().getTrackSelector()).getParameters().getRendererDisabled(1);
    }

    @Test
    public void normalSpeedsGoToExoPlayerAndTrickSpeedsToTrickMode() throws Exception {
        play("variant.m3u8", false, 0);
        assertTrue(player.setSpeed(2f));
        assertEquals(2f, player.getExoPlayer().getPlaybackParameters().speed, 0);
        assertTrue(called("playbackParametersChanged(7, 2.0)"));
        // Speed 0 acts as a pause by clearing playWhenReady, and is still reported as a speed
        // change.
        assertTrue(player.setSpeed(0f));
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        assertTrue(called("playbackParametersChanged(7, 0.0)"));
        assertTrue(player.setSpeed(2f));
        assertTrue(player.getExoPlayer().getPlayWhenReady());
        // Speed 16 is reported by getSpeed while the ExoPlayer is not asked for it; audio is
        // turned off for the duration.
        assertTrue(player.setSpeed(16f));
        assertEquals(16f, player.getSpeed(), 0);
        assertTrue(audioDisabled());
        assertTrue(Media.until(() -> player.position() >= 6000));
        // Steps stop two intervals before the end.
        assertTrue(Media.until(() -> called("playerStateChanged(7, false, 4)")));
        // The 20000 ms stream stops well before its end, at 15000 ms or earlier.
        assertTrue(player.position() <= 15000);
        assertTrue(player.setSpeed(1f));
        assertFalse(audioDisabled());
        player.setPosition(1000);
        assertTrue(player.setSpeed(-8f));
        // A reverse step past the beginning plays from there at normal speed.
        assertTrue(Media.until(() -> player.getSpeed() == 1f));
        assertNear(0, player.position());
        player.stopPlayer();

        play("live/playlist.m3u8", true, -120);
        assertTrue(player.setSpeed(-16f));
        // Reverse trick play on live loads a trick window, recognised by the closefull parameter.
        assertTrue(Media.until(() -> media.requests.stream().anyMatch(request -> request.getPath().contains("&closefull="))));
        assertTrue(Media.until(() -> player.position() < -130000));
        assertTrue(player.setSpeed(1f));
        assertFalse(audioDisabled());
        assertTrue(Media.until(() -> called("notifyPositionChanged(7)")));
        player.stopPlayer();

        play("live/playlist.m3u8", true, -120);
        assertTrue(player.setSpeed(-64f));
        // At the trick window's beginning, a new window is made around the position.
        assertTrue(Media.until(() -> media.requests.stream().filter(request -> request.getPath().contains("&closefull="))
                .map(RecordedRequest::getPath).distinct().count() > 1));
        player.stopPlayer();

        play("live/playlist.m3u8", true, 0);
        assertTrue(player.setSpeed(16f));
        // Forward trick play at the live edge ends.
        assertTrue(Media.until(() -> called("playerStateChanged(7, false, 4)")));
    }
}
