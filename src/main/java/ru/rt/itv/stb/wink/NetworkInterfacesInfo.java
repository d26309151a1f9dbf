/*
 * Reports the device's network state to callers: interface names, IPv4 address and netmask,
 * default gateway, MAC address, DNS servers and details of the current Wi-Fi link. It also
 * registers connectivity callbacks. The two system managers are fetched once in the constructor
 * and shared by all methods. Queries about the active network read its LinkProperties afresh on
 * each call, while per-interface queries look the interface up by name through
 * java.net.NetworkInterface. Many queries report missing data as null, an empty string or array,
 * false, or a default mask rather than by throwing.
 */
package ru.rt.itv.stb.wink;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkInterfacesInfo {
    static final String TAG = "NetworkInfo";
    static final boolean DEBUG = false;

    /**
     * Output is written only when DEBUG is true; with DEBUG false nothing is logged, although
     * callers still build the message string.
     */
    private static void LOG(String str) {
        if (DEBUG)
            Log.d(TAG, str);
    }

    /**
     * The activity is used only to reach system services in the constructor; the other methods
     * work through the two managers below.
     */
    private Activity m_activity;
    private ConnectivityManager m_cm;
    private WifiManager m_wifiManager;

    public NetworkInterfacesInfo(Activity activity) {
        m_activity = activity;
        m_cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_wifiManager = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
    }

    public void regDefaultNetworkCallbackTracer() {
        // Tracks the network which becomes the default one, including a switch after the current network is lost
        m_cm.registerDefaultNetworkCallback(new DefaultNetworkStateTracer());
    }

    /**
     * The tracer gets transportType so its callbacks can name the network, and only Wi-Fi and
     * Ethernet constants are turned into a name there.
     */
    public void regNetworkCallbackBasedTracer(int transportType) {
        // it may be WiFi and Ethernet or other types according constants defined in NetworkCapabilities class
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        // Request network with specified transport type
        requestBuilder.addTransportType(transportType);
        NetworkRequest request = requestBuilder.build();
        // transportType is used for passing network type name to appropriate native handler
        m_cm.registerNetworkCallback(request, new NetworkStateTracer(transportType));
    }

    /**
     * Yields an empty string, not null, when the active network has no link properties.
     */
    public String activeInterface() {
        String id = "";

        LinkProperties l = m_cm.getLinkProperties(m_cm.getActiveNetwork());
        if (l != null)
            id = l.getInterfaceName();

        return id;
    }

    /**
     * Keeps only names starting with "eth" or "wlan", in enumeration order, so "lo" is dropped.
     * The result is an empty array when nothing matches and null when enumeration throws
     * SocketException.
     */
    public String[] networkInterfaces(String scheme) {
        String[] result = null;
        try {
            List<String> interfaces = new ArrayList<String>();
            Enumeration<NetworkInterface> allInterfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface intf;
            while (allInterfaces.hasMoreElements()) {
                intf = allInterfaces.nextElement();
                String intfName = intf.getName();
                if (intfName.startsWith("eth") || intfName.startsWith("wlan")) {
                    interfaces.add(intfName);
                }
            }
            result = new String[interfaces.size()];
            interfaces.toArray(result);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true at the first default route found; getDnsServers uses this to choose a list.
     */
    private boolean linkPropertiesHasDefaultRoute(LinkProperties linkProperties) {
        for (RouteInfo route : linkProperties.getRoutes())
            if (route.isDefaultRoute())
                return true;
        return false;
    }

    /**
     * The active network's servers go into one of two lists depending on whether it has a default
     * route. The second list is merged into the first when the first is empty, so either way the
     * result is that network's DNS addresses as text. Null is returned when there are no link
     * properties, no servers, or any exception, which is logged.
     */
    public String[] getDnsServers() {
        try {
            List<String> dnsWithDefaultRoute = new ArrayList<String>(); 
            List<String> dnsWithoutDefaultRoute = new ArrayList<String>(); 

            LinkProperties linkProperties = m_cm.getLinkProperties(m_cm.getActiveNetwork());
            if (linkProperties == null)
                return null;
            List<InetAddress> servers = linkProperties.getDnsServers();
            if (linkPropertiesHasDefaultRoute(linkProperties))
                for (InetAddress dns : servers)
                    dnsWithDefaultRoute.add(dns.getHostAddress());
            else
                for (InetAddress dns : servers)
                    dnsWithoutDefaultRoute.add(dns.getHostAddress());
            if (dnsWithDefaultRoute.isEmpty())
                dnsWithDefaultRoute.addAll(dnsWithoutDefaultRoute);

            if (!dnsWithDefaultRoute.isEmpty())
                return dnsWithDefaultRoute.toArray(new String[0]);
        }
        catch (Exception ex) {
            android.util.Log.d(TAG, "Detecting of DNS servers is failed:", ex);
        }
        return null;
    }

    /**
     * isUp reports the interface's up flag, not that it has an address. For a name with no
     * interface, getByName gives null, the call on it ends in the catch, and false is returned.
     */
    public boolean isConnected(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            return networkInterface.isUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes the first IPv4 address in enumeration order and skips IPv6 ones. The result is null
     * for an unknown interface, one with no IPv4 address, or any exception.
     */
    public String ipv4Address(String interfaceName) {
        String ipv4Addr = null;
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface != null) {
                Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address) {
                        ipv4Addr = addr.getHostAddress();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipv4Addr;
    }

    public String ipv4Netmask(String interfaceName) {
        short netmaskLength = 24;
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface != null) {
                // The prefix is taken from the first IPv4 address, the one ipv4Address returns;
                // IPv6 addresses are skipped.
                List<InterfaceAddress> info = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress address : info)
                    if (address.getAddress() instanceof Inet4Address) {
                        netmaskLength = address.getNetworkPrefixLength();
                        break;
                    }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        String netmask = "255.255.255.0";
        switch (netmaskLength) { // Most common values first; any other prefix is converted bit by bit
            case 24:
                break;
            case 8:
                netmask = "255.0.0.0";
                break;
            case 16:
                netmask = "255.255.0.0";
                break;
            default:
                int mask = (int) (0xffffffffL << (32 - netmaskLength));
                netmask = (mask >>> 24) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255);
                break;
        }
        return netmask;
    }

    /**
     * Answers only for the active network's interface: any other name gives null even if that
     * interface has a gateway. The gateway of the first default route is returned, or null if
     * there is none.
     */
    public String defaultGateway(String interfaceName) {
        LinkProperties linkProperties = m_cm.getLinkProperties(m_cm.getActiveNetwork());
        if (linkProperties == null)
            return null;

        if (!interfaceName.equals(linkProperties.getInterfaceName()))
            return null;

        String defaultGateway = null;
        List<RouteInfo> routes = linkProperties.getRoutes();
        for (RouteInfo route: routes) {
            if (route.isDefaultRoute()) {
                LOG("Default route: " + route);
                defaultGateway = route.getGateway().getHostAddress();
                break;
            }
        }
        return defaultGateway;
    }

    public String macAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface == null)
                return null;
            byte[] macArray = networkInterface.getHardwareAddress();
            if (macArray == null)
                return null;
            // Capacity 18 fits six bytes as "aa:bb:cc:dd:ee:ff". %02x prints a negative byte as
            // unsigned, so -16 becomes "f0", and each byte is lowercase with a leading zero.
            StringBuilder buf = new StringBuilder(18);
            for (byte b : macArray) {
                if (buf.length() > 0)
                    buf.append(':');
                buf.append(String.format("%02x", b));
            }
            return buf.toString();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the SSIDs of saved configurations in list order, and an empty array when the manager
     * returns null.
     */
    public String[] getConfiguredNetworks() {
        List<WifiConfiguration> configuredNets = m_wifiManager.getConfiguredNetworks();
        if (configuredNets == null)
            return new String[0];
        String[] ssids = new String[configuredNets.size()];
        for (int i = 0; i < configuredNets.size(); i++) {
            ssids[i] = configuredNets.get(i).SSID;
        }
        return ssids;
    }

    /**
     * Modes are tested from last to first, so the most specific match wins. "[WPA2-PSK-CCMP]"
     * contains both "WPA" and "WPA2", but "WPA2" is tested first and returned. A string with none
     * of the modes gives "OPEN".
     */
    private static String getScanResultSecurity(ScanResult scanResult) {
        final String[] securityModes = { "WEP", "WPA", "WPA2", "WPA-EAP", "IEEE8021X" };
        String cap = scanResult.capabilities;
        for (int i = securityModes.length - 1; i >= 0; i--)
            if (cap.contains(securityModes[i]))
                return securityModes[i];
        return "OPEN";
    }

    /**
     * For example "[WPA2-EAP-CCMP]" counts as enterprise, while "[WPA2-PSK-CCMP]" does not.
     */
    private static boolean isEnterprise(ScanResult scanResult) {
        String cap = scanResult.capabilities;
        return cap.contains("-EAP-");
    }

    /**
     * Joins link data from the current connection with security data from the latest scan results,
     * matched by network name. Null is returned only when there is no connection info.
     */
    public WiFiInfoParameters wifiInfoAddition() {
        WifiInfo wi = m_wifiManager.getConnectionInfo();
        if (wi == null)
            return null;
        String bssid = wi.getBSSID();
        // The quotes around the SSID are stripped, "\"Home\"" to "Home", so the name can equal
        // ScanResult.SSID, which carries no quotes.
        String networkName = wi.getSSID().replaceAll("^\"|\"$", "");
        int wifiSignalLevel = wi.getRssi();
        int wifiFrequency = wi.getFrequency();
        int wifiLinkSpeed = wi.getLinkSpeed();

        String wifiEncryption = "";
        String wifiAuth = "";
        // The first scan result with a matching name is used. With no match, or no scan results,
        // encryption and auth stay empty strings.
        List<ScanResult> scanResults = m_wifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults)
                if (networkName.equals(scanResult.SSID)) {
                    wifiEncryption = getScanResultSecurity(scanResult);
                    // Auth is set only for secured networks, so an "OPEN" network keeps an empty
                    // auth.
                    if (!wifiEncryption.equals("OPEN"))
                        wifiAuth = isEnterprise(scanResult) ? "EAP" : "PSK";
                    break;
                }
        }

        WiFiInfoParameters wifiNetwork = new WiFiInfoParameters(bssid, networkName, wifiSignalLevel, wifiFrequency, wifiLinkSpeed,
                wifiEncryption, wifiAuth);
        LOG("bssid: " + wifiNetwork.bssid());
        LOG("networkName: " + wifiNetwork.networkName());
        LOG("signalLevel: " + wifiNetwork.signalLevel());
        LOG("frequency: " + wifiNetwork.frequency());
        LOG("linkSpeed: " + wifiNetwork.linkSpeed());
        LOG("wifiEncryption: " + wifiNetwork.encryption());
        LOG("wifiAuth: "+ wifiNetwork.auth());
        return wifiNetwork;
    }

    public boolean isWifiEnabled() {
        boolean res = m_wifiManager.isWifiEnabled();
        LOG("isWifiEnabled: " + res);
        return res;
    }
}
