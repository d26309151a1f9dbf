/*
 * Forwards connectivity callbacks to native code: onAvailable and onLost each pass a transport
 * name, "WiFi" or "Ethernet", to the matching native method. The name is fixed once at
 * construction from a NetworkCapabilities transport constant and shared by both callbacks.
 */
package ru.rt.itv.stb.wink;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkStateTracer extends ConnectivityManager.NetworkCallback {
    final String TAG = "NetworkStateTracer";
    final boolean DEBUG = false;
    public static String ETHERNET_TYPE = "Ethernet";
    public static String WIFI_TYPE = "WiFi";
    private static native void networkEventAvailable(String transportType);
    private static native void networkEventLost(String transportType);

    private String m_networkType;

    private void LOG(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public NetworkStateTracer() {}

    /**
     * Only the Wi-Fi and Ethernet constants are mapped. Any other constant, or the no-argument
     * constructor, leaves m_networkType null, and the native methods then receive null.
     */
    public NetworkStateTracer(int transportType) {
        switch (transportType) {
            case NetworkCapabilities.TRANSPORT_WIFI:
                m_networkType = WIFI_TYPE;
                break;
            case NetworkCapabilities.TRANSPORT_ETHERNET:
                m_networkType = ETHERNET_TYPE;
                break;
        }
    }

    @Override
    public void onAvailable(Network network) {
        LOG(String.format("The %s network (%s) is available", m_networkType, network));
        // received notification of network availability at the time matched request
        networkEventAvailable(m_networkType);
    }

    @Override
    public void onLost(Network network) {
        LOG(String.format("The %s network (%s) is lost", m_networkType, network));
        // the net with given transport type has become unavailable
        networkEventLost(m_networkType);
    }

}
