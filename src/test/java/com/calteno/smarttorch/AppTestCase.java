package com.calteno.smarttorch;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneChatMessage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.CloudServer;

/** Each test: the cloud stand-in on a port of its own, the app under AppHost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected CloudServer cloud;
    protected AppHost host;
    protected CusPreference cp;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        cloud = new CloudServer(0, "stubs/cloud-data.txt");
        cloud.start();
        AppDelegate.ServerAddress = cloud.baseUrl();
        host = new AppHost();
        cp = new CusPreference(host.app);
    }

    @After
    public void tearDown() {
        host.close();
        cloud.stop();
    }

    /** The account logged in before (its SIP account stored, help seen): HomeList lists its door phones. */
    protected void home(String acc, String pwd, String sipId, String firstCard) {
        cp.setUserAcc(acc);
        cp.setUserPwd(pwd);
        cp.setSipId(sipId);
        cp.setSipAddr("127.0.0.1");
        cp.setHelp(true);
        host.launch();
        waitShows(firstCard);
    }

    protected void home() {
        home("alice", "alice123", "7001", "Front Door");
    }

    protected void waitShows(String text) {
        assertTrue("\"" + text + "\" not shown\n" + host.screen(), host.waitFor(() -> host.find(text) != null));
    }

    protected void waitTop(Class<?> cls) {
        assertTrue(cls + " not on top\n" + host.screen(), host.waitFor(() -> cls.isInstance(host.top())));
    }

    protected String text(String idName) {
        return host.<TextView>view(idName).getText().toString();
    }

    /** The options menu of an own door phone's card, then one of its items. */
    protected void menu(String card, String item) {
        host.click("dp_down", card);
        host.tap(item);
    }

    protected void wifi() {
        host.wifi();
    }

    /** Plays a door phone on the LAN answering the scan, once ScanServer listens. */
    protected void reply(String body) throws Exception {
        host.pump(300);
        byte[] data = body.getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 10000));
        }
    }

    /** The texts of the chat with a SIP id. */
    protected List<String> chat(String sip) {
        List<String> texts = new ArrayList<>();
        for (LinphoneChatMessage message : LinphoneManager.getLc().getOrCreateChatRoom(sip).getHistory()) {
            texts.add(message.getText());
        }
        return texts;
    }
}
