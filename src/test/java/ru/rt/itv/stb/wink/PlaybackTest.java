package ru.rt.itv.stb.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.rt.itv.stb.stubs.AppStart;
import ru.rt.itv.stb.stubs.NativeSide;

/** J14 to J17: playback, pause and resume, position, speed and trick mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Media media;
    private WinkActivity activity;
    private PlayerExo player;

    @Before
    public void start() throws Exception {
        NativeSide.calls.clear();
        Media.registerDecoders();
        media = new Media();
        activity = Robolectric.buildActivity(WinkActivity.class).setup().get();
        player = AppStart.newPlayer(activity, 7);
    }

    @After
    public void stop() throws Exception {
        player.stopPlayer();
        media.close();
    }

    private static boolean called(String call) {
        return NativeSide.calls.contains(call);
    }

    @Test
    public void initPlayerPlaysHlsWithSessionHeadersOnEveryRequest() throws Exception {
        ArrayList<Pair<String, String>> parameters = new ArrayList<>(List.of(Pair.create("token", "t1"), Pair.create("skip", null)));
        assertTrue(player.initPlayer(media.url("variant.m3u8"), 0, PlayerExo.AspectRatio.AspectRatio_Box,
                Media.language("rus", ""), Media.language("rus", ""), "avc", "san-1", "uid-1", "mac-1", "session-1",
                false, false, parameters));
        View playerView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        assertTrue(player.resume());
        assertTrue(Media.until(() -> called("playerStateChanged(7, true, 3)")));
        assertEquals("/variant.m3u8?token=t1&codec=avc", media.requests.get(0).getPath());
        Set<String> numbers = new HashSet<>();
        for (RecordedRequest request : media.requests) {
            numbers.add(request.getHeader("x-rt-playback-session-req-num"));
            assertEquals("san-1|mac-1|uid-1|session-1", String.join("|", request.getHeader("x-rt-san"),
                    request.getHeader("x-rt-mac"), request.getHeader("x-rt-uid"), request.getHeader("x-rt-playback-session")));
        }
        assertEquals(IntStream.rangeClosed(1, media.requests.size()).mapToObj(String::valueOf).collect(Collectors.toSet()), numbers);
        assertEquals(Media.REAL_IP, player.getAnalyticsListener().getStreamStatistics().playbackRealIp);
        player.stopPlayer();
        assertEquals(View.INVISIBLE, playerView.getVisibility());
    }
}
