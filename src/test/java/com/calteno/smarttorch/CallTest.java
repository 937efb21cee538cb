package com.calteno.smarttorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.linphone.InCallActivity;
import org.linphone.IncomingCallActivity;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AvatarWithShadow;

public class CallTest extends AppTestCase {

    @Test
    public void tappingADoorPhoneCallsItThroughTheSipServerAndHangUpEndsIt() {
        home();
        host.tap("Garage");
        waitTop(InCallActivity.class);
        assertEquals("Garage", text("incall_name"));
        LinphoneCore lc = LinphoneManager.getLc();
        // The host is the address home stored through setSipAddr, and the user part is Garage's
        // SIP id.
        assertEquals("sip:8106@127.0.0.1", lc.getCurrentCall().getRemoteAddress().asStringUriOnly());
        // P2P_Mode stays false because, without wifi(), the network remains Robolectric's default
        // mobile one.
        assertFalse(AppDelegate.P2P_Mode);

        host.click("incall_hang_up");
        waitTop(HomeList.class);
        assertNull(lc.getCurrentCall());
        assertFalse(AppDelegate.InCalling || AppDelegate.OutCall);
    }

    @Test
    public void onWifiADoorPhoneFoundOnTheLanIsCalledDirectly() throws Exception {
        wifi();
        home();
        host.tap("Garage");
        reply("RE_WHOIS_AVA_CAM#MAC=001a97010106&model=DP106");
        waitTop(InCallActivity.class);
        assertEquals("sip:127.0.0.1", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().asStringUriOnly());
        assertTrue(AppDelegate.P2P_Mode);
    }

    @Test
    public void aDoorPhonesImRingsWithItsNameAndPictureThenOpensTheDoorAndAccepts() {
        home();
        // Plays door phone 8106 sending "status_call", which opens the incoming call screen.
        LinphoneManager.getLc().receiveMessage("8106", "status_call");
        waitTop(IncomingCallActivity.class);
        assertTrue(host.waitFor(() -> "Garage".equals(text("incoming_caller_number"))));
        // The caller's picture arrives asynchronously, so it is awaited instead of checked at
        // once.
        assertTrue(host.waitFor(() -> host.<AvatarWithShadow>view("incoming_picture").getDrawable() != null));
        assertTrue(AppDelegate.Ring);

        host.click("bt_open");
        host.tap("OK");
        // The unlock is sent as a "doorunlock" text into the same chat, after the received
        // "status_call".
        assertEquals(Arrays.asList("status_call", "doorunlock"), chat("8106"));

        host.click("bt_accept");
        waitTop(InCallActivity.class);
        assertEquals("Garage", text("incall_name"));
        assertEquals("sip:8106@127.0.0.1", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().asStringUriOnly());
        assertFalse(AppDelegate.Ring);
    }

    @Test
    public void hangUpTimeoutAndAPhoneCallEachCloseTheIncomingScreenAndLeaveLaterCallsAlone() {
        home();
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        Runnable[] closers = {
            () -> host.click("bt_hang_up"),
            () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)),
            () -> shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING),
        };
        // The same incoming call is closed three times, once by each closer: hang up, 31 s of
        // looper time for the screen's timeout, and a phone call ringing. Each round must end on
        // HomeList with Ring and ImCall cleared, so none of them leaves state that blocks the next
        // round.
        for (Runnable closer : closers) {
            LinphoneManager.getLc().receiveMessage("8107", "status_call");
            waitTop(IncomingCallActivity.class);
            assertTrue(host.waitFor(() -> "Front Door".equals(text("incoming_caller_number"))));
            closer.run();
            waitTop(HomeList.class);
            assertFalse(AppDelegate.Ring || AppDelegate.ImCall);
        }
        // The phone is set idle before the outgoing call; a phone call ringing afterwards must
        // leave the ongoing call, with OutCall still true.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.tap("Garage");
        waitTop(InCallActivity.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(AppDelegate.OutCall);
    }

    @Test
    public void anImFromAnUnknownSenderOrOtherTextOpensNoScreen() {
        home();
        // A chat text other than "status_call" must leave HomeList on top with its cards.
        LinphoneManager.getLc().receiveMessage("8107", "reload");
        // 500 ms gives any screen the message might open time to appear.
        host.pump(500);
        assertTrue(host.top() instanceof HomeList);
        assertNotNull(host.find("Front Door"));
    }
}
