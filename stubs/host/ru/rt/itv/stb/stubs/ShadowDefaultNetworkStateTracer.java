package ru.rt.itv.stb.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.rt.itv.stb.wink.DefaultNetworkStateTracer;

/** The native side's part of DefaultNetworkStateTracer: records each call (see NativeSide). */
@Implements(DefaultNetworkStateTracer.class)
public class ShadowDefaultNetworkStateTracer {
    @Implementation
    protected static void networkEventDefaultChanged() {
        NativeSide.record("networkEventDefaultChanged");
    }
}
