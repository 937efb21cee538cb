package com.calteno.smarttorch;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.net.URL;
import java.util.List;

import standin.CloudServer;

/**
 * The app's start under Robolectric: the cloud stand-in on the address the app names
 * (web_service_url_https), the launcher, then the steps of -Dsteps, printing the screen after each.
 * Steps, separated by ';': tap:TEXT, type:ID=TEXT, click:ID, click:ID@TEXT (the ID nearest to TEXT), im:SIPID=TEXT (a door phone's IM),
 * page:PAGER=INDEX (swipes a pager to a page), wifi:on, push:registration=ID, push:call=MAC,
 * push:alarm=MAC (the push service), crash:TEXT (an uncaught exception), back, wait:MILLIS.
 * -Dscan=ADDRESS points the door phone scan at an address (127.0.0.1 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        CloudServer cloud = null;
        try {
            cloud = new CloudServer(new URL(AppDelegate.ServerAddress).getPort(), "stubs/cloud-data.txt");
            cloud.start();
        } catch (BindException e) {
            System.out.println("The cloud stand-in already runs at " + AppDelegate.ServerAddress + ": the app uses it");
        }
        AppHost host = new AppHost();
        AppDelegate.ScanAddress = System.getProperty("scan", AppDelegate.ScanAddress);
        try {
            host.launch();
            System.out.println(host.screen());
            int logged = 0;
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                String verb = step.split(":")[0];
                String arg = step.substring(step.indexOf(':') + 1);
                String[] pair = arg.split("=", 2);
                switch (verb) {
                    case "tap": host.tap(arg); break;
                    case "type": host.type(pair[0], pair[1]); break;
                    case "click": if (arg.contains("@")) host.click(arg.split("@")[0], arg.split("@")[1]); else host.click(arg); break;
                    case "page": host.<ViewPager>view(pair[0]).setCurrentItem(Integer.parseInt(pair[1])); break;
                    case "im": LinphoneManager.getLc().receiveMessage(pair[0], pair[1]); break;
                    case "wifi": host.wifi(); break;
                    case "back": host.top().onBackPressed(); break;
                    case "push": push(host, pair[0], pair[1]); break;
                    case "crash": Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException(arg)); break;
                    case "wait": break;
                    default: throw new IllegalArgumentException(step);
                }
                host.pump(verb.equals("wait") ? Long.parseLong(arg) : 1500);
                StringBuilder sip = new StringBuilder();
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HomeList");
                for (ShadowLog.LogItem item : logs.subList(logged, logs.size())) {
                    if (item.msg.startsWith("send to ")) {
                        sip.append("== SIP: IM ").append(item.msg).append('\n');
                    }
                }
                logged = logs.size();
                LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                System.out.println("-- " + step + "\n" + host.screen() + sip + (call == null ? "" : "== SIP: call to " + call.getRemoteAddress() + "\n")
                        + "== cloud: pid of the last login " + (cloud == null ? "(not here)" : cloud.pids) + "\n");
            }
        } finally {
            host.close();
            if (cloud != null) {
                cloud.stop();
            }
        }
    }

    /** Plays the push service: a registration id, or a door phone's call or alarm naming its MAC. */
    private static void push(AppHost host, String kind, String value) {
        Intent intent = new Intent("com.google.android.c2dm.intent." + (kind.equals("registration") ? "REGISTRATION" : "RECEIVE"));
        intent.addCategory(host.app.getPackageName());
        intent.putExtra("registration_id", value).putExtra("type", kind).putExtra("mac", value);
        host.app.sendBroadcast(intent);
    }
}
