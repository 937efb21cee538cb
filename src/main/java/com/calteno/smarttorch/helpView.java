/*
 * Shows the help layout; its close button finishes the activity and returns to the screen that
 * started it.
 */
package com.calteno.smarttorch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The help screen shown at the first start.
 */
public class helpView extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		findViewById(R.id.help_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
