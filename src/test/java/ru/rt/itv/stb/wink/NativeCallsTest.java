/*
 * Drives a launched WinkActivity through Android entry points: VIEW links, key events, broadcasts,
 * media session transport, network callbacks and the app's Log. Each test checks what reaches
 * NativeSide.calls, or what the activity logs or starts instead. Each test starts with an empty
 * call list, and the activity is built through Robolectric's full setup.
 */
package ru.rt.itv.stb.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import ru.rt.itv.stb.stubs.NativeSide;

/** Links, keys, broadcasts, media session, network events, logging. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        NativeSide.calls.clear();
    }

    private static Intent link(String uri) {
        // The JSON in SearchManager.QUERY is the target that the activity passes on.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra(SearchManager.QUERY, "{\"id\":7}");
    }

    private static ActivityController<WinkActivity> launch() {
        return Robolectric.buildActivity(WinkActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    @Test
    public void winkLinkReachesNativeSideAtLaunchAndOnNewIntent() {
        ActivityController<WinkActivity> controller =
                Robolectric.buildActivity(WinkActivity.class, link("wink://target")).setup();
        assertEquals("{\"id\":7}", controller.get().getAppLaunchWinkTarget());
        assertEquals(List.of("winkTargetRecieved({\"id\":7})"), NativeSide.calls);

        controller.newIntent(link("wink://target?x=1").putExtra(SearchManager.QUERY, "{\"id\":8}"));
        assertEquals("{\"id\":8}", controller.get().getAppLaunchWinkTarget());
        // A different host or a non-wink scheme is ignored, so the call list holds only the two
        // targets.
        controller.newIntent(link("wink://other"));
        controller.newIntent(link("http://target"));
        assertEquals(List.of("winkTargetRecieved({\"id\":7})", "winkTargetRecieved({\"id\":8})"), NativeSide.calls);
    }

    private static List<String> qtKeys() {
        // The activity logs each key it forwards under the QtActivity tag, so these messages show
        // the mapped codes.
        return ShadowLog.getLogsForTag("QtActivity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void remoteKeysAreMappedForQtSide() {
        WinkActivity activity = launch().get();
        ShadowLog.clear();
        for (int key : new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_VOLUME_MUTE}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_MUTE)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_APP_SWITCH));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        // A maps to ENTER, SEARCH to F1 and B to BACK, while DPAD_UP passes unchanged. onKeyDown
        // and onKeyUp do not consume SEARCH or VOLUME_MUTE.
        assertEquals(List.of("Qt key down: " + KeyEvent.KEYCODE_ENTER, "Qt key down: " + KeyEvent.KEYCODE_DPAD_UP,
                "Qt key down: " + KeyEvent.KEYCODE_F1, "Qt key up: " + KeyEvent.KEYCODE_F1,
                "Qt key down: " + KeyEvent.KEYCODE_BACK), qtKeys());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void registeredReceiverPassesActionsToNativeSideOrLaunchesActivity() {
        ActivityController<WinkActivity> controller = launch();
        // Registers a tracer with id 42 for the three actions that the count check below expects.
        controller.get().registerBroadcastReceiver(42);
        app.sendBroadcast(new Intent(BroadcastActionTracer.ACTION_RT_LOG_LEVEL_CHANGED).putExtra("level", 5));
        app.sendBroadcast(new Intent(BroadcastActionTracer.ACTION_RT_LOG_LEVEL_CHANGED).putExtra("level", 6));
        app.sendBroadcast(new Intent(BroadcastActionTracer.ACTION_RT_WINK_ASSIST_COMMAND).putExtra("query", "{\"a\":1}"));
        app.sendBroadcast(new Intent(BroadcastActionTracer.ACTION_RT_WINK_ASSIST_COMMAND));
        // Runtime receivers get their broadcasts through the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        // A level of 6 and an assist command without query produce no call. An unknown action is
        // reported as newActionReceived, with id 42, even by a tracer built without an id.
        new BroadcastActionTracer().onReceive(app, new Intent("some.other.ACTION"));
        // Robolectric also hands implicit broadcasts to the receiver the manifest declares.
        assertEquals(List.of(
                "logLevelChanged(42, ru.rt.itv.stb.action.LOG.LEVEL_CHANGED, 5)",
                "assistCommandRecieved(42, ru.rt.itv.stb.action.WINK_ASSIST_COMMAND, {\"a\":1})",
                "newActionReceived(42, some.other.ACTION)"), NativeSide.calls.stream().distinct().collect(Collectors.toList()));
        // The registered tracer holds exactly the three actions that RegisterReceiverRunnable
        // adds.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(wrapper ->
                wrapper.broadcastReceiver instanceof BroadcastActionTracer && wrapper.intentFilter.countActions() == 3));

        // Once the activity is stopped, it no longer forwards these broadcasts. The last-channel
        // and assist broadcasts start WinkActivity with their extras instead.
        controller.pause().stop();
        NativeSide.calls.clear();
        // Drains intents started earlier, so the next reads see only those started by the
        // broadcasts below.
        while (nextStarted() != null) { }
        app.sendBroadcast(new Intent(BroadcastActionTracer.ACTION_RT_LOG_LEVEL_CHANGED).putExtra("level", 1));
        app.sendBroadcast(new Intent(BroadcastActionTracer.ACTION_RT_WINK_ASSIST_COMMAND).putExtra("query", "{\"b\":2}"));
        app.sendBroadcast(new Intent(BroadcastActionTracer.ACTION_RT_LAST_CHANNEL_PRESSED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), NativeSide.calls);
        // Started intents come newest first, each twice (see above).
        assertTrue(nextStarted().getBooleanExtra("isAppLaunchByKeyMediaLast", false));
        nextStarted();
        // The assist launch comes after both copies of the last-channel launch and carries the
        // query as assistCommand.
        Intent assist = nextStarted();
        assertEquals(WinkActivity.class.getName(), assist.getComponent().getClassName());
        assertEquals("{\"b\":2}", assist.getStringExtra("assistCommand"));
    }

    @Test
    public void manifestReceiverLaunchesActivityOnLastChannelKey() {
        // With no activity running, the manifest receiver alone handles the last-channel
        // broadcast.
        app.sendBroadcast(new Intent(BroadcastActionTracer.ACTION_RT_LAST_CHANNEL_PRESSED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted();
        assertEquals(WinkActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isAppLaunchByKeyMediaLast", false));
    }

    @Test
    public void mediaSessionSendsTransportToNativeSideAndTakesPlayerState() {
        MediaSessionConnector connector = launch().get().getMediaSessionConnector();
        // The connector keeps its compat session in a private field, so the session is read by
        // reflection.
        MediaSessionCompat session = ReflectionHelpers.getField(connector, "mMediaSession");
        // The framework session's callback, as the system calls it for a transport command.
        Object handler = ReflectionHelpers.getField(session.getMediaSession(), "mCallback");
        android.media.session.MediaSession.Callback transport = ReflectionHelpers.getField(handler, "mCallback");
        transport.onPlay();
        transport.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        String action = "assistCommandRecieved(0, ru.rt.itv.stb.action.WINK_ASSIST_COMMAND, ";
        // Transport commands arrive as assist commands with receiver id 0 and a playback JSON that
        // names the action.
        assertEquals(List.of(action + "{\"type\":\"playback\",\"playback\":{\"action\":\"play\"}})",
                action + "{\"type\":\"playback\",\"playback\":{\"action\":\"pause\"}})"), NativeSide.calls);

        // Playing and paused states make the session active, and stopped and none make it
        // inactive. The state is also published to controllers.
        connector.updatePlayerState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
        assertTrue(session.isActive());
        connector.updatePlayerState(PlaybackStateCompat.STATE_STOPPED);
        assertFalse(session.isActive());
        connector.updatePlayerState(PlaybackStateCompat.STATE_PAUSED);
        assertTrue(session.isActive());
        connector.updatePlayerState(PlaybackStateCompat.STATE_NONE);
        assertFalse(session.isActive());
    }

    @Test
    public void networkEventsReachNativeSideWithTransportName() {
        WinkActivity activity = launch().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One default tracer and one tracer per transport make three callbacks, and each of them
        // gets an available and a lost event for network 1.
        activity.registerDefaultNetworkTracer();
        activity.registerNetworkTracer(NetworkCapabilities.TRANSPORT_WIFI);
        activity.registerNetworkTracer(NetworkCapabilities.TRANSPORT_ETHERNET);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        assertTrue(NativeSide.calls.contains("networkEventDefaultChanged()"));
        for (String type : new String[] {"WiFi", "Ethernet"}) {
            assertTrue(NativeSide.calls.contains("networkEventAvailable(" + type + ")"));
            assertTrue(NativeSide.calls.contains("networkEventLost(" + type + ")"));
        }
        // Four transport calls plus one call from the default tracer for its two events make five.
        assertEquals(5, NativeSide.calls.size());
    }

    @Test
    public void logLevelsReachAndroidLogWithoutNativeLog() {
        ShadowLog.clear();
        // Log here is the app's own class in this package. c maps to ASSERT, and e, w, i, d and v
        // map to the matching Android levels, in order.
        Log.c("T", "c");
        Log.e("T", "e");
        Log.w("T", "w");
        Log.i("T", "i");
        Log.d("T", "d");
        Log.v("T", "v");
        assertEquals(List.of(android.util.Log.ASSERT, android.util.Log.ERROR, android.util.Log.WARN,
                        android.util.Log.INFO, android.util.Log.DEBUG, android.util.Log.VERBOSE),
                ShadowLog.getLogsForTag("T").stream().map(log -> log.type).collect(Collectors.toList()));
    }
}
