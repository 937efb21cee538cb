/*
 * Plays the push service's broadcasts and an uncaught exception against a logged-in app. The tests
 * check the pid sent at login, the incoming call screen, alarm notifications, and the crash report
 * offered for mailing. push() sends each broadcast with the app's package as category, then pumps
 * the main looper so its receiver runs before the checks.
 */
package com.calteno.smarttorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.linphone.IncomingCallActivity;

public class PushCrashTest extends AppTestCase {

    private void push(String action, String... extras) {
        Intent intent = new Intent(action).addCategory(host.app.getPackageName());
        // Extras come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        host.app.sendBroadcast(intent);
        host.pump(300);
    }

    @Test
    public void registrationIdIsSentAsPidAtTheNextLogin() {
        // The registration comes before login, so the app must keep the id until home() logs in.
        push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
        home();
        // CloudServer records the pid of each login, keyed by account.
        assertEquals("reg-42", cloud.pids.get("alice"));
    }

    @Test
    public void aCallPushOpensTheIncomingScreenWithTheDoorPhonesName() {
        home();
        push("com.google.android.c2dm.intent.RECEIVE", "type", "call", "mac", "001A97010106");
        waitTop(IncomingCallActivity.class);
        // The caller is shown by the card name that belongs to the pushed MAC, not by the MAC
        // itself.
        assertTrue(host.waitFor(() -> "Garage".equals(text("incoming_caller_number"))));
        assertTrue(AppDelegate.PushCall);
        assertEquals("001A97010106", cp.getMac());
    }

    @Test
    public void anAlarmPushPostsTheNotificationOfTheDoorPhonesModel() {
        home();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("com.google.android.c2dm.intent.RECEIVE", "type", "alarm", "mac", "001A97010107");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Front Door's model gets "Motion detected", while Garage's model gets the general "Door
        // phone alarm" title.
        assertEquals("Motion detected", shadowOf(notification).getContentTitle());
        assertEquals("from Front Door", shadowOf(notification).getContentText());

        push("com.google.android.c2dm.intent.RECEIVE", "type", "alarm", "mac", "001A97010106");
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Door phone alarm", shadowOf(notification).getContentTitle());
        assertEquals("from Garage", shadowOf(notification).getContentText());
    }

    @Test
    public void anUncaughtExceptionIsWrittenOfferedByMailAndHandedOn() throws Exception {
        List<Throwable> before = new ArrayList<>();
        // The recorder is installed before home(), so the handler the app installs during launch
        // is the one that receives the crash and must pass it on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> before.add(e));
        try {
            home();
            RuntimeException crash = new RuntimeException("boom");
            // The call goes to the current default handler, which is the app's handler by now.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            host.pump(300);
            assertSame(crash, before.get(0));
            Intent chooser = host.outside.get(host.outside.size() - 1);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps a send intent whose EXTRA_STREAM names the written log file.
            Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue(new String(Files.readAllBytes(new File(log.getPath()).toPath())).contains("RuntimeException: boom"));
        } finally {
            // Resets the default handler so the recorder does not leak into later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
