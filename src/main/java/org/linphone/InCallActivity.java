/*
 * Shows the caller's name from the "name" extra and the current call's state. It listens for call
 * state changes through LinphoneManager from onCreate until onDestroy. The hang-up button
 * terminates the current call. When the state becomes CallEnd or Error, four AppDelegate call
 * flags are cleared and the screen closes.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calteno.smarttorch.AppDelegate;
import com.calteno.smarttorch.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * The call screen: the door phone's name and a hang-up button; it closes when the call ends.
 */
public class InCallActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, View.OnClickListener {
	private TextView mStateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall);
		((TextView) findViewById(R.id.incall_name)).setText(getIntent().getStringExtra("name"));
		mStateView = (TextView) findViewById(R.id.incall_state);
		findViewById(R.id.incall_hang_up).setOnClickListener(this);
		// getLc throws when no LinphoneManager exists, so this screen needs the SIP layer to be
		// running. With no current call, the state text stays as the layout sets it.
		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		if (call != null) {
			mStateView.setText(call.getState().toString());
		}
		LinphoneManager.addListener(this);
	}

	@Override
	protected void onDestroy() {
		LinphoneManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		LinphoneCore lc = LinphoneManager.getLc();
		lc.terminateCall(lc.getCurrentCall());
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		mStateView.setText(state.toString());
		if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
			// Only these four flags are reset; the other AppDelegate flags keep their values.
			AppDelegate.OutCall = false;
			AppDelegate.ImCall = false;
			AppDelegate.PushCall = false;
			AppDelegate.InCalling = false;
			finish();
		}
	}
}
