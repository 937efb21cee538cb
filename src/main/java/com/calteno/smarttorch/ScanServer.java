/*
 * Finds devices on the local network by UDP broadcast as soon as the service is created. One
 * socket bound to port 10000 both sends the "WHOIS_AVA_CAM#" probe three times and receives
 * replies on a background task, while a main-thread timer closes that socket after 2 seconds to
 * end the scan. Each distinct replying IP becomes one map of its reply fields plus IP and PORT.
 * When the receiver stops, the list is copied into the static dps, stored on the ShareClass
 * application and announced by a Scan_Done or WiFi_Scan_Done broadcast.
 */
package com.calteno.smarttorch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class ScanServer extends Service {

	private final String TAG = this.getClass().getSimpleName();
    private DatagramSocket mDSocket;
    private ReceiveCommandTask mReceiveCommandTask = null;
	public static final String Scan_Done = "Scan_Done";
	public static final String WiFi_Scan_Done = "WiFi_Scan_Done";
	/**
	 * Static result list; its contents are replaced in onPostExecute after each scan.
	 */
	static ArrayList<HashMap<String, String>> dps;
	private Handler mHandler = new Handler();
	/**
	 * Milliseconds from the start of the scan until timeoutRunnable closes the socket.
	 */
	private final int finderTimeout = 2000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		findController();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void findController() {
        try {
        	dps = new ArrayList<HashMap<String, String>>();

            mDSocket = new DatagramSocket(10000);
            Log.v(TAG,"mDSocket="+mDSocket);

            mReceiveCommandTask = new ReceiveCommandTask();
            mReceiveCommandTask.execute();
            
            // The receiver starts before the probes are sent so early replies are not missed; the
            // timer set here ends the scan.
            mHandler.postDelayed(timeoutRunnable, finderTimeout);
            new Thread(broCommandRunnable_cam).start();
            Log.v(TAG, "setting");
        } catch (Exception e) {
            e.printStackTrace();
            SendScanDone();
        }

	}
	
    private class ReceiveCommandTask extends AsyncTask<String, Void, String> {

        /**
         * Filled on the background thread and copied into dps only in onPostExecute, on the main
         * thread.
         */
        private ArrayList<HashMap<String, String>> tmps = new ArrayList<HashMap<String, String>>();
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            WifiManager.MulticastLock mlock = null;
            try {
                WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // The multicast lock lets Wi-Fi pass broadcast and multicast packets to this
                // socket while the scan runs; the finally block releases it.
                mlock = manager.createMulticastLock("TAG");
                mlock.acquire();
                // The timer closes the socket while receive is blocked, so receive throws and the
                // loop usually ends through the catch.
                while (!mDSocket.isClosed()) {
                    DatagramPacket receiveDP = new DatagramPacket(new byte[1024],1024);
                    mDSocket.receive(receiveDP);
                    String result = new String(receiveDP.getData(), 0,receiveDP.getLength());

                    if (result.startsWith("RE_WHOIS_AVA_CAM#")) {
                    	Log.v(TAG, "result=" + result);
                        // For "RE_WHOIS_AVA_CAM#name=A&model=B" this yields {"name=A", "model=B"};
                        // the -1 limit keeps empty trailing fields.
                        String[] ary1 = result.split("#", -1)[1].split("&");
                        boolean tag_exist=false;

                        	for (HashMap<String, String> map : tmps)
                        	{
                        		// Replies are de-duplicated by sender IP, so only the first reply
                        		// from each device is kept; substring(1) drops the leading '/' of
                        		// InetAddress.toString.
                        		if(map.get("IP").toString().equals(receiveDP.getAddress().toString().substring(1)))
                        		{
                        			tag_exist = true;
                        			break;
                        		}
                        	}

                        if( tag_exist == false )
                        {
                        	HashMap<String, String> map = new HashMap<String, String>();
                        	for (String s : ary1) {
                        		String[] ary2 = s.split("=");
                        		// A field without '=' is stored with an empty value.
                        		map.put(ary2[0], ary2.length > 1 ? ary2[1] : "");
                        	}
                        	map.put("IP", receiveDP.getAddress().toString().substring(1));
                        	map.put("PORT", String.valueOf(receiveDP.getPort()));
                        	tmps.add(map);
                        }
                    }
                }
                mDSocket.close();

                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.v(TAG,"catch");
                return null;
            } finally {
            	Log.v(TAG,"final");
                if (mlock != null) {
                    mlock.release();
                    Log.v(TAG,"mlock");
                }
                if (mDSocket != null) {
                    mDSocket.close();
                    mDSocket = null;
                    Log.v(TAG,"socket");
                }
            }
        }

        @Override
        protected void onPostExecute(String re) {
        	// The same list object is cleared and refilled, so holders of dps see the new results.
        	dps.clear();
        	
        	for(HashMap<String,String> map : tmps)
        	{
        		dps.add(map);
        	}
        	SendScanDone();
        }
    }

    private Runnable broCommandRunnable_cam = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "Scan");
            try {
                byte[] msg = "WHOIS_AVA_CAM#".getBytes();
                DatagramPacket mDP = new DatagramPacket(msg, msg.length,InetAddress.getByName(AppDelegate.ScanAddress), 10000);
                Log.v(TAG, "mDP="+mDP);

                // Three probes 500 ms apart take about 1.5 s, inside the 2 s window; if the socket
                // is already closed, send throws and the error is logged.
                for (int i = 0; i < 3; i++) {
                    mDSocket.send(mDP);
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Error:"+e.toString());
            }
        }
    };
    
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
        	Log.v(TAG,"cancel Scan");
            try {
                // Closing the socket is what unblocks receive and ends the scan.
                if (mDSocket != null)
                    mDSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

	private void SendScanDone() {
		ShareClass DPS = (ShareClass)getApplication();
		DPS.setDoorPhones(dps);
		Log.v(TAG,"DPS="+ dps);

		// wifi_setting decides which broadcast goes out and is reset here, so each flag set
		// triggers one WiFi_Scan_Done.
		if(AppDelegate.wifi_setting == true)
		{
			Intent ii = new Intent(WiFi_Scan_Done);
			sendBroadcast(ii);
			AppDelegate.wifi_setting = false;
		}
		else
		{
			Intent i = new Intent(Scan_Done);
			// Listeners get the list only in its toString form under "sdps".
			String sdps = dps.toString();
			i.putExtra("sdps", sdps);

			sendBroadcast(i);
		}
	}
}
