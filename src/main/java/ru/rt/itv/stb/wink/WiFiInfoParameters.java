/*
 * Holds one snapshot of the Wi-Fi connection, built by wifiInfoAddition and read through getters;
 * nothing can change it after construction.
 */
package ru.rt.itv.stb.wink;

public class WiFiInfoParameters {
    private String m_bssid;
    private String m_networkName;
    private int m_signalLevel;
    private int m_frequency;
    private int m_linkSpeed;
    private String m_encryption;
    private String m_auth;

    /**
     * In wifiInfoAddition, sig_level is WifiInfo's RSSI in dBm, frequency is in MHz and link_speed
     * in Mbps. Encryption is a scan security name, "OPEN", or empty when no scan result matched.
     * Auth is "PSK", "EAP" or empty.
     */
    public WiFiInfoParameters(String bssid, String net_name, int sig_level, int frequency, int link_speed, String encryption, String auth) {
        m_bssid = bssid;
        m_networkName = net_name;
        m_signalLevel = sig_level;
        m_frequency = frequency;
        m_linkSpeed = link_speed;
        m_encryption = encryption;
        m_auth = auth;
    }

    public String bssid() {
        return m_bssid;
    }

    public String networkName() {
        return m_networkName;
    }

    public int signalLevel() {
        return m_signalLevel;
    }

    public int frequency() {
        return m_frequency;
    }

    public int linkSpeed() {
        return m_linkSpeed;
    }

    public String encryption() { return m_encryption; }

    public String auth() {
        return m_auth;
    }
}
