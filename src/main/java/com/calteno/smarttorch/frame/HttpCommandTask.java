package com.calteno.smarttorch.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.calteno.smarttorch.R;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Posts params[0] with the key/value pairs after it (SendHttpCommand.DG_Http) and hands the cloud
 * service's answer on: its object on success, else an alert with the answer's title and detail.
 */
public abstract class HttpCommandTask extends AsyncTask<String, Void, String> {
	private final Activity activity;

	public HttpCommandTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 2; i < params.length; i += 2) {
			map.put(params[i - 1], params[i]);
		}
		return SendHttpCommand.DG_Http(params[0], map);
	}

	@Override
	protected void onPostExecute(String result) {
		onEnd();
		if (result == null) {
			ShowAlert(activity, activity.getString(R.string.con_error), activity.getString(R.string.con_try));
			return;
		}
		try {
			Map<?, ?> data = (Map<?, ?>) new JSONParser().parse(result);
			Map<?, ?> result_map = (Map<?, ?>) data.get("result");
			if (result_map.get("code").toString().equals("C_ERx0000")) {
				onSuccess(data.get("object"));
			} else {
				ShowAlert(activity, result_map.get("title").toString(), result_map.get("detail").toString());
			}
		} catch (ParseException e) {
			ShowAlert(activity, activity.getString(R.string.con_error), activity.getString(R.string.con_try));
		}
	}

	/** Runs first when the answer (or none) is in. */
	protected void onEnd() {
	}

	protected abstract void onSuccess(Object object);

	public static void ShowAlert(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(activity.getString(R.string.ok), null)
				.show();
	}
}
