/*
 * Keeps its own back stack of activity controllers, a set of the activities it has stopped, and
 * the services it created, keyed by class name. pump alternates three things: idling the main
 * looper, running hostStep to drain Robolectric's queues of started and stopped services and
 * started activities, and real sleeps that let worker threads progress. Screen queries search the
 * top activity's showing dialogs before its own window. AppTestCase calls close after each test;
 * it ends every activity and service and clears static state.
 */
package com.calteno.smarttorch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Android's part for the app under Robolectric: starts the activities and services that the
 * app starts, closes what finishes, lets background work and the main looper's time run, and reads
 * and drives the screen as a person would.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the queues of intents the app passed to startService, stopService and startActivity,
     * which hostStep drains.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Bottom first: the last entry is the top activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Activities paused and stopped here because another opened over them; membership decides
     * whether an activity needs a restart before it resumes, and whether end still has to stop it.
     */
    private final Set<Activity> stopped = new HashSet<>();
    /**
     * Keyed by class name, so a second start of the same service reaches the same instance with
     * another startCommand.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents that no activity of the app answers (the home screen, a mail chooser). */
    public final List<Intent> outside = new ArrayList<>();

    public AppHost() {
        // Set before any activity exists, so the app reads the loopback address from its first
        // use.
        AppDelegate.ScanAddress = "127.0.0.1";
    }

    public Activity launch() {
        // Opens the launcher activity of the app's own package, then gives it 1.5 s of startup;
        // whatever is on top by then is returned, which may be an activity the launcher opened.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump(1500);
        return top();
    }

    public Activity top() {
        // Null when no activity is open.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets time pass: the main looper's clock follows real time, the host's part is done as it comes. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each round advances the looper clock by 25 ms, handles what the app started or finished,
        // then sleeps 25 ms of real time, so the clock runs at roughly real speed; as a do-while
        // loop it runs at least one round, even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            hostStep();
            sleep(25);
        } while (System.currentTimeMillis() < end);
    }

    /** Puts the phone on a connected Wi-Fi (Robolectric's default network is mobile). */
    public void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Pumps until the condition holds, at most 10 s. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any pumping, so one that already holds returns at once;
        // each failed check pumps 50 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Returns false instead of throwing, so callers can assert with their own message.
                return false;
            }
            pump(50);
        }
        return true;
    }

    /**
     * Does one round of the system's work in fixed order: started services, then stopped services,
     * then started activities, then removal of finished activities, and last the resume of a newly
     * uncovered top.
     */
    private void hostStep() {
        Intent intent;
        // getNextStartedService consumes its queue, so each start is handled once.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(cls);
            if (service == null) {
                // A service is built and created on its first start only.
                service = Robolectric.buildService(load(cls, Service.class), intent).create();
                services.put(cls, service);
            }
            service.startCommand(0, 1);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // A stop for a service that was never started here is ignored.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            // open can itself call hostStep while clearing activities above one it reuses.
            open(intent);
        }
        // Walks from the top down, so removing entry i does not shift the entries still to be
        // checked.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                stack.remove(i);
                end(controller);
            }
        }
        Activity top = top();
        // stopped.remove is true only if the new top was stopped under another activity; it then
        // gets restart and resume. A top that was never stopped is left as it is.
        if (top != null && stopped.remove(top)) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private void end(ActivityController<? extends Activity> controller) {
        // An activity stopped earlier only needs destroy; a running one is paused and stopped
        // first, so each goes through pause and stop once before destroy.
        if (!stopped.remove(controller.get())) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    private void open(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An intent that resolves to no activity, or to another package's, is recorded in outside
        // instead of started; screen lists it.
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> cls = load(info.activityInfo.name, Activity.class);
        // SINGLE_TOP and CLEAR_TOP get the same treatment: the nearest instance of the class from
        // the top is reused, and everything above it is finished.
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    // Finishes the current top and lets hostStep remove it, one at a time; with a
                    // stack of A, B, C and A reused at index 0, C goes, then B, and the loop stops
                    // at size 1.
                    while (stack.size() > i + 1) {
                        stack.get(stack.size() - 1).get().finish();
                        hostStep();
                    }
                    ActivityController<? extends Activity> controller = stack.get(i);
                    // Clearing above already ran hostStep, which restarts a stopped entry once it
                    // becomes top; a still-running activity is paused for onNewIntent, a stopped
                    // one restarted after it, and both end resumed.
                    boolean wasStopped = stopped.remove(controller.get());
                    if (!wasStopped) {
                        controller.pause();
                    }
                    controller.newIntent(intent);
                    if (wasStopped) {
                        controller.restart();
                    }
                    controller.resume();
                    return;
                }
            }
        }
        Activity top = top();
        // The old top is stopped once only, because stopped.add is false if it already is; a
        // finishing top is left for hostStep to end.
        if (top != null && !top.isFinishing() && stopped.add(top)) {
            stack.get(stack.size() - 1).pause().stop();
        }
        // setup runs create, start, postCreate, resume and visible, so the new activity is shown
        // and resumed.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Clicks the view showing text (a dialog's first): a list item, or its nearest clickable view. */
    public void tap(String text) {
        View view = find(text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"\n" + screen());
        }
        // A list is found through its items' string forms, and every item whose string equals the
        // text is clicked at its position.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                    list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                }
            }
        } else {
            // Climbs to the nearest ancestor with a click listener, so a tap on a label inside a
            // clickable row clicks the row.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        // 300 ms lets the click's effects, such as a started activity, be handled before the
        // caller looks.
        pump(300);
    }

    /** The view of the app's id name, in a showing dialog first, then on the screen. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        // A null text together with an id makes the search compare ids only.
        View view = find(null, app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (view == null) {
            throw new AssertionError("no view " + idName + "\n" + screen());
        }
        return (T) view;
    }

    public void type(String idName, String text) {
        this.<TextView>view(idName).setText(text);
    }

    public void click(String idName) {
        view(idName).performClick();
        pump(300);
    }

    /** Clicks the view of the id name that stands nearest to the view showing text (e.g. a card's button). */
    public void click(String idName, String text) {
        View view = find(text);
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // Climbs from the view showing the text until an ancestor contains a view with the id, so
        // the button clicked is the one in the same card as the text.
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        view.findViewById(id).performClick();
        pump(300);
    }

    /** The view showing text, in a showing dialog first, then on the screen; null if none. */
    public View find(String text) {
        return find(text, null);
    }

    private View find(String text, Integer id) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            // Each dialog is inserted at the front, so dialogs shown as d1 then d2 are searched
            // d2, d1, then the activity; the first root with a match wins.
            roots.add(0, dialog.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (View root : roots) {
            View view = find(root, text, id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The showing dialogs of the top activity. */
    public List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps context wrappers until it reaches an Activity, so only dialogs owned by the
            // current top count.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == top()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static View find(View view, String text, Integer id) {
        // A hidden view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // With an id only the id is compared; otherwise a match is a TextView whose text equals
        // the text, or an AdapterView with an item whose string equals it. The search goes depth
        // first, children in index order.
        if (id != null ? view.getId() == id : text.equals(text(view)) || view instanceof AdapterView && items(view).contains(text)) {
            return view;
        }
        // An AdapterView's children are not searched; a list matches through its adapter's items
        // instead.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view) {
        // Null for any view that is not a TextView, so such views never match a text.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static List<String> items(View view) {
        List<String> items = new ArrayList<>();
        AdapterView<?> list = (AdapterView<?>) view;
        // A list without an adapter yields no items.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    /** What the screen shows: the top activity's views with an id or a text, then each showing dialog. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (top() != null) {
            out.append("== ").append(top().getClass().getSimpleName()).append('\n');
            dump(top().getWindow().getDecorView(), out, "  ");
        }
        for (Dialog dialog : dialogs()) {
            out.append("== dialog\n");
            dump(dialog.getWindow().getDecorView(), out, "  ");
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            out.append("== notification: ").append(shadowOf(notification).getContentTitle()).append(" / ")
                    .append(shadowOf(notification).getContentText()).append('\n');
        }
        for (Intent intent : outside) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            out.append("== outside the app: ").append(intent)
                    .append(inner == null ? "" : " " + inner + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM)).append('\n');
        }
        return out.toString();
    }

    private void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids of the app's own package are named; framework ids, and views whose id is not
        // positive, print no name.
        String id = view.getId() > 0 && app.getPackageName().equals(app.getResources().getResourcePackageName(view.getId()))
                ? app.getResources().getResourceEntryName(view.getId()) : "";
        String text = text(view);
        // Lists show their items, switches and check boxes their state, web views their last
        // loaded URL, and images their intrinsic size.
        if (view instanceof AdapterView) {
            text = items(view).toString();
        } else if (view instanceof CompoundButton) {
            text += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        } else if (view instanceof WebView) {
            text = shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            text = "[image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + "]";
        }
        // A view is printed only with an app id or non-empty text; an unprinted view adds no
        // indent, so its children appear at its parent's level.
        if (!id.isEmpty() || text != null && !text.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(' ').append(id)
                    .append(text == null ? "" : " \"" + text + "\"").append('\n');
            indent += "  ";
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /** Ends the run: lets pending timeouts (the scan's socket) run out and ends what runs. */
    public void close() {
        // Advances the looper clock 5 s so main-thread tasks due within that time run before the
        // activities end, then sleeps briefly for worker threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        sleep(100);
        // Ends activities from the top down, pausing and stopping those still running.
        for (int i = stack.size() - 1; i >= 0; i--) {
            end(stack.remove(i));
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // LinphoneManager and AppDelegate's flags are static, so clearing them keeps one test's
        // state out of the next.
        LinphoneManager.destroy();
        AppDelegate.AddFlag = AppDelegate.DP107 = AppDelegate.ErrorCall = AppDelegate.ImCall = false;
        AppDelegate.InCalling = AppDelegate.OutCall = AppDelegate.P2P_Mode = AppDelegate.PushCall = false;
        AppDelegate.Ring = AppDelegate.callhasbeenanswer = AppDelegate.wifi_setting = false;
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            // A class missing from the test's class path fails the test as an AssertionError.
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it; the caller's loop then goes on.
            Thread.currentThread().interrupt();
        }
    }
}
