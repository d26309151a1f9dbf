/*
 * Checks WinkActivity's system-facing helpers against Robolectric's shadowed Android services.
 * Each test builds a fresh activity, shapes a service through its shadow, then reads it back
 * through the app's own objects: time zone lookup, NetworkInterfacesInfo for links and Wi-Fi,
 * AudioHelper for focus and volume, and notification types from another package's metadata.
 * NetworkInterfacesInfo is asked before and after the shadows change, so its answers reflect the
 * state at each query.
 */
package ru.rt.itv.stb.wink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Time zone, network info, audio, notification types. */
@RunWith(RobolectricTestRunner.class)
public class SystemServicesTest {
    private WinkActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(WinkActivity.class).setup().get();
    }

    @Test
    public void setTimeZoneLooksUpNameAndLeavesUnknownName() {
        activity.setTimeZone("MSK+2");
        // A known short name is mapped to a full zone id before becoming the default.
        assertEquals("Asia/Yekaterinburg", TimeZone.getDefault().getID());
        activity.setTimeZone("Mars/Olympus");
        // An unknown name leaves the previous default in place and only logs.
        assertEquals("Asia/Yekaterinburg", TimeZone.getDefault().getID());
        // Reads the newest entry logged under the WinkActivity tag.
        assertEquals("Can't find id for Mars/Olympus", ShadowLog.getLogsForTag("WinkActivity").get(
                ShadowLog.getLogsForTag("WinkActivity").size() - 1).msg);
    }

    private void setActiveNetwork(boolean defaultRoute) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ethernet is made the active, connected network before link properties are attached to
        // it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("eth0");
        properties.addDnsServer(InetAddress.getByName("192.0.2.53"));
        properties.addRoute(defaultRoute
                ? new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), "eth0")
                : new RouteInfo(new IpPrefix("192.0.2.0/24"), null, "eth0"));
        // Link properties are keyed by the active network, so this must follow
        // setActiveNetworkInfo.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
    }

    @Test
    public void networkInfoAnswersEachQuery() throws Exception {
        NetworkInterfacesInfo info = activity.getNetworkInterfacesInfo();
        // With no link properties yet, the answers are an empty name and null DNS and gateway.
        assertEquals("", info.activeInterface());
        assertNull(info.getDnsServers());
        assertNull(info.defaultGateway("eth0"));
        setActiveNetwork(true);
        assertEquals("eth0", info.activeInterface());
        assertArrayEquals(new String[] {"192.0.2.53"}, info.getDnsServers());
        assertEquals("192.0.2.1", info.defaultGateway("eth0"));
        // The gateway is looked up for the named interface only, so another name gets null.
        assertNull(info.defaultGateway("wlan0"));
        setActiveNetwork(false);
        // DNS servers do not depend on the route, so they stay when the default route goes.
        assertArrayEquals(new String[] {"192.0.2.53"}, info.getDnsServers());
        assertNull(info.defaultGateway("eth0"));

        for (String name : info.networkInterfaces("")) {
            // Only eth and wlan names are expected; if the list is empty the loop checks nothing.
            assertTrue(name.startsWith("eth") || name.startsWith("wlan"));
        }
        assertTrue(info.isConnected("lo"));
        assertFalse(info.isConnected("none0"));
        assertEquals("127.0.0.1", info.ipv4Address("lo"));
        assertNull(info.ipv4Address("none0"));
        assertEquals("255.0.0.0", info.ipv4Netmask("lo"));
        assertEquals("255.255.255.0", info.ipv4Netmask("none0"));
        assertNull(info.macAddress("none0"));
    }

    private static ScanResult scan(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void wifiInfoGivesConfiguredNetworksAndSecurity() {
        NetworkInterfacesInfo info = activity.getNetworkInterfacesInfo();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration configured = new WifiConfiguration();
        // The SSID is given in quotes, as WifiConfiguration stores it, and comes back with the
        // quotes kept.
        configured.SSID = "\"home\"";
        wifi.addNetwork(configured);
        assertArrayEquals(new String[] {"\"home\""}, info.getConfiguredNetworks());
        wifi.setWifiEnabled(false);
        assertFalse(info.isWifiEnabled());

        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setBSSID("02:00:00:00:00:01");
        shadowOf(connection).setRssi(-50);
        shadowOf(connection).setFrequency(5180);
        shadowOf(connection).setLinkSpeed(433);
        shadowOf(wifi).setConnectionInfo(connection);
        shadowOf(wifi).setScanResults(new ArrayList<>(List.of(scan("open", "[ESS]"), scan("home", "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]"),
                scan("office", "[WPA2-EAP-CCMP][ESS]"))));
        // Rows of SSID, expected encryption and expected auth: mixed WPA and WPA2 PSK reads as
        // WPA2/PSK, and a network missing from the scan, cafe, gets empty strings.
        String[][] expected = {{"open", "OPEN", ""}, {"home", "WPA2", "PSK"}, {"office", "WPA2", "EAP"}, {"cafe", "", ""}};
        for (String[] network : expected) {
            // The connection's SSID is set without quotes and must still match the scan result of
            // the same name.
            shadowOf(connection).setSSID(network[0]);
            WiFiInfoParameters parameters = info.wifiInfoAddition();
            assertEquals(network[0], parameters.networkName());
            assertEquals(network[1], parameters.encryption());
            assertEquals(network[2], parameters.auth());
        }
        // The remaining fields are copied from the current connection info.
        WiFiInfoParameters parameters = info.wifiInfoAddition();
        assertEquals("02:00:00:00:00:01", parameters.bssid());
        assertEquals(-50, parameters.signalLevel());
        assertEquals(5180, parameters.frequency());
        assertEquals(433, parameters.linkSpeed());
    }

    @Test
    public void audioHelperTakesFocusAndScalesVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioHelper helper = new AudioHelper(activity);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, helper.requestAudioFocus());
        // The helper registers itself as the focus listener, on the music stream.
        assertEquals(helper, shadowOf(audio).getLastAudioFocusRequest().listener);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        helper.abandonAudioFocus();
        assertEquals(helper, shadowOf(audio).getLastAbandonedAudioFocusListener());

        shadowOf(audio).setStreamMaxVolume(20);
        AudioHelper.setVolume(50);
        // 50 percent of a maximum of 20 gives device volume 10, which reads back as 50.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(50, AudioHelper.volume());
        AudioHelper.mute();
        assertTrue(AudioHelper.isMuted());
        AudioHelper.setVolume(0);
        // Volume 0 counts as muted.
        assertTrue(AudioHelper.isMuted());
        AudioHelper.setVolume(35);
        // A non-zero volume ends the mute.
        assertFalse(AudioHelper.isMuted());
        assertEquals(35, AudioHelper.volume());
        AudioHelper.mute();
        AudioHelper.unmute();
        assertFalse(AudioHelper.isMuted());
    }

    @Test
    public void notificationTypesComeFromServicesPackageMetadata() {
        // Without the services package the list is empty, not null.
        assertArrayEquals(new String[0], activity.getSupportedNotificationTypes());
        PackageInfo services = new PackageInfo();
        services.packageName = "ru.rt.itv.stb.winkservices";
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = services.packageName;
        services.applicationInfo.metaData = new Bundle();
        // The metadata value is a string-array resource id; the framework's emailAddressTypes
        // array serves as a known array to compare against.
        services.applicationInfo.metaData.putInt("supported_push_types", android.R.array.emailAddressTypes);
        shadowOf(activity.getPackageManager()).installPackage(services);
        assertArrayEquals(activity.getResources().getStringArray(android.R.array.emailAddressTypes),
                activity.getSupportedNotificationTypes());
    }
}
