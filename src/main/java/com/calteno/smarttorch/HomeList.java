/*
 * Runs the main screen of a door phone client: it logs in to an HTTP API, loads the user's own and
 * shared door phones into dp_list, shows them in two view pagers, and reacts to taps, SIP messages
 * and call-state changes from the Linphone core. Every API request goes through one
 * HttpCommandTask slot, and onPostExecute picks its handler by API address. Static AppDelegate
 * flags drive call handling, and checkCall, RefreshView, ProcessScan and the Linphone callbacks
 * set and clear them. A ScanServer LAN scan ends in Scan_Done or ScanTimeout, and ProcessScan then
 * picks a LAN or SIP route.
 */
package com.calteno.smarttorch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.calteno.smarttorch.frame.CirclePageIndicator;
import com.calteno.smarttorch.frame.ContentView;
import com.calteno.smarttorch.frame.SendHttpCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.linphone.InCallActivity;
import org.linphone.IncomingCallActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;
import org.linphone.gcm.GCMessaging;

import static com.calteno.smarttorch.AppDelegate.AddFlag;
import static com.calteno.smarttorch.AppDelegate.CallNumber;
import static com.calteno.smarttorch.AppDelegate.DP107;
import static com.calteno.smarttorch.AppDelegate.ErrorCall;
import static com.calteno.smarttorch.AppDelegate.ImCall;
import static com.calteno.smarttorch.AppDelegate.InCalling;
import static com.calteno.smarttorch.AppDelegate.OutCall;
import static com.calteno.smarttorch.AppDelegate.P2P_Mode;
import static com.calteno.smarttorch.AppDelegate.PushCall;
import static com.calteno.smarttorch.AppDelegate.Push_MAC;
import static com.calteno.smarttorch.AppDelegate.Ring;
import static com.calteno.smarttorch.AppDelegate.callhasbeenanswer;

/**
 * @class HomeList
 *
 * @function main menu
 */
public class HomeList extends FragmentActivity implements View.OnClickListener,
        LinphoneSimpleListener.LinphoneOnCallStateChangedListener,
        LinphoneSimpleListener.LinphoneOnMessageReceivedListener,
        LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener,
        LinphoneChatMessage.StateListener {
    private final String TAG = this.getClass().getSimpleName();
    private static final int CALL_ACTIVITY = 19;
    /**
     * Set in onCreate and cleared in onDestroy; instance() throws while it is null, so callers
     * check isInstanciated() first.
     */
    private static HomeList instance;
    private ImageView bt_qr_code, bt_adddp, bt_setting;
    private CusPreference cp;
    private ProgressDialog mDialog_SPINNER;
    /**
     * Filled only by a successful list response: index 0 holds the own door phones and index 1 the
     * shared ones. RefreshView, noti and bt_down read both indexes without checking the size, so
     * they rely on this.
     */
    private ArrayList<ArrayList<HashMap<?, ?>>> dp_list;
    /**
     * Page views rebuilt by RefreshView; each MyPagerAdapter keeps a reference to one of these
     * lists, so clearing a list changes what that adapter reports.
     */
    private List<View> listViews1, listViews2;
    private MyPagerAdapter adapter1, adapter2;
    private ViewPager viewPager1, viewPager2;
    private CirclePageIndicator indicator1, indicator2;
    private BuilderAdapter mBuilderAdapter;
    /**
     * Rows of the option dialog; bt_down refills this list and mBuilderAdapter, built on the same
     * list object, shows it.
     */
    private ArrayList<String> list_string;
    /**
     * The one request slot: every *Command method starts a task only while this is null, and
     * onPostExecute clears it, so a request made while another runs is dropped, not queued.
     */
    private HttpCommandTask mHttpCommandTask;
    /**
     * Settings of the door phone being renamed; SetCamCommand resends every field from here except
     * the name.
     */
    private HashMap<?, ?> cam_map;
    private HashMap<?, ?> alarm_map;
    private Handler handler = new Handler();
    /**
     * True from the start of a scan until either the Scan_Done receiver or ScanTimeout handles it;
     * whichever sees it first clears it, so a scan is processed once.
     */
    private boolean scanflag = false;
    /**
     * scanonly asks the receiver to show the scanned info and scanforrecord to open the recorder;
     * scanend marks a finished scan.
     */
    private boolean scanend = false;
    private boolean scanonly = false;
    private boolean scanforrecord = false;
    /**
     * Pager tag of the last tapped door phone, -1 until a tap; ProcessScan decodes it the same way
     * layout_down does.
     */
    private Integer selFlag;
    private String s;
    private String sdps;
    private String IP;
    /**
     * Scanned door phones copied from ScanServer.dps by the receiver; showinfo and findIp read
     * their MAC, IP and model keys.
     */
    ArrayList<HashMap<String, String>> dps;
    /**
     * Entry of the door phone whose option menu was opened last; showinfo and findIp look for its
     * cameraMac in the scan.
     */
    private HashMap<?, ?> info_map;
    private String notifrom;
    private String Mac;
    private String cam_name;
    /**
     * False until the first RefreshView; until then checkCall leaves a pending push or IM call
     * alone and RefreshView routes it once the list is known.
     */
    private boolean homeDone = false;
    private OrientationEventListener mOrientationHelper;
    /**
     * Starts at -1 so the first orientation reading always differs and is passed to the core.
     */
    private int mAlwaysChangingPhoneAngle = -1;

    /**
     * Spinner shown while LinphoneServiceStarter waits for the service.
     */
    private ProgressDialog waitPop;

    /**
     * Runs once the Linphone service is ready: re-registers this activity with the manager,
     * reopens the screen that matches the call flags (InCalling before Ring before push or IM),
     * then shows any pending error and otherwise reloads the door phone list.
     */
    private void checkCall() {
        // Resets the detection counter that noti shows.
        count = 0;

        LinphoneManager.removeListener(this);
        LinphoneManager.addListener(this);

        if (InCalling) {
            startVideoActivity(null);
            Log.v(TAG, "\ufffd\u04b0\u02ae\u0261A\ufffdw\ufffdO\ufffd\ufffd\u0165\ufffd\ufffd\ufffdA,\ufffdi\ufffdJ");
        } else if (Ring) {
            // The target class is taken from the live IncomingCallActivity; cam_name carries the
            // caller name last set by ProcessScan or RefreshView.
            Intent i = new Intent(this, IncomingCallActivity.instance().getClass());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("name", cam_name);
            i.putExtras(bundle);
            startActivity(i);
            Log.v(TAG, "\ufffd\u04b0\u02ae\u0261A\ufffdw\ufffdO\ufffdT\ufffda\ufffd\ufffd\ufffdA,\ufffdi\ufffdJ");
        } else {
            // Only after the first RefreshView; before it the list is empty and RefreshView routes
            // the call itself.
            if (homeDone) {
                if (PushCall) {
                    // A push opens the incoming screen only when no IM or outgoing call is active;
                    // otherwise the push is dropped by clearing PushCall.
                    if (!ImCall && !OutCall) {
                        ImCall = false;
                        OutCall = false;
                        PushCall = true;
                        cp.setMac(Push_MAC);
                        InComingView();
                    } else {
                        PushCall = false;
                    }
                    Log.v(TAG, "\ufffd\ufffd\ufffd\ufffdPush");
                } else if (ImCall) {
                    // Maps the caller's SIP id in CallNumber to a door phone MAC, skipping
                    // placeholder entries whose MAC is title or empty; when several match, the
                    // last one wins.
                    if (dp_list.size() > 0) {
                        for (ArrayList<HashMap<?, ?>> ary : dp_list) {
                            if (ary.size() > 0) {
                                for (HashMap<?, ?> map : ary) {
                                    if (map.get("cameraMac").toString().toLowerCase().equals("title") || map.get("cameraMac").toString().toLowerCase().equals("")) {
                                        //pass
                                    } else {
                                        if (map.get("sipId").toString().equals(CallNumber)) {
                                            cp.setMac(map.get("cameraMac").toString());
                                            Mac = map.get("cameraMac").toString();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An IM call yields to a push or outgoing call already under way; else the
                    // flags become IM-only and the incoming screen opens.
                    if (PushCall || OutCall) {
                        ImCall = false;
                    } else {
                        ImCall = true;
                        OutCall = false;
                        PushCall = false;
                        InComingView();
                    }
                    Log.v(TAG, "\ufffd\ufffd\ufffd\ufffdIm");
                }
            }
        }
        // Shown once and cleared, so the alert does not return on the next resume.
        if (callhasbeenanswer) {
            Log.v(TAG, "Show has been");
            ShowAlert(getString(R.string.con_error), getString(R.string.call_has_answer), 0);
            callhasbeenanswer = false;
        }
        // An error call skips the list reload for this pass; the flag is cleared, so the next
        // checkCall fetches the list again.
        if (ErrorCall) {
            ShowAlert(getString(R.string.error_title), getString(R.string.dp_n_con), 0);
            ErrorCall = false;
        } else {
            // Dropped if login or another request still holds the slot.
            GetListCommand();
        }
        Log.v(TAG, "AppDelegate.PushCall=" + PushCall);
    }

    /**
     * Either way checkCall runs once the core is usable: directly here, or from
     * LinphoneServiceStarter.onPostExecute after the service starts.
     */
    private void checkLinphoneService() {
        if (!isServiceReady()) {
            new LinphoneServiceStarter().execute();
        } else {
            checkCall();
        }
    }

    /**
     * True only when the service reports ready and LinphoneManager.getInstance() returns without
     * throwing; any exception counts as not ready.
     */
    private boolean isServiceReady() {
        boolean isReady = false;
        try {
            if (LinphoneService.isReady()) {
                LinphoneManager.getInstance();
                isReady = true;
            }
        } catch (Exception e) {
            //
        }
        return isReady;
    }

    public static final boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Returns the running screen; throws RuntimeException while none exists.
     */
    public static final HomeList instance() {
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("LinphoneActivity not instantiated yet");
    }

    /**
     * Sets up state, the two pagers and the scan receiver, shows the help screen on first launch
     * and starts the login request, which on success chains the list request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fixed to portrait; rotation during calls is tracked separately by
        // LocalOrientationEventListener.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.doorguard_homelist);
        instance = this;

        selFlag = -1;
        cp = new CusPreference(this);

        mDialog_SPINNER = new ProgressDialog(this);
        mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        dp_list = new ArrayList<ArrayList<HashMap<?, ?>>>();
        list_string = new ArrayList<String>();
        // The resource id 0 is never used for rows, because getView is overridden and inflates its
        // own layout.
        mBuilderAdapter = new BuilderAdapter(this, 0, list_string);


        listViews1 = new ArrayList<>();
        listViews2 = new ArrayList<>();

        adapter1 = new MyPagerAdapter(listViews1);
        adapter2 = new MyPagerAdapter(listViews2);

        // Scan_Done is the broadcast that ends a ScanServer scan; the receiver is unregistered in
        // onDestroy.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("Scan_Done");
        registerReceiver(mBroadcastReceiver, mFilter);


        CrashHandler.getInstance().init(this);

        FindView();
        SetListener();
        // The preference is set before the help screen starts, so help is shown only on the first
        // launch.
        if (!cp.getHelp()) {
            cp.setHelp(true);
            Intent i = new Intent(this, helpView.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        Log.v("LIFE CYCLE", "On Create");
        // If login still holds the slot when checkCall calls GetListCommand, that call is dropped
        // and the list comes from the login handler instead.
        LoginCommand();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Without a SIP account the user is sent to DoorGuardRLView and this activity finishes;
        // finish() does not return early, so the service check below still runs.
        if (!cp.getSipAccHave()) {
            cp.setLoginFlag(false);
            Intent i = new Intent(this, DoorGuardRLView.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            HomeList.this.finish();
        }

        checkLinphoneService();
        Log.v("LIFE CYCLE", "On Resume");
    }

    public void sendemail(String filename) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "VBell");
        i.putExtra(Intent.EXTRA_TEXT, "crash log");
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run after setContentView; SetListener uses every view found here.
     */
    @SuppressLint("InflateParams")
    private void FindView() {
        bt_qr_code = (ImageView) findViewById(R.id.qr_code);
        bt_adddp = (ImageView) findViewById(R.id.add_dp);
        bt_setting = (ImageView) findViewById(R.id.bt_setting);

        viewPager1 = (ViewPager) findViewById(R.id.ViewPager1);
        viewPager2 = (ViewPager) findViewById(R.id.ViewPager2);

        indicator1 = (CirclePageIndicator) findViewById(R.id.indicator1);
        indicator2 = (CirclePageIndicator) findViewById(R.id.indicator2);

    }

    /**
     * Attaches the initially empty adapters and binds each indicator to its pager; RefreshView
     * repeats the binding with new adapters.
     */
    private void SetListener() {
        bt_qr_code.setOnClickListener(this);
        bt_adddp.setOnClickListener(this);
        bt_setting.setOnClickListener(this);

        viewPager1.setAdapter(adapter1);
        viewPager2.setAdapter(adapter2);

        viewPager1.setCurrentItem(0);
        viewPager2.setCurrentItem(0);

        indicator1.setViewPager(viewPager1);
        indicator2.setViewPager(viewPager2);
    }


    /**
     * Rebuilds both pagers from dp_list: own door phones, a placeholder page when there are none,
     * then shared ones; on the first call it also routes any pending push or IM call. Both entries
     * of dp_list must exist.
     */
    private void RefreshView() {
        Log.v(TAG, "refresh");

        // Old pages are removed and the lists cleared before new views are made; the old adapters
        // still reference these same lists.
        viewPager1.removeAllViews();
        viewPager2.removeAllViews();

        listViews1.clear();
        listViews2.clear();

        // own door phones
        for (int i = 0 ; i < dp_list.get(0).size() ; i++){
            // Own entries use index i, matching their position in dp_list.get(0), and get both the
            // options button handler and the tap handler.
            ContentView view = new ContentView(this, i);

            ArrayList<HashMap<?, ?>> own_ary = dp_list.get(0);
            HashMap<?, ?> map = own_ary.get(i);

            view.SetName(map.get("cameraName").toString());
            view.SetMac(map.get("cameraMac").toString());

            view.SetButtonDown(bt_down);
            view.SetlayoutDown(layout_down);
            // The model picks the picture; any model other than DP106, DP107 or WP101 falls back
            // to the DP104 image.
            if (map.get("model").toString().equals("DP106"))
                view.SetImage(getResources().getDrawable(R.drawable.dp106));
            else if (map.get("model").toString().equals("DP107"))
                view.SetImage(getResources().getDrawable(R.drawable.dp107));
            else if (map.get("model").toString().equals("WP101"))
                view.SetImage(getResources().getDrawable(R.drawable.wp101));
            else {
                view.SetImage(getResources().getDrawable(R.drawable.dp104));
            }
            listViews1.add(view.getView());
        }
        // An empty own list still gets one page, so the first pager is never empty; the page has
        // no MAC and a hidden button. The shared pager gets no such page.
        if (dp_list.get(0).size() == 0){
            ContentView view = new ContentView(this, 0);

            view.SetNoView();
            view.SetName(getString(R.string.no_dp_add_dp));
            view.SetMac("");
            view.SetButtonHidden(true);
            listViews1.add(view.getView());
        }
        // shared door phones, tagged from 100 on
        for (int i = 0 ; i < dp_list.get(1).size() ; i++){
            // Shared entries add 100 to their index so layout_down can tell the lists apart; the
            // third shared phone gets 102, which decodes to list 1, entry 2.
            ContentView view = new ContentView(this, i + 100);

            ArrayList<HashMap<?, ?>> own_ary = dp_list.get(1);
            HashMap<?, ?> map = own_ary.get(i);

            view.SetName(map.get("cameraName").toString());
            view.SetMac(map.get("cameraMac").toString());
            // Shared phones hide the options button, so only own phones open the bt_down menu.
            view.SetButtonHidden(true);
            view.SetlayoutDown(layout_down);

            if (map.get("model").toString().equals("DP106"))
                view.SetImage(getResources().getDrawable(R.drawable.dp106));
            else if (map.get("model").toString().equals("DP107"))
                view.SetImage(getResources().getDrawable(R.drawable.dp107));
            else if (map.get("model").toString().equals("WP101"))
                view.SetImage(getResources().getDrawable(R.drawable.wp101));
            else
                view.SetImage(getResources().getDrawable(R.drawable.dp104));

            listViews2.add(view.getView());
        }

        // New adapters over the refilled lists; getItemPosition returns POSITION_NONE, so every
        // page is rebuilt.
        adapter1 = new MyPagerAdapter(listViews1);
        adapter2 = new MyPagerAdapter(listViews2);

        viewPager1.setAdapter(adapter1);
        viewPager2.setAdapter(adapter2);

        // Each refresh returns both pagers to their first page.
        viewPager1.setCurrentItem(0);
        viewPager2.setCurrentItem(0);

        indicator1.setViewPager(viewPager1);
        indicator2.setViewPager(viewPager2);

        adapter1.notifyDataSetChanged();
        adapter2.notifyDataSetChanged();

        Log.v(TAG,"dp_list="+dp_list);

        // Runs once per activity instance: a push or IM call that came in before the list was
        // loaded is routed now, since the SIP id to MAC lookup needs dp_list. Unlike checkCall's
        // lookup, this one also stores cam_name.
        if (!homeDone) {
            if (PushCall) {
                if (!ImCall && !OutCall) {
                    ImCall = false;
                    OutCall = false;
                    PushCall = true;
                    cp.setMac(Push_MAC);
                    InComingView();
                } else {
                    PushCall = false;
                }
                Log.v(TAG, "\ufffd\u04b0\u02ae\ufffd,\ufffd\ufffd\ufffd\ufffdPush");
            } else if (ImCall) {
                if (dp_list.size() > 0) {
                    for (ArrayList<HashMap<?, ?>> ary : dp_list) {
                        if (ary.size() > 0) {
                            for (HashMap<?, ?> map : ary) {
                                if (map.get("cameraMac").toString().toLowerCase().equals("title") || map.get("cameraMac").toString().toLowerCase().equals("")) {
                                    //pass
                                } else {
                                    if (map.get("sipId").toString().equals(CallNumber)) {
                                        cp.setMac(map.get("cameraMac").toString());
                                        Mac = map.get("cameraMac").toString();
                                        cam_name = map.get("cameraName").toString();
                                    }
                                }
                            }
                        }
                    }
                }
                if (PushCall || OutCall) {
                    ImCall = false;
                } else {
                    ImCall = true;
                    OutCall = false;
                    PushCall = false;
                    InComingView();
                }
                Log.v(TAG, "\ufffd\u04b0\u02ae\ufffd,\ufffd\ufffd\ufffd\ufffdIm");
            }
            homeDone = true;
        }
    }

    /**
     * A tap on a door phone page starts an outgoing call: it decodes the tag, sets the static
     * DP107 flag from the model, sets the flags to outgoing only and starts a scan whose end calls
     * ProcessScan to dial.
     */
    private View.OnClickListener layout_down = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.v(TAG, "view tag=" + v.getTag());
            selFlag = (Integer) v.getTag();
            Log.v(TAG, "selFlag=" + selFlag);

            // tag / 100 picks the own or shared list, tag % 100 the entry in it
            HashMap<?, ?> dp_map = dp_list.get(selFlag / 100).get(selFlag % 100);

            if (dp_map.get("model").toString().equals("DP107")) {
                DP107 = true;
            } else {
                DP107 = false;
            }

            // Placeholder entries, whose MAC is title or empty, do nothing.
            if (dp_map.get("cameraMac").toString().equals("title") || dp_map.get("cameraMac").toString().equals("")) {
                //pass
            } else {

                // On Wi-Fi the scanner runs with a 3 s timeout; off Wi-Fi no scan is started and
                // the 500 ms timeout dials through the SIP id.
                if (CheckNetworkState().equals("WiFi")) {  //wifi
                    scanflag = true;
                    handler.postDelayed(ScanTimeout, 3000);
                    Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
                    startService(intent_startService);
                    OutCall = true;
                    ImCall = false;
                    PushCall = false;
                    mDialog_SPINNER.setMessage(getString(R.string.connecting));
                    mDialog_SPINNER.show();
                    mDialog_SPINNER.setCancelable(false);
                } else {
                    scanflag = true;
                    handler.postDelayed(ScanTimeout, 500);
                    OutCall = true;
                    ImCall = false;
                    PushCall = false;
                    mDialog_SPINNER.setMessage(getString(R.string.connecting));
                    mDialog_SPINNER.show();
                    mDialog_SPINNER.setCancelable(false);
                }
            }
        }
    };

    //scan
    private Runnable ScanTimeout = new Runnable() {
        // If no Scan_Done arrived by now, the scanner is stopped and the call is processed as
        // timed out, so no LAN address is used.
        public void run() {
            if (scanflag == true) {
                scanflag = false;
                Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
                stopService(intent_startService);
                ProcessScan(true);
                Log.v(TAG, "Scan timeout");
            }
        }
    };

    /**
     * Finishes a scan for whichever call flag is set, checked in the order outgoing, IM, push. It
     * finds the door phone in dp_list and, unless timeout is true, replaces CallNumber with sip:
     * plus the scanned IP when the scan found the same MAC, setting P2P_Mode to match. Only the
     * outgoing case places the call; the spinner is dismissed in every case.
     */
    private void ProcessScan(boolean timeout) {
        if (OutCall) {
            P2P_Mode = false;
            // Relies on selFlag from the last layout_down tap.
            HashMap<?, ?> dp_map = dp_list.get(selFlag / 100).get(selFlag % 100);
            String incall_mac = dp_map.get("cameraMac").toString().toLowerCase();
            String incall_name = dp_map.get("cameraName").toString();

            CallNumber = dp_map.get("sipId").toString();
            boolean Find = false;
            if (timeout == false) {
                ArrayList<HashMap<String, String>> dps = new ArrayList<HashMap<String, String>>();
                ((ShareClass) getApplication()).getDoorPhones(dps);
                if (dps.size() > 0) {
                    Iterator<HashMap<String, String>> iterator = dps.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String, String> map = iterator.next();
                        // Both sides are compared ignoring case.
                        if (map.get("MAC").toLowerCase().equalsIgnoreCase(incall_mac)) {
                            CallNumber = "sip:" + map.get("IP").toString();
                            Find = true;
                            break;
                        }

                    }
                }
            }
            P2P_Mode = Find;
            cam_name = incall_name;
            LinphoneManager.getInstance().newOutgoingCall(CallNumber, CallNumber);
            Log.v(TAG, "scan-call out call");
        } else if (ImCall) {
            P2P_Mode = false;
            String incall_mac = "";
            String incall_name = "";
            if (dp_list.size() > 0) {
                for (ArrayList<HashMap<?, ?>> ary : dp_list) {
                    if (ary.size() > 0) {
                        for (HashMap<?, ?> map : ary) {
                            if (!map.get("cameraMac").toString().toLowerCase().equals("title") && !map.get("cameraMac").toString().toLowerCase().equals("")) {


                                if (map.get("sipId").toString().equals(CallNumber)) {
                                    incall_mac = map.get("cameraMac").toString();
                                    incall_name = map.get("cameraName").toString();
                                    cp.setMac(map.get("cameraMac").toString());
                                    Mac = map.get("cameraMac").toString();
                                }
                            }
                        }
                    }
                }
            }
            // A caller not found in the list stays on the server route and gets an empty name.
            if (incall_mac.equals("")) {
                P2P_Mode = false;
                IncomingCallActivity.instance().setName(incall_name);
            } else {
                boolean Find = false;
                if (timeout == false) {
                    ArrayList<HashMap<String, String>> dps = new ArrayList<HashMap<String, String>>();
                    ((ShareClass) getApplication()).getDoorPhones(dps);
                    Iterator<HashMap<String, String>> iterator = dps.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String, String> map = iterator.next();
                        if (map.get("MAC").toString().toLowerCase().equalsIgnoreCase(incall_mac)) {
                            CallNumber = "sip:" + map.get("IP").toString();
                            Log.v("DDTAG", "CallNumber=" + CallNumber);
                            Find = true;
                            break;
                        }

                    }
                }
                Log.v("DDTAG", "CallNumber=" + CallNumber);
                Log.v("DDTAG", "Find=" + Find);
                P2P_Mode = Find;
                Log.v("DDTAG", "InCallname=" + incall_name);
                IncomingCallActivity.instance().setName(incall_name);
            }
            cam_name = incall_name;
            Log.v("DDTAG", "InCallname=" + incall_name);
            Log.v(TAG, "scan-im call");
        } else if (PushCall) {
            String incall_mac = Push_MAC;
            String incall_name = "";
            boolean Find = false;
            Log.v("DDTAG", "p2p CallNumber=" + CallNumber);
            Log.v("DDTAG", "p2p push mac=" + Push_MAC);
            if (timeout == false) {
                ArrayList<HashMap<String, String>> dps = new ArrayList<HashMap<String, String>>();
                ((ShareClass) getApplication()).getDoorPhones(dps);
                Iterator<HashMap<String, String>> iterator = dps.iterator();
                while (iterator.hasNext()) {
                    HashMap<String, String> map = iterator.next();
                    if (map.get("MAC").toString().toLowerCase().equalsIgnoreCase(incall_mac)) {
                        CallNumber = "sip:" + map.get("IP").toString();
                        Log.v("DDTAG", "p2p find CallNumber=" + CallNumber);
                        Find = true;
                        break;
                    }

                }
            }
            if (dp_list.size() > 0) {
                for (ArrayList<HashMap<?, ?>> ary : dp_list) {
                    if (ary.size() > 0) {
                        for (HashMap<?, ?> map : ary) {
                            Log.v("DDTAG", "incall_mac : cameraMac=" + incall_mac + " : " + map.get("cameraMac").toString());
                            // break leaves only the inner loop, so a match in the own list can be
                            // replaced by a later match in the shared list.
                            if (map.get("cameraMac").toString().toLowerCase().equalsIgnoreCase(incall_mac)) {
                                incall_name = map.get("cameraName").toString();
                                Log.v("DDTAG", "name done=" + incall_name);
                                break;
                            }
                        }
                    }
                }
            }

            P2P_Mode = Find;
            IncomingCallActivity.instance().setName(incall_name);

            cam_name = incall_name;
            Log.v(TAG, "scan-push call");

        }
        mDialog_SPINNER.dismiss();
    }

    /**
     * On Wi-Fi, walks the scanned list for the MAC of info_map, stores that entry's IP and model
     * in preferences, opens Record and stops the scanner. Reading past the end of dps throws, and
     * the catch turns that into the cannot-get-info alert, so a door phone missing from the scan
     * ends there. At most 100 entries are checked.
     */
    protected void findIp() {
        String info = "";
        if (CheckNetworkState().equals("WiFi")) {
            int index = 0;
            while (index < 100) {

                try {
                    // Scanned MACs are compared exactly with the lowercased cameraMac.
                    if (dps.get(index).get("MAC").equals(info_map.get("cameraMac").toString().toLowerCase())) {
                        Log.v(TAG, info);
                        info = dps.get(index).toString();
                        mDialog_SPINNER.dismiss();
                        Log.v(TAG + "IP= ", dps.get(index).get("IP").toString());
                        Log.v(TAG + "model= ", dps.get(index).get("model").toString());
                        cp.setIp(dps.get(index).get("IP"));
                        cp.setmodel(dps.get(index).get("model"));
                        Intent i = new Intent();
                        i.setClass(HomeList.this,
                                Record.class);
                        startActivity(i);

                        Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
                        stopService(intent_startService);
                        scanforrecord = false;
                        break;

                    } else {
                        index++;
                    }
                } catch (Exception e) {
                    mDialog_SPINNER.dismiss();
                    ShowAlert(getString(R.string.INFO), getString(R.string.cannotgetinfo), 0);
                    Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
                    stopService(intent_startService);
                    scanforrecord = false;

                    break;

                }
            }
        }

        mDialog_SPINNER.dismiss();

    }


    /**
     * Returns WiFi when Wi-Fi is connected or connecting, 234G for the same states of mobile data,
     * and unknow otherwise; callers only test for WiFi.
     */
    public String CheckNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        String s;
        if (wifi == android.net.NetworkInfo.State.CONNECTED || wifi == android.net.NetworkInfo.State.CONNECTING) {
            Log.v("NEET","WiFi");
            s = "WiFi";
        } else {
            android.net.NetworkInfo i = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (i != null) {
                android.net.NetworkInfo.State mobile = i.getState();
                if (mobile == android.net.NetworkInfo.State.CONNECTED || mobile == android.net.NetworkInfo.State.CONNECTING) {
                    Log.v("NEET","2G 3G 4G");
                    s = "234G";
                } else {
                    s = "unknow";
                }
            } else
                s = "unknow";
        }
        return s;
    }

    /**
     * Back goes to the home screen without finishing, so this activity and its static instance
     * stay alive.
     */
    @Override
    public void onBackPressed() {
        Intent intentHome = new Intent(Intent.ACTION_MAIN);
        intentHome.addCategory(Intent.CATEGORY_HOME);
        intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentHome);
    }

    /**
     * Undoes what onCreate and call setup registered: the core listener, the orientation sensor,
     * the scan receiver and the static instance.
     */
    @Override
    protected void onDestroy() {

        LinphoneManager.removeListener(this);
        if (mOrientationHelper != null) {
            mOrientationHelper.disable();
            mOrientationHelper = null;
        }

        unregisterReceiver(mBroadcastReceiver);
        Log.v("LIFE CYCLE", "on Destroy");
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.v("LIFE CYCLE", "on Pause");
        super.onPause();
    }


    // params[0] is the API address, the rest are key/value pairs
    private class HttpCommandTask extends AsyncTask<String, Void, Boolean> {
        /**
         * API address of the request; onPostExecute picks its handler by this value.
         */
        String fun = "";
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Pairs params from index 1: each pass reads i-1 and i, then moves on by two. For example,
         * (api, userId, 7, userPwd, x) gives {userId=7, userPwd=x}; a trailing unpaired key is
         * ignored.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success = false;
            Map<String, String> map = new HashMap<String, String>();

            fun = params[0];

            for (int i = 2; i < params.length; i++) {
                map.put(params[i - 1], params[i]);
                i++;
            }

            try {
                result = SendHttpCommand.DG_Http(fun, map);
            } catch (Exception e) {
                Log.v(TAG, "Catch");
            }

            // A thrown exception leaves result null, so success only means that some response text
            // came back.
            if (result != null) {
                success = true;
                Log.v(TAG, "");
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The slot is freed first so the handlers below can start the next request, such as
            // the list after login.
            mHttpCommandTask = null;
            Log.v(TAG, "success=" + success);
            // Any code other than C_ERx0000 shows the server's own title and detail.
            if (success) {
                JSONParser parser = new JSONParser();

                try {
                    Map<?, ?> data = (Map<?, ?>) parser.parse(result);
                    HashMap<?, ?> result_map = (HashMap<?, ?>) data.get("result");

                    if (fun.equalsIgnoreCase(AppDelegate.GetLoginApi())) {
                        Log.v(TAG, "result_map=" + result_map);

                        if (result_map.get("code").toString().equals("C_ERx0000")) {

                            // Stores the account and SIP credentials, then loads the list.
                            HashMap<?, ?> object_map = (HashMap<?, ?>) data.get("object");
                            cp.setId(object_map.get("userId").toString());
                            cp.setSipId(object_map.get("sipId").toString());
                            cp.setSipPwd(object_map.get("sipPwd").toString());
                            cp.setSipAddr(object_map.get("sipServer").toString());

                            GetListCommand();
                            Log.d("alarmdata", cp.getId());
                            Log.v(TAG, "Login success");
                        } else {
                            ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
                        }
                    } else if (fun.equalsIgnoreCase(AppDelegate.GetListApi())) {
                        if (result_map.get("code").toString().equals("C_ERx0000")) {

                            HashMap<?, ?> object_map = (HashMap<?, ?>) data.get("object");
                            ArrayList<HashMap<?, ?>> own_array = (ArrayList<HashMap<?, ?>>) object_map.get("own");
                            ArrayList<HashMap<?, ?>> view_array = (ArrayList<HashMap<?, ?>>) object_map.get("view");

                            dp_list.clear();

                            // One fixed MAC is removed from the shared list before display; if it
                            // appears more than once, only the last occurrence is removed.
                            int delete_count = -1;
                            for (int i = 0 ; i < view_array.size() ; i++){
                                HashMap<?, ?> temp_view = view_array.get(i);
                                if (temp_view.get("cameraMac").toString().equals("001A97018B87")){
                                    delete_count = i;
                                }
                            }
                            if (delete_count >= 0){
                                view_array.remove(delete_count);
                            }

                            // Index 0 must be the own list and index 1 the shared one, as
                            // RefreshView and the tag decoding expect.
                            dp_list.add(own_array);
                            dp_list.add(view_array);
                            // After a door phone was added, every own phone is sent a reload
                            // message over SIP, once per add.
                            if (AddFlag) {
                                AddFlag = false;

                                for (HashMap<?, ?> map : own_array) {
                                    SendSIPIM(map.get("sipId").toString(), "reload");
                                }
                            }
                            RefreshView();
                        } else {
                            ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
                        }
                    } else if (fun.equalsIgnoreCase(AppDelegate.SetOwnedCamApi())) {
                        if (result_map.get("code").toString().equals("C_ERx0000")) {

                            // Reloads the list after a delete; the notify calls below still see
                            // the old data until the list response arrives.
                            GetListCommand();
                            adapter1.notifyDataSetChanged();
                            adapter2.notifyDataSetChanged();

                            indicator1.notifyDataSetChanged();
                            indicator2.notifyDataSetChanged();
                        } else {
                            ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
                        }
                    } else if (fun.equalsIgnoreCase(AppDelegate.SetCamSettingApi())) {
                        if (result_map.get("code").toString().equals("C_ERx0000")) {
                            ShowAlert(getString(R.string.success), getString(R.string.c_dp_name), 0);
                            GetListCommand();
                        } else {
                            ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
                        }
                    } else if (fun.equalsIgnoreCase(AppDelegate.ServerAddress + "GetAlarmList")) {
                        if (result_map.get("code").toString().equals("C_ERx0000")) {
                            // Only the first alarm is used; its id and MAC go to preferences.
                            ArrayList<HashMap<?, ?>> object_data = (ArrayList<HashMap<?, ?>>) data.get("object");
                            HashMap<?, ?> objectdata0 = object_data.get(0);
                            cp.setalarmId(objectdata0.get("alarmId").toString());
                            cp.setMac(objectdata0.get("cameraMac").toString());
                            Mac = objectdata0.get("cameraMac").toString();

                            Log.d("alarmId", objectdata0.get("alarmId").toString());
                        } else {
                            ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
                        }
                    } else if (fun.equalsIgnoreCase(AppDelegate.GetCamSettingApi())) {
                        if (result_map.get("code").toString().equals("C_ERx0000")) {

                            HashMap<?, ?> object_map = (HashMap<?, ?>) data.get("object");

                            // Kept for SetCamCommand, which sends these settings back with the new
                            // name.
                            cam_map = new HashMap<>(object_map);


                            View view = View.inflate(HomeList.this, R.layout.dialogdiew, null);
                            final EditText uname_edit = (EditText) view.findViewById(R.id.dialog_set_auth_uname_txt);
                            final EditText upwd_edit = (EditText) view.findViewById(R.id.dialog_set_auth_upwd_txt);
                            // Reuses a two-field dialog layout; only the name field is shown,
                            // prefilled with the current name.
                            upwd_edit.setVisibility(View.GONE);
                            uname_edit.setText(cam_map.get("cameraName").toString());
                            uname_edit.setSingleLine();

                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeList.this);
                            builder.setTitle(getString(R.string.input_new_name));
                            builder.setView(view);
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // An empty name shows an error and sends nothing.
                                    if (uname_edit.getText().length() > 0) {
                                        SetCamCommand(uname_edit.getText().toString());
                                    } else {
                                        ShowAlert(getString(R.string.error_title), getString(R.string.nameempty), 0);
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), null);
                            Dialog d = builder.create();
                            d.show();
                        }
                    }
                } catch (ParseException e) {
                    // Only JSON parse errors are caught here; they show the connection error.
                    e.printStackTrace();
                    ShowAlert(getString(R.string.con_error), getString(R.string.con_try), 0);
                }
            } else {
                // A failed list request offers a retry: tag 1 makes the OK button call
                // GetListCommand.
                if (fun.equalsIgnoreCase(AppDelegate.GetListApi())) {
                    ShowAlert(getString(R.string.con_error), getString(R.string.con_try), 1);
                } else {
                    ShowAlert(getString(R.string.con_error), getString(R.string.con_try), 0);
                }
            }
            // a login keeps the spinner only while the list it started is fetched
            if (!fun.equalsIgnoreCase(AppDelegate.GetLoginApi()) || mHttpCommandTask == null) {
                mDialog_SPINNER.dismiss();
            }
        }
    }

    /**
     * Posts a detection notification for a door phone MAC: finds model and name in both lists (the
     * last match wins, shared after own), counts events since the last checkCall and shows the
     * count. Tapping reopens this activity. Notification id 1 is reused, so each one replaces the
     * previous.
     */
    @SuppressLint("NewApi")
    public void noti(String mac){
        count++;
        String model = "";
        String cameraName = "";
        for (int i = 0 ; i < dp_list.get(0).size(); i++){
            // String.equals gives false for a map value that is not a String.
            if (mac.equals(dp_list.get(0).get(i).get("cameraMac"))){
                model = (String) dp_list.get(0).get(i).get("model");
                cameraName = (String) dp_list.get(0).get(i).get("cameraName");
            }
        }
        for (int i = 0 ; i < dp_list.get(1).size(); i++){
            if (mac.equals(dp_list.get(1).get(i).get("cameraMac"))){
                model = (String) dp_list.get(1).get(i).get("model");
                cameraName = (String) dp_list.get(1).get(i).get("cameraName");
            }
        }
        Log.v(TAG,"model "+model);
        Log.v(TAG,"cameraName "+cameraName);

        Intent intent = new Intent(getApplicationContext(), HomeList.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(HomeList.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent = PendingIntent.getActivity(HomeList.this.instance, 0,
                intent, 0);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // DP107 gets its own title and a timestamp; every other model, including an unknown MAC,
        // uses the second title.
        if (model.equals("DP107")) {
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.logo_linphone_57x57)
                    .setContentTitle(getString(R.string.detectnotify))
                    .setContentText("from " + cameraName)
                    .setContentIntent(pendingIntent)
                    .setContentInfo(String.valueOf(count))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSound(soundUri).build();
            notificationManager.notify(1, notification);
        }else{
            Notification notification  = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.logo_linphone_57x57)
                    .setContentTitle(getString(R.string.detectnotify104))
                    .setContentText("from " + cameraName)
                    .setContentIntent(pendingIntent)
                    .setContentInfo(String.valueOf(count))
                    .setAutoCancel(true)
                    .setSound(soundUri).build();
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Detection count shown by noti; reset in checkCall.
     */
    int count;
    // option menu of an own door phone
    private View.OnClickListener bt_down = new View.OnClickListener() {

        // Options menu of an own door phone; the tag indexes dp_list.get(0) directly, as only own
        // pages carry this button. For DP104W, DP105, DP106 and DP107 the rows are rename, share,
        // delete, scan info, Wi-Fi setting, plus recording for DP107; other models get the first
        // four.
        @Override
        public void onClick(View v) {
            final Integer tag = (Integer) v.getTag();
            final HashMap<?, ?> dp_map = dp_list.get(0).get(tag);
            info_map = dp_map;
            // Refilled on each tap, so which indexes the rows in the order added below.
            list_string.clear();


            if (dp_map.get("model").toString().equalsIgnoreCase("DP104W") ||
                    dp_map.get("model").toString().equalsIgnoreCase("DP105") ||
                    dp_map.get("model").toString().equalsIgnoreCase("DP106") ||
                    dp_map.get("model").toString().equalsIgnoreCase("DP107")) {
                list_string.add(getString(R.string.re_dp_name));
                list_string.add(getString(R.string.share_set));
                list_string.add(getString(R.string.del_dp));
                list_string.add(getString(R.string.Scan_Ip));
                list_string.add("WiFi Setting");
                if (dp_map.get("model").toString().equalsIgnoreCase("DP107")) {
                    list_string.add(getString(R.string.record));
                }
            } else {
                list_string.add(getString(R.string.re_dp_name));
                list_string.add(getString(R.string.share_set));
                list_string.add(getString(R.string.del_dp));
                list_string.add(getString(R.string.Scan_Ip));

            }
            mBuilderAdapter.notifyDataSetChanged();

            AlertDialog.Builder builder = new AlertDialog.Builder(HomeList.this);
            builder.setAdapter(mBuilderAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.v(TAG, "position=" + tag + " , which=" + which);

                    // Rename first loads the settings; the name dialog opens from that response.
                    if (which == 0) {
                        GetCamCommand(dp_map.get("cameraMac").toString());
                    } else if (which == 1) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("mac", dp_map.get("cameraMac").toString());
                        bundle.putString("sip", dp_map.get("sipId").toString());
                        intent.putExtras(bundle);
                        intent.setClass(HomeList.this, ViewList.class);
                        startActivity(intent);
                    } else if (which == 2) {
                        new AlertDialog.Builder(HomeList.this)
                                .setTitle(getString(R.string.delete) + "Smart Cam")
                                .setMessage(getString(R.string.sdel_dp))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DelCamCommand(dp_map.get("cameraMac").toString());
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                    } else if (which == 3) {
                        // scanonly makes the Scan_Done receiver call showinfo.
                        scanonly = true;
                        Scanforip();
                    } else if (which == 4) {
                        if (dp_map.get("model").toString().equalsIgnoreCase("DP104W") ||
                                dp_map.get("model").toString().equalsIgnoreCase("DP105") ||
                                dp_map.get("model").toString().equalsIgnoreCase("DP106") ||
                                dp_map.get("model").toString().equalsIgnoreCase("DP107")) {
                            // Tries to turn Wi-Fi on at most three times, waiting 1.5 s after each
                            // try, then opens WifiSetting whether or not it came on.
                            WifiManager mainWifiObj = (WifiManager) getSystemService(WIFI_SERVICE);
                            int tries = 0;
                            while (!mainWifiObj.isWifiEnabled() && tries++ < 3) {
                                mainWifiObj.setWifiEnabled(true);
                                Toast.makeText(HomeList.this,"Wi-Fi\ufffd}\ufffd\u04a4\ufffd",Toast.LENGTH_SHORT).show();
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            Intent i = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("mac", dp_map.get("cameraMac").toString());
                            bundle.putString("model", dp_map.get("model").toString());
                            i.putExtras(bundle);
                            i.setClass(HomeList.this, WifiSetting.class);
                            startActivity(i);

                        } else {
                            Scanforrecord();
                        }
                    } else if (which == 5) {
                        if (dp_map.get("model").toString().equalsIgnoreCase("DP107")) {
                            Scanforrecord();
                        }
                    }
                }
            });

            builder.create();
            builder.show();
        }
    };

    /**
     * Shows no spinner of its own, so a spinner already showing stays until this response arrives.
     */
    private void GetListCommand() {
        if (mHttpCommandTask == null) {
            mHttpCommandTask = new HttpCommandTask();
            mHttpCommandTask.execute(
                    AppDelegate.GetListApi(),
                    "userId", cp.getId(),
                    "userPwd", cp.getPwd(),
                    "lang", getString(R.string.language)
            );
            Log.v(TAG, "Run GetList");
        }
    }

    /**
     * Sends the credentials with the GCM registration id, device, OS and app version; verName
     * stays empty if the package info can't be read.
     */
    private void LoginCommand() {
        if (mHttpCommandTask == null) {
            String verName = "";
            try {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
                        HomeList.this.getPackageName(), 0);
                verName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            mDialog_SPINNER.setMessage(getString(R.string.loggin));
            mDialog_SPINNER.show();

            mHttpCommandTask = new HttpCommandTask();
            mHttpCommandTask.execute(
                    AppDelegate.GetLoginApi(),
                    "userAcc", cp.getAcc(),
                    "userPwd", cp.getPwd(),
                    "pid", GCMessaging.getRegistrationId(this),
                    "device", Build.MANUFACTURER + " " + Build.MODEL,
                    "os", "Android " + Build.VERSION.RELEASE,
                    "app", verName,
                    "lang", getString(R.string.language)
            );
            Log.v(TAG, "Run Login");
        }
    }

    /**
     * Removes the door phone from the account with act subtract; success reloads the list.
     */
    private void DelCamCommand(String mac) {
        if (mHttpCommandTask == null) {
            mDialog_SPINNER.setMessage(getString(R.string.deleteing));
            mDialog_SPINNER.show();
            mHttpCommandTask = new HttpCommandTask();
            mHttpCommandTask.execute(
                    AppDelegate.SetOwnedCamApi(),
                    "userId", cp.getId(),
                    "userPwd", cp.getPwd(),
                    "camData", mac,
                    "act", "subtract",
                    "lang", getString(R.string.language)
            );
            Log.v(TAG, "Run DelCam");
        }
    }

    /**
     * Reads one door phone's settings; the response opens the rename dialog.
     */
    private void GetCamCommand(String mac) {
        if (mHttpCommandTask == null) {
            mDialog_SPINNER.setMessage(getString(R.string.loading));
            mDialog_SPINNER.show();
            mHttpCommandTask = new HttpCommandTask();
            mHttpCommandTask.execute(
                    AppDelegate.GetCamSettingApi(),
                    "userId", cp.getId(),
                    "userPwd", cp.getPwd(),
                    "mac", mac,
                    "lang", getString(R.string.language)
            );
            Log.v(TAG, "Run GetCam Cmd");
        }
    }

    /**
     * Needs cam_name's map, cam_map, from a prior GetCamCommand; a key missing there throws here.
     */
    private void SetCamCommand(String name) {
        if (mHttpCommandTask == null) {
            mDialog_SPINNER.setMessage(getString(R.string.saving));
            mDialog_SPINNER.show();
            mHttpCommandTask = new HttpCommandTask();
            mHttpCommandTask.execute(
                    AppDelegate.SetCamSettingApi(),
                    "userId", cp.getId(),
                    "userPwd", cp.getPwd(),
                    "mac", cam_map.get("mac").toString(),
                    "cameraName", name,
                    "enableAlarm", cam_map.get("enableAlarm").toString(),
                    "enableCameraMic", cam_map.get("enableCameraMic").toString(),
                    "enableCameraSpeaker", cam_map.get("enableCameraSpeaker").toString(),
                    "nvrManualStart", cam_map.get("nvrManualStart").toString(),
                    "nvrMode", cam_map.get("nvrMode").toString(),
                    "nvrSchedule", cam_map.get("nvrSchedule").toString(),
                    "lang", getString(R.string.language)
            );
            Log.v(TAG, "Run SetCam Cmd");
        }
    }

    /**
     * Requests alarms from offset 0; the handler keeps only the first.
     */
    private void GetalarmData() {
        if (mHttpCommandTask == null) {
            mDialog_SPINNER.setMessage(getString(R.string.saving));
            mDialog_SPINNER.show();
            mHttpCommandTask = new HttpCommandTask();
            mHttpCommandTask.execute(
                    AppDelegate.ServerAddress + "GetAlarmList",
                    "userId", cp.getId(),
                    "userPwd", cp.getPwd(),
                    "offset", "0",
                    "lang", getString(R.string.language)
            );
            Log.v(TAG, "Run GetAlarmList CAid");
        }
    }


    /**
     * Pager adapter whose pages are the views of the given list, so isViewFromObject is an
     * identity check.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private List<View> mListView;

        private MyPagerAdapter(List<View> listView) {
            this.mListView = listView;
            Log.v(TAG, "notify change");
        }

        /**
         * Views are added at child index 0; the pager places them by position.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewGroup) container).addView(mListView.get(position), 0);
            return mListView.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // RefreshView may clear the list before the pager destroys an old page, so an
            // out-of-range position is logged and skipped.
            try {
                ((ViewGroup) container).removeView(mListView.get(position));
            } catch (IndexOutOfBoundsException e) {
                Log.v(TAG, e.toString());
            }
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged drop and recreate every page.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * One empty title for every index, since indexid % 1 is 0.
         */
        public CharSequence getPageTitle(int indexid) {
            String[] pageStr = {""};
            return pageStr[indexid % pageStr.length];
        }

        @Override
        public int getCount() {
            return mListView.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        /**
         * No paging state is kept: restoreState ignores its input and saveState returns null.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }


    }

    /**
     * Same walk as findIp, but shows the matching scanned entry as text and resets scanend and
     * scanonly in place of opening Record.
     */
    private void showinfo() {
        String info = "";
        if (CheckNetworkState().equals("WiFi")) {
            int index = 0;
            while (index < 100) {

                try {

                    if (dps.get(index).get("MAC").equals(info_map.get("cameraMac").toString().toLowerCase())) {
                        Log.v(TAG, info);
                        info = dps.get(index).toString();
                        mDialog_SPINNER.dismiss();
                        ShowAlert(getString(R.string.INFO), info, 0);

                        Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
                        stopService(intent_startService);
                        scanend = false;
                        scanonly = false;
                        break;
                    } else {
                        index++;
                    }
                } catch (Exception e) {
                    mDialog_SPINNER.dismiss();
                    ShowAlert(getString(R.string.INFO), getString(R.string.cannotgetinfo), 0);
                    Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
                    stopService(intent_startService);
                    scanend = false;
                    scanonly = false;
                    break;

                }
            }
        }

        mDialog_SPINNER.dismiss();
    }

    /**
     * tag 1 makes OK retry the list request; other tags only close the dialog.
     */
    private void ShowAlert(String title, String Message, final Integer tag) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(Message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (tag == 1) {
                            GetListCommand();
                        }
                    }
                })
                .show();
    }


    /**
     * Registration changes are ignored.
     */
    @Override
    public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {

    }


    @Override
    public void onClick(View v) {
        if (v == bt_adddp) {
            startActivity(new Intent().setClass(this, AddDP.class).setData(getIntent().getData()));
        } else if (v == bt_qr_code) {
            // Asks an app handling the zxing encode action to show the account name as a QR code,
            // in a new document task.
            Intent i = new Intent("com.google.zxing.my.ENCODE");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            i.putExtra("ENCODE_TYPE", "TEXT_TYPE");
            i.putExtra("ENCODE_DATA", cp.getAcc());
            i.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
            startActivity(i);
        } else if (v == bt_setting) {
            startActivity(new Intent().setClass(this, DGSetting.class).setData(getIntent().getData()));
        }

    }

    /**
     * Starts LinphoneService, waits until it reports ready, configures video and codecs off the UI
     * thread, then runs checkCall on the UI thread.
     */
    private class LinphoneServiceStarter extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, where runOnUiThread runs the block at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitPop = new ProgressDialog(HomeList.this, 0);
                    waitPop.setCancelable(false);
                    waitPop.setTitle("Initialize Linphone...");
                    waitPop.show();
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitPop.dismiss();
                    checkCall();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The service is started through the UI thread; the loop then polls every 30 ms, with
            // no time limit, until the service reports ready.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startService(new Intent(HomeList.this, LinphoneService.class));
                }
            });

            while (!LinphoneService.isReady()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Log.e("Interrupted", e.getMessage(), e);
                }
            }

            onServiceReady();

            return null;
        }

        private void onServiceReady() {
            initLinPref();

            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            // matches needs the whole MIME string to fit, so only H264 in either case stays
            // enabled for video and only PCMA or PCMU for audio; every other codec is disabled.
            for (final PayloadType pt : lc.getVideoCodecs()) {
                try {
                    lc.enablePayloadType(pt, pt.getMime().matches("[Hh][2][6][4]"));
                } catch (Exception e) {
                    Log.e("HomeList", e.getMessage(), e);
                }
            }
            for (final PayloadType pt : lc.getAudioCodecs()) {
                try {
                    lc.enablePayloadType(pt, pt.getMime().matches("[P][C][M][AU]"));
                } catch (Exception e) {
                    Log.e("HomeList", e.getMessage(), e);
                }
            }
        }

        /**
         * Video on, outgoing calls start with video, incoming video requests accepted, echo
         * cancellation on and random ports.
         */
        private void initLinPref() {
            LinphonePreferences linPref = LinphonePreferences.instance();
            linPref.enableVideo(true);
            linPref.setInitiateVideoCall(true);
            linPref.setAutomaticallyAcceptVideoRequests(true);
            linPref.setEchoCancellation(true);
            linPref.useRandomPort(true);
        }
    }

    /**
     * A status_call text starts an IM call only when no call of any kind is active; CallNumber
     * gets the sender's user name.
     */
    @Override
    public void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id) {
        Log.v("MSG", "message.getText()=" + message.getText());

        if (message.getText().equalsIgnoreCase("status_call")) {
            Log.v("imcall", String.valueOf(ImCall));
            if (!ImCall && !PushCall && !OutCall && !InCalling) {
                ImCall = true;
                OutCall = false;
                PushCall = false;
                CallNumber = from.getUserName();
                // the incoming screen asks for the caller's picture by this MAC
                for (ArrayList<HashMap<?, ?>> ary : dp_list) {
                    // Unlike the other lookups this one does not skip placeholder entries; the
                    // last match wins.
                    for (HashMap<?, ?> map : ary) {
                        if (map.get("sipId").toString().equals(CallNumber)) {
                            cp.setMac(map.get("cameraMac").toString());
                        }
                    }
                }
                InComingView();
            }
            Log.v("Call State", "Im Received");
        }

    }

    private void Call_to_number(LinphoneCall mCall) {
        mCall.getRemoteAddress();
    }


    /**
     * OutgoingInit marks the call active and opens the in-call screen; end, error and release
     * clear InCalling and Ring. Error also sets ErrorCall and clears every call mode, so the next
     * checkCall shows the alert. The decline, not-found and media texts are only logged.
     */
    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.OutgoingInit) {
            Log.v(TAG, "\ufffd\ufffd\ufffdX");
            if (!InCalling)InCalling=true;
            startVideoActivity(call);
            Log.v("Call State", "OutgoingInit");
        } else if (state == LinphoneCall.State.Connected) {
            Log.v("Call State", "Connected");
        } else if (state == LinphoneCall.State.CallEnd ||
                state == LinphoneCall.State.Error ||
                state == LinphoneCall.State.CallReleased) {

            InCalling = false;
            Ring = false;
            if (message != null && message.equals("Call declined.")) {
                Log.v("Call State", "Call declined");
            } else if (message != null && message.equals("Not Found")) {
                Log.v("Call State", "Not Found");
            } else if (message != null && message.equals("Unsupported media type")) {
                Log.v("Call State", "Unsupported media type");
            }

            if (state == LinphoneCall.State.Error) {
                ErrorCall = true;
                PushCall = false;
                ImCall = false;
                OutCall = false;
                Log.v("Call State", "Error Call");
            }

            if (state == LinphoneCall.State.CallEnd) {
                Log.v("Call State", "CallEnd");
            } else if (state == LinphoneCall.State.CallReleased) {
                Log.v("Call State", "CallReleased");
            }
        }
        Log.v("Call State", "message=" + message);
    }

    /**
     * Only cam_name is passed to the in-call screen; the orientation sensor is started so rotation
     * reaches the core during the call.
     */
    public void startVideoActivity(LinphoneCall currentCall) {
        Intent intent = new Intent(HomeList.this, InCallActivity.class);
        intent.putExtra("VideoEnabled", true);
        intent.putExtra("name", cam_name);
        startOrientationSensor();
        startActivityForResult(intent, CALL_ACTIVITY);
    }

    /**
     * Creates the listener once and enables it on every call; onDestroy disables it.
     */
    private synchronized void startOrientationSensor() {
        if (mOrientationHelper == null) {
            mOrientationHelper = new LocalOrientationEventListener(this);
        }
        mOrientationHelper.enable();
    }

    private class LocalOrientationEventListener extends OrientationEventListener {
        public LocalOrientationEventListener(Context context) {
            super(context);
        }

        /**
         * Rounds the sensor angle to a quarter: 0 below 45 or above 315, 90 below 135, 180 below
         * 225, else 270. The core gets the opposite rotation: 100 gives 90 and rotation 270, 300
         * gives 270 and rotation 90. The call is updated only when the quarter changes and the
         * current call sends camera video.
         */
        @Override
        public void onOrientationChanged(int o) {
            if (o == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            int degrees = 270;
            if (o < 45 || o > 315) {
                degrees = 0;
            } else if (o < 135) {
                degrees = 90;
            } else if (o < 225) {
                degrees = 180;
            }

            if (mAlwaysChangingPhoneAngle == degrees) {
                return;
            }
            mAlwaysChangingPhoneAngle = degrees;

            int rotation = (360 - degrees) % 360;
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.setDeviceRotation(rotation);
                LinphoneCall currentCall = lc.getCurrentCall();
                if (currentCall != null && currentCall.cameraEnabled() && currentCall.getCurrentParamsCopy().getVideoEnabled()) {
                    lc.updateCall(currentCall, null);
                    Log.v("DDTAG", "HomeList view update call");
                }
            }

        }
    }

    /**
     * Opens the incoming screen unless do-not-disturb is on or a call is active or outgoing; it
     * always passes Push_MAC and an empty name, even for IM calls.
     */
    private void InComingView() {
        if (!cp.getDisturb()
                && !InCalling
                && !OutCall) {
            Log.v(TAG, "incoming view");
            Log.v(TAG, "incoming view  MAC=" + Push_MAC);
            Intent i = new Intent(this, IncomingCallActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("alarmId", cp.getalarmId());
            bundle.putString("Mac", Push_MAC);
            bundle.putString("name", "");
            i.putExtras(bundle);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Starts a scan without a spinner: on Wi-Fi ScanServer with a 3 s timeout, otherwise only the
     * 500 ms timeout.
     */
    public void Scan() {
        if (CheckNetworkState().equals("WiFi")) {  //wifi
            scanflag = true;
            handler.postDelayed(ScanTimeout, 3000);
            Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
            startService(intent_startService);
        } else {
            scanflag = true;
            handler.postDelayed(ScanTimeout, 500);
        }
    }

    /**
     * Off Wi-Fi the timeout still runs and an alert explains the network state; no info is shown.
     */
    public void Scanforip() {
        if (CheckNetworkState().equals("WiFi")) {
            mDialog_SPINNER.setMessage(getString(R.string.connecting));
            mDialog_SPINNER.show();
            mDialog_SPINNER.setCancelable(false);
            scanflag = true;
            handler.postDelayed(ScanTimeout, 3000);
            Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
            startService(intent_startService);
        } else {
            scanflag = true;
            handler.postDelayed(ScanTimeout, 500);
            Log.v("*****not wifi", "is 3G");
            ShowAlert(getString(R.string.INFO), getString(R.string.networkstate), 0);
        }

    }

    /**
     * Like Scanforip, but scanforrecord makes the receiver call findIp, which opens Record.
     */
    public void Scanforrecord() {
        if (CheckNetworkState().equals("WiFi")) {
            mDialog_SPINNER.setMessage(getString(R.string.connecting));
            mDialog_SPINNER.show();
            mDialog_SPINNER.setCancelable(false);
            scanflag = true;
            scanforrecord = true;

            handler.postDelayed(ScanTimeout, 3000);
            Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
            startService(intent_startService);
        } else {
            scanflag = true;
            handler.postDelayed(ScanTimeout, 500);
            Log.v("*****not wifi", "is 3G");
            ShowAlert(getString(R.string.INFO), getString(R.string.networkstate), 0);
        }

    }


    // receives the end of the door phone scan
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @SuppressLint("DefaultLocale")
        public void onReceive(Context context, Intent intent) {
            // Ignored unless a scan is pending; the timeout is cancelled so the scan is processed
            // once.
            if (intent.getAction().equals("Scan_Done")) {
                if (scanflag == true) {
                    scanflag = false;
                    handler.removeCallbacks(ScanTimeout);
                    Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
                    stopService(intent_startService);
                    // With do-not-disturb on, only an outgoing call is processed; incoming ones
                    // are not announced.
                    if (cp.getDisturb()==false || OutCall) {
                        ProcessScan(false);
                    }
                    Log.v(TAG, "Scan Success");
                    // Copied before showinfo and findIp, which read dps.
                    dps = ScanServer.dps;

                    scanend = true;
                    if (scanend == true && scanonly == true) {
                        showinfo();
                    }
                    if (scanforrecord == true) {
                        findIp();
                    }
                }

            }
        }
    };


    @Override
    public void onLinphoneChatMessageStateChanged(
            LinphoneChatMessage msg, LinphoneChatMessage.State state) {

    }

    /**
     * Sends a SIP text message through the core, skipped if the core is gone; this activity is
     * passed as the message state listener.
     */
    public void SendSIPIM(String sip, String msg) {

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            LinphoneChatRoom chatRoom = lc.getOrCreateChatRoom(sip);
            LinphoneChatMessage chatMessage = chatRoom.createLinphoneChatMessage(msg);
            chatRoom.sendMessage(chatMessage, this);
            Log.v(TAG, "send to " + sip + " " + msg);
        }
    }


    /**
     * Rows of the option dialog, one text per row; rows are recycled through ViewHolder.
     */
    public class BuilderAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;
        private ArrayList<String> mode_ary;

        public BuilderAdapter(Context context, int textViewResourceId, ArrayList<String> arrayListItems) {
            super(context, textViewResourceId, arrayListItems);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mode_ary = arrayListItems;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A new row inflates the platform one-line layout and caches its text view in the tag;
            // recycled rows read it back.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);

                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(android.R.id.text1);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String mode = this.mode_ary.get(position);
            viewHolder.title.setText(mode);

            return convertView;
        }

        private class ViewHolder {
            TextView title;
        }
    }

}
