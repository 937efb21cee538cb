/*
 * Covers the door phone LAN scan, with reply() playing a door phone by sending a UDP datagram from
 * loopback to port 10000. Scan IP shows the found door phone in an info dialog, Record and WiFi
 * Setting load the door phone's pages from the replying address, and a scan with no answer or no
 * Wi-Fi shows its message.
 */
package com.calteno.smarttorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

public class LanTest extends AppTestCase {

    /**
     * Front Door's scan answer: the reply header, then its mac and model as name-value pairs.
     */
    private static final String FRONT_DOOR = "RE_WHOIS_AVA_CAM#MAC=001a97010107&model=DP107";

    private String info() {
        // Waits until a view shows "Info" and a dialog is open, then reads the message of the last
        // of the top activity's dialogs.
        assertTrue(host.waitFor(() -> host.find("Info") != null && host.dialogs().size() > 0));
        View message = host.dialogs().get(host.dialogs().size() - 1).findViewById(android.R.id.message);
        return ((TextView) message).getText().toString();
    }

    @Test
    public void scanIpShowsTheFoundDoorPhonesDataAndKeepsOneReplyAnAddress() throws Exception {
        wifi();
        home();
        menu("Front Door", "Scan IP");
        // A bare request that lacks the "RE_" prefix, and a later reply from another mac, must
        // both leave ScanServer.dps with one entry.
        reply("WHOIS_AVA_CAM#");
        reply(FRONT_DOOR);
        reply("RE_WHOIS_AVA_CAM#MAC=001a97010106&model=DP106");
        String info = info();
        assertTrue(info, info.contains("MAC=001a97010107") && info.contains("model=DP107") && info.contains("IP=127.0.0.1"));
        assertEquals(1, ScanServer.dps.size());
        host.tap("OK");

        menu("Garage", "Scan IP");
        // Nothing answers Garage's scan, so it ends with the not-found message.
        assertEquals("The door phone was not found on this Wi-Fi.", info());
    }

    @Test
    public void scanIpOffWifiAsksForWifi() {
        home();
        menu("Front Door", "Scan IP");
        assertEquals("This needs a Wi-Fi connection.", info());
    }

    @Test
    public void recordOpensTheFoundDoorPhonesRecordPage() throws Exception {
        wifi();
        home();
        menu("Front Door", "Record");
        reply(FRONT_DOOR);
        waitTop(Record.class);
        // The URL is built from the replying address and the reply's model.
        assertEquals("http://127.0.0.1/DP107/Record.ncgi", shadowOf(host.<WebView>view("webView1")).getLastLoadedUrl());
    }

    @Test
    public void wifiSettingOpensTheDoorPhonesWifiPageOrSaysItIsNotFoundAlsoWithWifiStuckOff() throws Exception {
        wifi();
        home();
        menu("Front Door", "WiFi Setting");
        waitTop(WifiSetting.class);
        // WifiSetting is already open when the reply comes, so it loads the page only once the
        // address arrives.
        reply(FRONT_DOOR);
        assertTrue(host.waitFor(() -> shadowOf(host.<WebView>view("webView1")).getLastLoadedUrl() != null));
        assertEquals("http://127.0.0.1/DP107/Wifi.ncgi", shadowOf(host.<WebView>view("webView1")).getLastLoadedUrl());
        host.top().finish();
        waitTop(HomeList.class);

        WifiManager wifiManager = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setWifiModifiable(false);
        // Wi-Fi is disabled and the app cannot turn it on, while the connectivity manager still
        // reports Wi-Fi; the not-found message then shows inside WifiSetting.
        shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        menu("Garage", "WiFi Setting");
        waitTop(WifiSetting.class);
        waitShows("The door phone was not found on this Wi-Fi.");
        assertNotNull(host.find("Info"));
    }
}
