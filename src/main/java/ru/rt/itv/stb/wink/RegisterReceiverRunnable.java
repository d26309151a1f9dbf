/*
 * Builds one IntentFilter for the three BroadcastActionTracer actions and, when run, registers a
 * tracer bound to the stored receiver id on the activity, so each matching broadcast is tagged
 * with that id.
 */
package ru.rt.itv.stb.wink;

import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers a BroadcastActionTracer for the native receiver id on the activity; run on the UI
 * thread.
 */
public class RegisterReceiverRunnable implements Runnable {
  private final WinkActivity mActivity;
  private final long mReceiverId;

  public RegisterReceiverRunnable(WinkActivity activity, long receiverId) {
    mActivity = activity;
    mReceiverId = receiverId;
  }

  @Override
  public void run() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(BroadcastActionTracer.ACTION_RT_LAST_CHANNEL_PRESSED);
    filter.addAction(BroadcastActionTracer.ACTION_RT_WINK_ASSIST_COMMAND);
    filter.addAction(BroadcastActionTracer.ACTION_RT_LOG_LEVEL_CHANGED);
    // RECEIVER_EXPORTED lets broadcasts sent by other apps, not only this one, reach the tracer.
    mActivity.registerReceiver(new BroadcastActionTracer(mReceiverId), filter, Context.RECEIVER_EXPORTED);
  }
}
