/*
 * Logs the user in. The button handler checks both fields, shows a spinner, and posts the account,
 * password, push registration id, device, OS, app version and language to the Login API. On
 * success the answer's user id and SIP id, password and server are stored with the typed account
 * and password, and the login flag is set. The SIP layer then re-registers if it is running, and
 * HomeList replaces this screen.
 */
package com.calteno.smarttorch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.calteno.smarttorch.frame.HttpCommandTask;
import com.calteno.util.StringUtil;

import java.util.Map;

import org.linphone.LinphoneManager;
import org.linphone.gcm.GCMessaging;

/**
 * The login screen: account and password go to the Login API as HomeList.LoginCommand sends them;
 * success stores the account and its SIP account and opens HomeList.
 */
public class DoorGuardRLView extends Activity implements View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	private EditText et_account, et_password;
	private CusPreference cp;
	private ProgressDialog mDialog_SPINNER;
	private HttpCommandTask mHttpCommandTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		cp = new CusPreference(this);
		et_account = (EditText) findViewById(R.id.login_account);
		et_password = (EditText) findViewById(R.id.login_password);
		// Prefills the last stored account; the password field is never prefilled.
		et_account.setText(cp.getAcc());
		findViewById(R.id.login_button).setOnClickListener(this);
		mDialog_SPINNER = new ProgressDialog(this);
		mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	@Override
	public void onClick(View v) {
		final String acc = et_account.getText().toString().trim();
		// Unlike the account, the password is not trimmed, so any spaces in it are sent as typed.
		final String pwd = et_password.getText().toString();
		if (StringUtil.hasAnyEmptyString(acc, pwd)) {
			HttpCommandTask.ShowAlert(this, getString(R.string.error_title), getString(R.string.empty_field));
		} else if (mHttpCommandTask == null) {
			// Stays empty if the package lookup fails; the login is still sent, with an empty app
			// field.
			String verName = "";
			try {
				verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			mDialog_SPINNER.setMessage(getString(R.string.loggin));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask(this) {
				@Override
				protected void onEnd() {
					// onEnd runs on every answer, including a connection failure or an error code,
					// so the spinner is always dismissed before any alert appears.
					mHttpCommandTask = null;
					mDialog_SPINNER.dismiss();
				}

				@Override
				protected void onSuccess(Object object) {
					Map<?, ?> object_map = (Map<?, ?>) object;
					cp.setUserAcc(acc);
					cp.setUserPwd(pwd);
					// The answer's object must carry userId, sipId, sipPwd and sipServer, because
					// toString is called on each of these values.
					cp.setId(object_map.get("userId").toString());
					cp.setSipId(object_map.get("sipId").toString());
					cp.setSipPwd(object_map.get("sipPwd").toString());
					cp.setSipAddr(object_map.get("sipServer").toString());
					cp.setLoginFlag(true);
					// Only re-registers when the SIP manager exists. Otherwise the new account is
					// picked up later, because the LinphoneManager constructor calls
					// registerStoredAccount.
					if (LinphoneManager.isInstanciated()) {
						LinphoneManager.getInstance().registerStoredAccount(DoorGuardRLView.this);
					}
					Log.v(TAG, "Login success");
					startActivity(new Intent(DoorGuardRLView.this, HomeList.class));
					finish();
				}
			};
			mHttpCommandTask.execute(
					AppDelegate.GetLoginApi(),
					"userAcc", acc,
					"userPwd", pwd,
					"pid", GCMessaging.getRegistrationId(this),
					"device", Build.MANUFACTURER + " " + Build.MODEL,
					"os", "Android " + Build.VERSION.RELEASE,
					"app", verName,
					"lang", getString(R.string.language));
		}
	}
}
