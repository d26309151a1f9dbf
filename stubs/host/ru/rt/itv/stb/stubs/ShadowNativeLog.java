package ru.rt.itv.stb.stubs;

import org.robolectric.annotation.Implements;

import ru.rt.itv.stb.wink.Log;

/**
 * Leaves Log.nativeLog unshadowed: its real native binding is called, and with no native log
 * here it throws UnsatisfiedLinkError, so Log falls back to Android's log as it does without
 * the Qt program. (Robolectric would otherwise make an instrumented native method return 0.)
 */
@Implements(value = Log.class, callNativeMethodsByDefault = true)
public class ShadowNativeLog {
}
