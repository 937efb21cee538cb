/*
 * Shows a full-screen incoming door-call screen above the lock screen, rings a bundled tone, and
 * fetches a caller picture from the server on a background thread. onCreate hides the buttons
 * behind a non-cancelable spinner, and setName, called by other code, starts the tone, reveals the
 * buttons and dismisses the spinner. Accept places an outgoing call to AppDelegate.CallNumber,
 * while a 30 s timeout and a phone-state listener both reuse the hang-up button's click. The
 * button, key and leave-hint paths stop and release the player the same way and update shared
 * AppDelegate call flags read elsewhere.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calteno.smarttorch.AppDelegate;
import com.calteno.smarttorch.CusPreference;
import com.calteno.smarttorch.HomeList;
import com.calteno.smarttorch.R;
import com.calteno.smarttorch.frame.HttpClientHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.mediastream.Log;
import org.linphone.ui.AvatarWithShadow;

/**
 * Acts as both the Linphone call-state listener and the click handler for the accept, hang-up and
 * open buttons, and keeps a static instance so other code can reach the live screen, for example
 * to call setName.
 */
@SuppressLint("NewApi")
public class IncomingCallActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener,View.OnClickListener {
	public ImageView bt_accept,bt_hang_up,bt_open,qcall_image;
	public ImageView iv;
	private TextView mNameView, mNumberView;
	private RelativeLayout lay_accept,lay_hangup,lay_open;
	private AudioManager mAudioManager;
	private MediaPlayer mMediaPlayer;
	/**
	 * Set in onCreate and onResume and cleared in onDestroy, so isInstanciated reports whether a
	 * screen exists between those points.
	 */
	private static IncomingCallActivity instance;
	private LinphoneCall mCall;
	private final String TAG = getClass().getSimpleName();
	private final int RingTone = R.raw.oldphone_mono;
	private static long time;
	private AvatarWithShadow mPictureView;	
	private Handler mHandler = new Handler();
	/**
	 * While true, each completed play of the tone schedules a replay; every stop path clears it
	 * before releasing the player so no new replay is posted.
	 */
	private boolean loopflag;
	/**
	 * Static and read from the launching intent's extras; imagehandle uses it both as the image
	 * key and in the view tag.
	 */
	private static String alarmId;
	private Bitmap cachedBitmap;
	public boolean accepted = false;
	private ProgressDialog mDialog_SPINNER;
	private String Mac;
	private MyPhoneStateListener myPhoneStateListener;
	
	private final int ringTimeout = 30*1000;
	/**
	 * Returns null before the first onCreate and after onDestroy.
	 */
	public static IncomingCallActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("DDTAG", "\ufffdi\ufffdJInComingView");
		Bundle b = getIntent().getExtras();
		alarmId  = b.getString("alarmId");
		Mac = b.getString("Mac");
		mDialog_SPINNER = new ProgressDialog(this);
		mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog_SPINNER.setMessage(getString(R.string.connecting));
		mDialog_SPINNER.show();
		// Not cancelable, so the spinner stays until setName or onDestroy dismisses it.
		mDialog_SPINNER.setCancelable(false);
		// Keeping the screen on and showing over the keyguard, dismissing it and turning the
		// screen on lets the call appear on a locked, sleeping device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED   
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD   
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;   
		
		getWindow().addFlags(flags);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.incoming);
		TelephonyManager teleManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		myPhoneStateListener = new MyPhoneStateListener();
		// Registers for phone call-state changes; onDestroy unregisters the same listener with
		// LISTEN_NONE.
		teleManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);// 需要设置监听的类型
		mNameView = (TextView) findViewById(R.id.incoming_caller_name);
		mNumberView = (TextView) findViewById(R.id.incoming_caller_number);
		mPictureView = (AvatarWithShadow) findViewById(R.id.incoming_picture);
		bt_hang_up = (ImageView) findViewById(R.id.bt_hang_up);
		bt_accept = (ImageView) findViewById(R.id.bt_accept);
		bt_open = (ImageView) findViewById(R.id.bt_open);
		qcall_image = (ImageView) findViewById(R.id.q_image);
		lay_accept = (RelativeLayout) findViewById(R.id.Layout_accept);
		lay_hangup = (RelativeLayout) findViewById(R.id.Layout_hangup);
		lay_open = (RelativeLayout) findViewById(R.id.Layout_open);
		bt_accept.setOnClickListener(this);
		bt_hang_up.setOnClickListener(this);
		bt_open.setOnClickListener(this);
		// On DP107 builds the whole door-open layout is hidden, not just its button.
		if(AppDelegate.DP107){
		    lay_open.setVisibility(View.GONE);
		}
		Log.v(TAG, "Start Play Ring Tone");
		HomeList.instance().Scan();
		loopflag = true;
		// The raw tone is read through a file descriptor with start offset and length, and the
		// descriptor is closed once the player has taken the data source.
		AssetFileDescriptor afd = getResources().openRawResourceFd (RingTone);
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.reset();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		// Looping is off because repetition with a one-second gap comes from the completion
		// listener.
		mMediaPlayer.setLooping(false);
		try {
			mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
			afd.close();
			mMediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Replay the ring tone after a one second pause until the call is handled
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.v(TAG, "Completion");
				if(loopflag){
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The player may have been released and nulled during the one-second
							// wait, so the replay only starts a player that still exists.
							if(mMediaPlayer!=null){
								mMediaPlayer.start();
							}
						}
					},1000);
				}
			}
		});
		// Buttons and the call-type image stay invisible until setName supplies the caller's name.
		mNumberView.setText("");
		bt_accept.setVisibility(View.INVISIBLE);
		bt_hang_up.setVisibility(View.INVISIBLE);
		bt_open.setVisibility(View.INVISIBLE);
		qcall_image.setVisibility(View.INVISIBLE);
		// If neither button is pressed, the call is hung up after ringTimeout (30*1000 = 30000
		// ms, i.e. 30 s). The hang-up path and onDestroy both remove this callback.
		mHandler.postDelayed(timeoutRunnable, ringTimeout);       
		instance = this;
		// Marks ringing in shared state; each exit path in this class sets it back to false.
		AppDelegate.Ring = true;
		GetcallPic();
	}
	
	/**
	 * Called once the caller is known: fills the number view with the name, starts the tone here
	 * rather than in onCreate, shows the buttons, picks the P or Q call image from P2P_Mode and
	 * dismisses the spinner.
	 */
	public void setName(String name){
		Log.v(TAG, "name1=" + name);
		mNumberView.setText(name);
		mMediaPlayer.start();
		bt_accept.setVisibility(View.VISIBLE);
		bt_hang_up.setVisibility(View.VISIBLE);
		bt_open.setVisibility(View.VISIBLE);
		qcall_image.setVisibility(View.VISIBLE);
		if(AppDelegate.P2P_Mode){
			qcall_image.setImageDrawable(this.getResources().getDrawable( R.drawable.p_call));
		}else{
			qcall_image.setImageDrawable(this.getResources().getDrawable( R.drawable.q_call));
		}
		mDialog_SPINNER.dismiss();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LinphoneManager.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending timeout so it cannot click a destroyed screen, stops phone-state
		// callbacks and dismisses the spinner so its window is not left attached.
		mHandler.removeCallbacks(timeoutRunnable);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mDialog_SPINNER.dismiss();
		instance = null;
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(mMediaPlayer!=null){
			loopflag = false;
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			Log.v(TAG, "user leave");
		}
		AppDelegate.OutCall = false;
		AppDelegate.PushCall = false;
		AppDelegate.ImCall = false;
		AppDelegate.Ring = false;
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or home ends the screen like a hang-up without cancelling the timeout; volume-down
		// only silences the tone and leaves the screen open, and every key still reaches the
		// default handling.
		if (LinphoneManager.isInstanciated()
				&& (keyCode == KeyEvent.KEYCODE_BACK|| keyCode == KeyEvent.KEYCODE_HOME)) {
			Log.v("DDD", "keycode=" + keyCode);
			if(mMediaPlayer!=null){
				loopflag = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				Log.v(TAG, "back");
			}
			AppDelegate.OutCall = false;
			AppDelegate.PushCall = false;
			AppDelegate.ImCall = false;
			AppDelegate.Ring = false;
			finish();
		}else if(LinphoneManager.isInstanciated()&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)){
			if(mMediaPlayer!=null){
				loopflag = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				Log.v(TAG, "Stop play ring tone");
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state,String msg) {
		// Finishes only when the tracked call ends; on StreamsRunning the current speaker setting
		// is applied again.
		if (call == mCall && LinphoneCall.State.CallEnd == state) {
			AppDelegate.Ring = false;
			finish();
		}
		if (state == LinphoneCall.State.StreamsRunning) {
			LinphoneManager.getLc().enableSpeaker(LinphoneManager.getLc().isSpeakerEnabled());		
		}
	}
	
	private void decline(){
		LinphoneManager.getLc().terminateCall(mCall);
	}
	
	/**
	 * Video is enabled only when the remote side offers it and preferences auto-accept video; low
	 * bandwidth is flagged when the connection is not high bandwidth, and on success the call is
	 * handed to HomeList's video activity if that screen exists.
	 */
	private void answer() {
		LinphoneCallParams params = LinphoneManager.getLc().createDefaultCallParameters();

		if (mCall != null && mCall.getRemoteParams() != null && mCall.getRemoteParams().getVideoEnabled() && LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
			params.setVideoEnabled(true);
		} else {
			params.setVideoEnabled(false);
		}
		
		boolean isLowBandwidthConnection = !LinphoneUtils.isHightBandwidthConnection(this);

		if (isLowBandwidthConnection) {
			params.enableLowBandwidth(true);
			Log.d("Low bandwidth enabled in call params");
		}
		if (!LinphoneManager.getInstance().acceptCallWithParams(mCall, params)) {
			Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
		} else {
			if (HomeList.isInstanciated()) {
				HomeList.instance().startVideoActivity(mCall);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Accepting places a new outgoing call to AppDelegate.CallNumber and sets OutCall and
		// InCalling so other screens treat it as the active call.
		if(v == bt_accept){
			accepted = true;
			LinphoneManager.getInstance().newOutgoingCall(AppDelegate.CallNumber, AppDelegate.CallNumber);
			Log.v("DDTAG","AppDelegate.CallNumber="+AppDelegate.CallNumber);
			if(mMediaPlayer!=null){
				loopflag = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				Log.v(TAG, "answer call");
			}
			AppDelegate.OutCall = true;
			AppDelegate.InCalling = true;
			AppDelegate.Ring = false;
			finish();
		}else if(v == bt_hang_up){
			if(mMediaPlayer!=null){
				loopflag = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				Log.v(TAG, "hangup call");
			}
			AppDelegate.OutCall = false;
			AppDelegate.PushCall = false;
			AppDelegate.ImCall = false;
			AppDelegate.Ring = false;
			mHandler.removeCallbacks(timeoutRunnable);
			finish();
		}else{
			new AlertDialog.Builder(this)
			.setTitle(R.string.openchecktitle)
			.setMessage(R.string.opencheck)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HomeList.instance().SendSIPIM(AppDelegate.CallNumber,"doorunlock");
				}
			})
			.setNegativeButton(getString(R.string.cancel), null)
			.show();
		}

	
	}
	
	// Hangs up the door call as soon as a phone call rings or is taken
	public class MyPhoneStateListener extends PhoneStateListener{  
		  
		    @Override
		    public void onCallStateChanged(int state,String incomingNumber){  
		       switch(state){  
		       case TelephonyManager.CALL_STATE_IDLE:  
		         break;  
		       case TelephonyManager.CALL_STATE_OFFHOOK:  
		    	   bt_hang_up.callOnClick();
		    	   Log.v("DDTAG","CALL_STATE_OFFHOOK");
		         break;  
		       case TelephonyManager.CALL_STATE_RINGING:
		    	   bt_hang_up.callOnClick();
		    	   Log.v("DDTAG","CALL_STATE_RINGING");
		         break;  
		       default:   
		       }
		    }  
		      
		}  
	/**
	 * Posted on the main-thread handler in onCreate, so after 30 s it runs the hang-up click on
	 * the UI thread.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.v(TAG, "Stop and End Call");
			bt_hang_up.callOnClick();
		}
	};
	private void imagehandle(){
		// The view is tagged with "tag" plus alarmId, and the same tag is passed to the loader;
		// the request is a square of screen width, for example 1080 by 1080 pixels.
		mPictureView.setTag("tag"+alarmId);
		int mWidth = getResources().getDisplayMetrics().widthPixels;
		AsyncNetImageLoader asynImageLoader = new AsyncNetImageLoader(this);
		this.cachedBitmap = asynImageLoader.loadBitmap(alarmId, "tag"+alarmId, mWidth, mWidth, new AsyncNetImageLoader.NetImageCallback() {
			@Override
			public void netImageCallback(Bitmap imageBitmap, String imageUrl) {
				mPictureView.setImageBitmap(imageBitmap);
			}
		});
	}
	
	
	/**
	 * Builds the POST form from the stored mac, user id, password and screen width as text, for
	 * example width 1080 becomes "1080", and posts it to ServerAddress plus "GetCallPic".
	 */
	private void GetcallPic() {
		final CusPreference cp = new CusPreference(this);
		final int mWidth = getResources().getDisplayMetrics().widthPixels;
		mDialog_SPINNER.setMessage(getString(R.string.saving));
		mDialog_SPINNER.show();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mac", cp.getMac());
		params.put("userId", cp.getId());
		params.put("userPwd", cp.getPwd());
		params.put("width", String.valueOf(mWidth));
		GetCamImage(AppDelegate.ServerAddress + "GetCallPic",params, cp.getId(),cp.getPwd(),String.valueOf(mWidth));
	}
	
	
	/**
	 * Runs the request on a new thread because Android forbids network access on the main thread;
	 * the same id and password are also set as credentials.
	 */
	private void GetCamImage(final String address,final Map<String, String> param,final String username,final String userpwd,final String width) {
		new Thread() {
			@Override
			public void run() {
				try {
					// 新建一个URL对象
					URL url = new URL(address);
					DefaultHttpClient httpClient = (DefaultHttpClient) HttpClientHelper.getHttpClient();
					// The credentials are scoped to the URL's host and port; getPort returns -1
					// when the URL names no port, which AuthScope treats as any port.
					httpClient.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), url.getPort()),
							new UsernamePasswordCredentials(username, userpwd));
					HttpPost httpRequest = new HttpPost(address);
					// HashMap iteration order is unspecified, so the order of form fields in the
					// body may vary.
					Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator();
				    List<NameValuePair> params = new ArrayList<NameValuePair>();
				    while (iter.hasNext()) {
				    	Map.Entry<String, String> entry = iter.next();
				    	params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				    }
				    // Only the key names are logged, not the values.
				    Log.v(TAG,"params="+param.keySet());
					httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpRequest);
					final int code = httpResponse.getStatusLine().getStatusCode();
					if (code == HttpStatus.SC_OK) {
						byte[] bytearray = EntityUtils.toByteArray(httpResponse.getEntity());
						// decodeByteArray returns null when the body is not a decodable image, and
						// setting null then clears the picture.
						final Bitmap bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
						Log.v(TAG,"code="+code);
						// Views may only be touched on the main thread, so the bitmap is applied
						// through runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mPictureView.setImageBitmap(bitmap);
							}
						});
					} else if (code == HttpStatus.SC_UNAUTHORIZED) {
						Log.v(TAG,"code="+code);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
