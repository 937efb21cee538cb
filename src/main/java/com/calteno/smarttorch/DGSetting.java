/*
 * Shows one checkbox bound to the DISTURB preference: the box starts from the stored value, and
 * each change is written straight back through CusPreference.setDisturb.
 */
package com.calteno.smarttorch;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Settings: do-not-disturb keeps the incoming call screen closed.
 */
public class DGSetting extends Activity implements CompoundButton.OnCheckedChangeListener {
	private CusPreference cp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dgsetting);
		cp = new CusPreference(this);
		CheckBox disturb = (CheckBox) findViewById(R.id.dgsetting_disturb);
		// The checked state is set before the listener is attached, so loading the stored value
		// does not write it back.
		disturb.setChecked(cp.getDisturb());
		disturb.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		cp.setDisturb(isChecked);
	}
}
