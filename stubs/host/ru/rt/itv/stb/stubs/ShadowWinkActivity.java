package ru.rt.itv.stb.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import ru.rt.itv.stb.wink.WinkActivity;

/** The native side's part of WinkActivity: records each call (see NativeSide). */
@Implements(WinkActivity.class)
public class ShadowWinkActivity extends ShadowActivity {
    @Implementation
    protected static void onWinkSessionStarted(String mmsToken, String uid, String deviceId) {
        NativeSide.record("onWinkSessionStarted", mmsToken, uid, deviceId);
    }

    @Implementation
    protected static void onWinkSessionNotStarted() {
        NativeSide.record("onWinkSessionNotStarted");
    }

    @Implementation
    protected static void onWinkSessionFailed() {
        NativeSide.record("onWinkSessionFailed");
    }

    @Implementation
    protected static void winkTargetRecieved(String target) {
        NativeSide.record("winkTargetRecieved", target);
    }
}
