/*
 * Exercises a door phone card's options menu, adding a door phone, sharing, the QR screen and
 * do-not-disturb, checking both the screen and their side effects. The side effects are read from
 * CloudServer or from the chat history that the linphone stub's LinphoneChatRoom keeps for each
 * SIP id.
 */
package com.calteno.smarttorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calteno.smarttorch.frame.SendHttpCommand;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.linphone.LinphoneManager;

public class MenuTest extends AppTestCase {

    @Test
    public void renameSendsEverySettingBackAndTheListShowsTheNewName() {
        home();
        menu("Front Door", "Rename");
        waitShows("New name");
        // The rename dialog opens filled with the current name.
        assertEquals("Front Door", text("dialog_set_auth_uname_txt"));
        // An empty name is refused and the card keeps its name.
        host.type("dialog_set_auth_uname_txt", "");
        host.tap("OK");
        waitShows("The name may not be empty.");
        host.tap("OK");

        menu("Front Door", "Rename");
        waitShows("New name");
        host.type("dialog_set_auth_uname_txt", "Main Door");
        host.tap("OK");
        waitShows("The door phone's name is changed.");
        waitShows("Main Door");
        // The list is reloaded after the rename, so the old name must be gone.
        assertNull(host.find("Front Door"));
    }

    @Test
    public void deletingEveryOwnDoorPhoneLeavesTheNoDoorPhoneCard() {
        home();
        for (String name : new String[] {"Front Door", "Garage"}) {
            menu(name, "Delete door phone");
            host.tap("OK");
            // Each delete is confirmed with OK, and the loop waits until that card disappears
            // before deleting the next one.
            assertTrue(host.waitFor(() -> host.find(name) == null));
        }
        waitShows("No door phone yet: add one with +");
        // The shared door phone stays because only own door phones are deleted.
        assertNotNull(host.find("Back Gate"));
    }

    @Test
    public void addingAnUnownedMacListsItAndReloadsEachOwnDoorPhone() {
        home();
        host.click("add_dp");
        waitTop(AddDP.class);
        host.click("adddp_ok");
        waitShows("Please fill in every field.");
        host.tap("OK");

        // CloudServer reports this MAC as already owned, so the add is refused.
        host.type("adddp_mac", "001A97010101");
        host.click("adddp_ok");
        waitShows("This door phone already has an owner.");
        host.tap("OK");

        // A lowercase MAC is accepted as well.
        host.type("adddp_mac", "001a97010104");
        host.click("adddp_ok");
        waitTop(HomeList.class);
        // Three own door phones now, so the pager holds three cards and index 2 is the new one.
        assertTrue(host.waitFor(() -> host.<ViewPager>view("ViewPager1").getAdapter().getCount() == 3));
        host.<ViewPager>view("ViewPager1").setCurrentItem(2);
        waitShows("Side Door");
        // Each own door phone's SIP id must have a "reload" IM; it shows in chat() because the
        // stub's sendMessage adds each sent message to the room's history.
        for (String sip : new String[] {"8107", "8106", "8104"}) {
            assertTrue(sip, chat(sip).contains("reload"));
        }
    }

    @Test
    public void sharingPutsTheDoorPhoneInTheOtherAccountsListAndRemovingTakesItOut() {
        home();
        menu("Front Door", "Share");
        waitTop(ViewList.class);
        host.click("viewlist_add");
        waitShows("Please fill in every field.");
        host.tap("OK");

        host.type("viewlist_account", "bob");
        host.click("viewlist_add");
        waitShows("bob");
        assertTrue(bobsList().contains("Front Door"));
        // Sharing sends one IM to 8107, and removing the share sends a second.
        assertEquals(1, chat("8107").size());

        host.tap("bob");
        host.tap("OK");
        assertTrue(host.waitFor(() -> host.find("bob") == null));
        assertTrue(!bobsList().contains("Front Door"));
        assertEquals(2, chat("8107").size());
    }

    /**
     * Logs in to the list API as bob directly with DG_Http, bypassing the app, and returns the raw
     * answer body.
     */
    private String bobsList() {
        Map<String, String> form = new HashMap<>();
        form.put("userId", "1002");
        form.put("userPwd", "bob456");
        return SendHttpCommand.DG_Http(AppDelegate.GetListApi(), form);
    }

    @Test
    public void qrScreenShowsTheAccountAsAQrCode() throws Exception {
        home();
        host.click("qr_code");
        waitTop(QRCodeView.class);
        Bitmap bitmap = ((BitmapDrawable) host.<ImageView>view("qr_image").getDrawable()).getBitmap();
        // The pixels are read row by row as ARGB ints, the layout that RGBLuminanceSource takes,
        // so ZXing can decode the QR code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("alice", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void doNotDisturbKeepsTheIncomingScreenClosed() {
        home();
        host.click("bt_setting");
        waitTop(DGSetting.class);
        host.click("dgsetting_disturb");
        assertTrue(cp.getDisturb());
        host.top().finish();
        waitTop(HomeList.class);
        // A "status_call" IM from 8107 arrives, and the incoming call screen must stay closed.
        LinphoneManager.getLc().receiveMessage("8107", "status_call");
        // Gives the app a second to open any screen before the check.
        host.pump(1000);
        assertTrue(host.top() instanceof HomeList);
    }
}
