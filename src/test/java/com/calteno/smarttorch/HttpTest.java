package com.calteno.smarttorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calteno.smarttorch.frame.SendHttpCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.linphone.AsyncNetImageLoader;

public class HttpTest extends AppTestCase {

    @Test
    public void getSendsEachPairInTheQueryAndPostSendsAFormOnTheSameConnection() {
        HttpConnect connect = new HttpConnect(host.app);
        String answer = connect.getResponse(HttpConnect.Method.GET,
                new String[] {AppDelegate.GetLoginApi(), "userAcc", "alice", "userPwd", "alice123", "pid", "p 1&x=2"}, 5000);
        assertTrue(answer, answer.contains("\"userId\":\"1001\""));
        assertEquals("p 1&x=2", cloud.pids.get("alice"));

        String posted = connect.getResponse(HttpConnect.Method.POST,
                new String[] {AppDelegate.GetLoginApi(), "userAcc", "bob", "userPwd", "bob456", "pid", "p-2"}, 5000);
        assertTrue(posted, posted.contains("\"sipId\":\"7002\""));
        assertEquals("p-2", cloud.pids.get("bob"));

        Map<String, String> form = new HashMap<>();
        form.put("userAcc", "bob");
        form.put("userPwd", "wrong");
        // A wrong password still yields the server's body, which carries the failure text.
        assertTrue(SendHttpCommand.DG_Http(AppDelegate.GetLoginApi(), form).contains("Login failed"));
    }

    @Test
    public void anAnswerOtherThan200OrNoServerGivesNull() {
        // Password "x" does not match user 1001, so the server answers with a status other than
        // 200.
        String[] badCredentials = {AppDelegate.ServerAddress + "GetCallPic", "mac", "001A97010107", "userId", "1001", "userPwd", "x"};
        assertNull(new HttpConnect(host.app).getResponse(HttpConnect.Method.POST, badCredentials, 5000));
        assertNull(new HttpConnect(host.app).getResponseStream(HttpConnect.Method.GET, badCredentials, 5000));
        cloud.stop();
        assertNull(SendHttpCommand.DG_Http(AppDelegate.GetLoginApi(), new HashMap<>()));
    }

    @Test
    public void imageLoaderHandsOnTheCallPictureWithItsTagOrTheErrorImage() {
        // The picture request is built from these stored values: changing only the stored password
        // below turns the result into the error image.
        cp.setId("1001");
        cp.setUserPwd("alice123");
        cp.setMac("001A97010107");
        List<Bitmap> got = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        AsyncNetImageLoader loader = new AsyncNetImageLoader(host.app);
        loader.loadBitmap("front", "tag-front", 200, 200, (bitmap, tag) -> { got.add(bitmap); tags.add(tag); });
        assertTrue(host.waitFor(() -> got.size() == 1));
        assertEquals("tag-front", tags.get(0));
        assertEquals(200, got.get(0).getWidth());
        // A 200 by 200 request comes back at 200 by 150, so the picture is fitted inside the
        // bound, not stretched to it.
        assertEquals(150, got.get(0).getHeight());

        cp.setUserPwd("wrong");
        loader.loadBitmap("other", "tag-other", 200, 200, (bitmap, tag) -> { got.add(bitmap); tags.add(tag); });
        assertTrue(host.waitFor(() -> got.size() == 2));
        Bitmap error = BitmapFactory.decodeResource(host.app.getResources(), R.drawable.item_error);
        assertEquals("tag-other", tags.get(1));
        // sameAs compares size and pixels, so the callback got the decoded item_error drawable.
        assertTrue(error.sameAs(got.get(1)));
    }
}
