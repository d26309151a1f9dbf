package ru.rt.itv.stb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.android.exoplayer2.Format;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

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
            registerDecoders();
            PlayerExo player = newPlayer(activity, 1);
            Format audio = new Format.Builder().setLanguage("rus").setLabel("").build();
            player.initPlayer(stream, 0, PlayerExo.AspectRatio.AspectRatio_Box, audio, audio, "",
                    "san", "uid", "mac", "session", true, Boolean.getBoolean("wink.live"), null);
            runUntil(() -> false, 5000);
            System.out.println("position " + player.position() + " ms of " + player.getDuration() + " ms");
            player.stopPlayer();
        }
    }

    /**
     * Stand-in for the device's decoders: pass-through AVC and AAC decoders registered with
     * Robolectric, so that tracks count as supported and play.
     */
    public static void registerDecoders() {
        MediaFormat[] formats = {MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)};
        int[][] profileLevels = {{CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel51},
                {CodecProfileLevel.AACObjectLC, 0}};
        for (int i = 0; i < formats.length; ++i) {
            String name = "stub." + formats[i].getString(MediaFormat.KEY_MIME);
            CodecProfileLevel profileLevel = new CodecProfileLevel();
            profileLevel.profile = profileLevels[i][0];
            profileLevel.level = profileLevels[i][1];
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                    .newBuilder().setMediaFormat(formats[i]).setProfileLevels(new CodecProfileLevel[] {profileLevel});
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                    (i == 0 ? capabilities.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                            : capabilities).build()).build());
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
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
