package ru.rt.itv.stb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.Format;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.rt.itv.stb.wink.PlayerExo;
import ru.rt.itv.stb.wink.WinkActivity;

/**
 * The start, under Robolectric (Android can't run here): launches WinkActivity as Android does
 * and prints the app's log. -Dwink.link=URI launches it with a VIEW link instead (-Dwink.query
 * gives its SearchManager.QUERY extra). -Dwink.stream=URL also does the native side's part for
 * playback: it makes PlayerExo through its private constructor as JNI does and calls initPlayer
 * (-Dwink.live=true for a channel).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String link = System.getProperty("wink.link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .putExtra(SearchManager.QUERY, System.getProperty("wink.query", ""));
        WinkActivity activity = Robolectric.buildActivity(WinkActivity.class, intent).setup().get();
        System.out.println(PlayerExo.getViewHierarchy(activity.findViewById(android.R.id.content)));

        String stream = System.getProperty("wink.stream", "");
        if (!stream.isEmpty()) {
            PlayerExo player = newPlayer(activity, 1);
            Format audio = new Format.Builder().setLanguage("rus").setLabel("").build();
            player.initPlayer(stream, 0, PlayerExo.AspectRatio.AspectRatio_Box, audio, audio, "",
                    "san", "uid", "mac", "session", true, Boolean.getBoolean("wink.live"), null);
            runUntil(() -> false, 5000);
            System.out.println("position " + player.position() + " ms of " + player.getDuration() + " ms");
            player.stopPlayer();
        }
    }

    /** Makes PlayerExo as the native side does, through its private constructor. */
    public static PlayerExo newPlayer(WinkActivity activity, long nativeContext) throws Exception {
        Constructor<PlayerExo> constructor = PlayerExo.class.getDeclaredConstructor(
                WinkActivity.class, long.class, String.class, String.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(activity, nativeContext, "1.0", "stb", "android");
    }

    /**
     * Lets the main looper's clock and the player's threads run, in small real-time steps, until
     * the condition holds or the time is up; returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long t = 0; t < timeoutMs && !condition.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
