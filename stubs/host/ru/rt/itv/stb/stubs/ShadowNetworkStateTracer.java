package ru.rt.itv.stb.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.rt.itv.stb.wink.NetworkStateTracer;

/** The native side's part of NetworkStateTracer: records each call (see NativeSide). */
@Implements(NetworkStateTracer.class)
public class ShadowNetworkStateTracer {
    @Implementation
    protected static void networkEventAvailable(String transportType) {
        NativeSide.record("networkEventAvailable", transportType);
    }

    @Implementation
    protected static void networkEventLost(String transportType) {
        NativeSide.record("networkEventLost", transportType);
    }
}
