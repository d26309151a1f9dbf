/*
 * Tells native code each time a default network becomes available. Losing it is only passed to
 * LOG, which prints nothing while DEBUG is false.
 */
package ru.rt.itv.stb.wink;

import android.net.ConnectivityManager;
import android.net.Network;

public class DefaultNetworkStateTracer extends ConnectivityManager.NetworkCallback {
  final String TAG = "DefaultNetworkStateTracer";
  final boolean DEBUG = false;

  public DefaultNetworkStateTracer() {
  }

  @Override
  public void onAvailable(Network network) {
    LOG("The default network is now: " + network);
    networkEventDefaultChanged();
  }

  @Override
  public void onLost(Network network) {
    LOG("The app no longer has a default network. The last default network was " + network);
  }

  private void LOG(String text) {
    if (DEBUG) {
      Log.d(TAG, " -> " + text);
    }
  }

  private static native void networkEventDefaultChanged();
}
