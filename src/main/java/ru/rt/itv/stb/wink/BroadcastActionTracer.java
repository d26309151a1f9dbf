/*
 * Routes broadcasts either to native code or to starting WinkActivity. Log-level changes and
 * assist commands reach native code only while the activity is started. An assist command arriving
 * before that starts the activity with the query as an extra instead, and the last-channel key
 * always starts it. Any other action goes to native code unchanged. The native context is a static
 * field set by the long-taking constructor; the no-argument constructor leaves it untouched, so
 * every instance passes the last value stored, or 0 if none was.
 */
package ru.rt.itv.stb.wink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastActionTracer extends BroadcastReceiver {
  public static final String ACTION_RT_LAST_CHANNEL_PRESSED = "ru.rt.itv.action.last_channel_pressed";
  public static final String ACTION_RT_WINK_ASSIST_COMMAND = "ru.rt.itv.stb.action.WINK_ASSIST_COMMAND";
  public static final String ACTION_RT_LOG_LEVEL_CHANGED = "ru.rt.itv.stb.action.LOG.LEVEL_CHANGED";

  final String TAG = "BroadcastActionTracer";
  final boolean DEBUG = false;

  static final String launchKeyExtra = "isAppLaunchByKeyMediaLast";
  static final String assistCommandExtra = "assistCommand";

  private static long m_nativeContext = 0;

  public BroadcastActionTracer(long nativeContext) {
    m_nativeContext = nativeContext;
  }

  public static long getNativeContext() {
    return m_nativeContext;
  }

  public BroadcastActionTracer() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    LOG(action);
    // Built for every action but used only by the two launch branches; the new-task flag lets
    // startActivity run from the receiver's context.
    Intent activityIntent = new Intent(context, WinkActivity.class);
    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    switch (action) {
      case ACTION_RT_LOG_LEVEL_CHANGED: {
        int logLevel = intent.getIntExtra("level", -1);
        // Accepts only 0 (CRITICAL) to 5 (TRACE); a missing extra yields -1 and is dropped.
        if (logLevel >= Log.CRITICAL && logLevel <= Log.TRACE) {
          if (WinkActivity.isActivityStarted()) {
            logLevelChanged(m_nativeContext, action, logLevel);
          }
        }
        break;
      }
      case ACTION_RT_WINK_ASSIST_COMMAND:
        String assistCommand = intent.getStringExtra("query");
        if (assistCommand != null) {
          if (WinkActivity.isActivityStarted()) {
            assistCommandRecieved(m_nativeContext, action, assistCommand);
          }
          else {
            activityIntent.putExtra(assistCommandExtra, assistCommand);
            context.startActivity(activityIntent);
          }
        }
        break;
      case ACTION_RT_LAST_CHANNEL_PRESSED:
        activityIntent.putExtra(launchKeyExtra, true);
        context.startActivity(activityIntent);
        break;
      default:
        newActionReceived(m_nativeContext, action);
        break;
    }
  }

  public static native void newActionReceived(long nativeContext, String action);
  public static native void logLevelChanged(long nativeContext, String action, int level);
  public static native void assistCommandRecieved(long nativeContext, String action, String query);

  private void LOG(String text) {
    if (DEBUG) {
      Log.d(TAG, " -> " + text);
    }
  }
}
