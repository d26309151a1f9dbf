/*
 * Logs at six levels through native code. When the native method is not linked, it falls back to
 * android.util.Log at the mapped Android priority. The c, e, w, i, d and v helpers only fix the
 * level.
 */
package ru.rt.itv.stb.wink;

import java.util.HashMap;
import java.util.Map;

public final class Log {

  public static final int CRITICAL = 0;
  public static final int ERROR    = 1;
  public static final int WARNING  = 2;
  public static final int INFO     = 3;
  public static final int DEBUG    = 4;
  public static final int TRACE    = 5;

  /**
   * Covers only 0–5; println needs one of these constants for the fallback, since get returns null
   * for any other priority.
   */
  private static Map<Integer, Integer> winkToAndroidLevel = new HashMap<Integer, Integer>();

  static {
    winkToAndroidLevel.put(CRITICAL, android.util.Log.ASSERT);
    winkToAndroidLevel.put(ERROR, android.util.Log.ERROR);
    winkToAndroidLevel.put(WARNING, android.util.Log.WARN);
    winkToAndroidLevel.put(INFO, android.util.Log.INFO);
    winkToAndroidLevel.put(DEBUG, android.util.Log.DEBUG);
    winkToAndroidLevel.put(TRACE, android.util.Log.VERBOSE);
  }

  public static void c(String tag, String message) {
    println(CRITICAL, tag, message);
  }

  public static void e(String tag, String message) {
    println(ERROR, tag, message);
  }

  public static void w(String tag, String message) {
    println(WARNING, tag, message);
  }

  public static void i(String tag, String message) {
    println(INFO, tag, message);
  }

  public static void d(String tag, String message) {
    println(DEBUG, tag, message);
  }

  public static void v(String tag, String message) {
    println(TRACE, tag, message);
  }

  public static void println(int priority, String tag, String message) {
    try {
      // The native call is tried again on every message, so messages sent before the native
      // library is loaded still reach android.util.Log.
      Log.nativeLog(priority, tag, message);
    } catch (UnsatisfiedLinkError e) {
      android.util.Log.println(winkToAndroidLevel.get(priority), tag, message);
    }
  }

  public static native int nativeLog(int priority, String tag, String message);
}
