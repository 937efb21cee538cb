/*
 * Drives login and the door phone list through AppHost against CloudServer, starting either from
 * empty preferences or from a stored account through home(). Each test checks what is on screen
 * and what CusPreference holds afterwards.
 */
package com.calteno.smarttorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.calteno.smarttorch.frame.CirclePageIndicator;

import org.junit.Test;

public class LoginAndListTest extends AppTestCase {

    @Test
    public void firstStartShowsHelpThenLoginStoresAccountAndOpensList() {
        // No help flag is stored yet, so the help screen comes first, and the login screen appears
        // only after "Got it".
        host.launch();
        waitShows("Got it");
        host.tap("Got it");
        waitTop(DoorGuardRLView.class);

        // Only the account is typed, so the test expects the app to refuse without logging in.
        host.type("login_account", "alice");
        host.click("login_button");
        assertNotNull(host.find("Please fill in every field."));
        host.tap("OK");

        host.type("login_password", "alice123");
        host.click("login_button");
        waitTop(HomeList.class);
        waitShows("Front Door");
        // The stored id and SIP account, password and server are expected to come from
        // CloudServer's login answer for alice.
        assertEquals("alice", cp.getAcc());
        assertEquals("1001", cp.getId());
        assertEquals("7001", cp.getSip_account());
        assertEquals("s7001", cp.getSip_pwd());
        assertEquals("127.0.0.1", cp.getSip_server());
        // The help flag is set by tapping "Got it" on the first screen.
        assertTrue(cp.getHelp());
    }

    @Test
    public void refusedLoginShowsTheServersTitleAndDetail() {
        // With help already seen, the launcher goes straight to the login screen.
        cp.setHelp(true);
        host.launch();
        waitTop(DoorGuardRLView.class);
        host.type("login_account", "alice");
        host.type("login_password", "wrong");
        host.click("login_button");
        waitShows("Wrong account or password.");
        assertNotNull(host.find("Login failed"));
        // A refused login leaves the stored id empty.
        assertEquals("", cp.getId());
    }

    @Test
    public void listShowsOwnAndSharedDoorPhonesWithModelImagesAndDots() {
        home();
        assertNotNull(host.find("Garage"));
        assertNotNull(host.find("Back Gate"));
        // 001A97018B87 is shared with alice but never listed
        assertNull(host.find("Demo Unit"));
        // The card's picture is found through the parent of the name's TextView, which is the
        // card's own view.
        ImageView image = (ImageView) ((android.view.View) host.find("Back Gate").getParent()).findViewById(R.id.dp_image);
        assertEquals(R.drawable.wp101, shadowOf(image.getDrawable()).getCreatedFromResId());
        // One dot per card: indicator1 counts the two own door phones, indicator2 the one shared
        // door phone.
        assertEquals(2, host.<CirclePageIndicator>view("indicator1").getCount());
        assertEquals(1, host.<CirclePageIndicator>view("indicator2").getCount());
    }

    @Test
    public void storedLoginAndListRefusalsShowTheirTitleAndDetail() {
        cp.setId("1001");
        // No card appears when the stored password is stale, so the alert's text is passed as the
        // text to wait for.
        home("alice", "stale", "7001", "Wrong user id or password.");
        assertNotNull(host.find("Not logged in"));
        assertNotNull(host.find("Wrong account or password."));
        // The test expects no progress dialog to be left open behind the alerts.
        assertNull(host.find("Logging in…"));
    }

    @Test
    public void anUnreachableListSaysSoInsteadOfAskingAgainAtOnce() {
        home();
        // With CloudServer stopped, the list request made on return from settings gets no answer.
        cloud.stop();
        host.click("bt_setting");
        waitTop(DGSetting.class);
        host.top().onBackPressed();
        waitShows("Could not reach the server. Please try again.");
    }
}
