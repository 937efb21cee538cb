/*
 * Registers a door phone's MAC with the cloud service through the SetOwnedCam API with act "add",
 * sending the stored user id and password. The button handler trims the entry and shows an alert
 * when StringUtil reports it empty. Otherwise it starts a single HttpCommandTask. On success that
 * task sets AppDelegate.AddFlag and closes the screen.
 */
package com.calteno.smarttorch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calteno.smarttorch.frame.HttpCommandTask;
import com.calteno.util.StringUtil;

/**
 * Adds a door phone to the account by its MAC (SetOwnedCam, act=add); on success HomeList
 * reloads the list and tells its own door phones (AppDelegate.AddFlag).
 */
public class AddDP extends Activity implements View.OnClickListener {
	private EditText et_mac;
	private CusPreference cp;
	/**
	 * Holds the request in flight, or null; while it is set, further taps send nothing.
	 */
	private HttpCommandTask mHttpCommandTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adddp);
		cp = new CusPreference(this);
		et_mac = (EditText) findViewById(R.id.adddp_mac);
		findViewById(R.id.adddp_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String mac = et_mac.getText().toString().trim();
		if (StringUtil.hasAnyEmptyString(mac)) {
			HttpCommandTask.ShowAlert(this, getString(R.string.error_title), getString(R.string.empty_field));
		} else if (mHttpCommandTask == null) {
			mHttpCommandTask = new HttpCommandTask(this) {
				@Override
				protected void onEnd() {
					// HttpCommandTask calls onEnd before it handles the success or error, so this
					// field is null again after every answer, failed ones included.
					mHttpCommandTask = null;
				}

				@Override
				protected void onSuccess(Object object) {
					AppDelegate.AddFlag = true;
					finish();
				}
			};
			mHttpCommandTask.execute(
					AppDelegate.SetOwnedCamApi(),
					"userId", cp.getId(),
					"userPwd", cp.getPwd(),
					"camData", mac,
					"act", "add",
					"lang", getString(R.string.language));
		}
	}
}
