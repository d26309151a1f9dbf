package ru.rt.itv.stb.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import ru.rt.itv.stb.wink.BroadcastActionTracer;

/** The native side's part of BroadcastActionTracer: records each call (see NativeSide). */
@Implements(BroadcastActionTracer.class)
public class ShadowBroadcastActionTracer extends ShadowBroadcastReceiver {
    @Implementation
    protected static void newActionReceived(long nativeContext, String action) {
        NativeSide.record("newActionReceived", nativeContext, action);
    }

    @Implementation
    protected static void logLevelChanged(long nativeContext, String action, int level) {
        NativeSide.record("logLevelChanged", nativeContext, action, level);
    }

    @Implementation
    protected static void assistCommandRecieved(long nativeContext, String action, String query) {
        NativeSide.record("assistCommandRecieved", nativeContext, action, query);
    }
}
