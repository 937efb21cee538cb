/*
 * Manages which accounts may view one door phone, identified by the "mac" extra.
 * GetViewListCommand fills the list from the GetViewList API. Adding, or confirming a removal,
 * posts SetViewList with act "add" or "subtract". On success the entry is cleared, the IM "reload"
 * goes to the door phone's SIP id through HomeList, and the list reloads. Both commands share
 * mHttpCommandTask, so a command started while another is in flight is dropped.
 */
package com.calteno.smarttorch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.calteno.smarttorch.frame.HttpCommandTask;
import com.calteno.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The accounts a door phone ("mac", SIP id "sip") is shared with: add one by account, remove one;
 * after a change the door phone gets the IM "reload".
 */
public class ViewList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private CusPreference cp;
	private String mac, sip;
	private EditText et_account;
	/**
	 * Backs the adapter. It is refilled in place and the adapter is then notified, so the list
	 * view keeps working on this same instance.
	 */
	private final ArrayList<String> accounts = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/**
	 * Shared by both commands and cleared by ViewListTask.onEnd; while it is set, new commands do
	 * nothing.
	 */
	private HttpCommandTask mHttpCommandTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewlist);
		cp = new CusPreference(this);
		mac = getIntent().getStringExtra("mac");
		sip = getIntent().getStringExtra("sip");
		et_account = (EditText) findViewById(R.id.viewlist_account);
		findViewById(R.id.viewlist_add).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.viewlist_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accounts);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		GetViewListCommand();
	}

	@Override
	public void onClick(View v) {
		String account = et_account.getText().toString().trim();
		if (StringUtil.hasAnyEmptyString(account)) {
			HttpCommandTask.ShowAlert(this, getString(R.string.error_title), getString(R.string.empty_field));
		} else {
			SetViewListCommand(account, "add");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes accounts directly, because the adapter shows that list in order.
		final String account = accounts.get(position);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.share_set))
				.setMessage(getString(R.string.share_del, account))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A removal uses the same command as an add, with act "subtract".
						SetViewListCommand(account, "subtract");
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	private void GetViewListCommand() {
		if (mHttpCommandTask == null) {
			mHttpCommandTask = new ViewListTask() {
				@Override
				protected void onSuccess(Object object) {
					// Replaces the whole list. Each element of the answer's object must be a map
					// that holds userAcc.
					accounts.clear();
					for (Object entry : (List<?>) object) {
						accounts.add(((Map<?, ?>) entry).get("userAcc").toString());
					}
					adapter.notifyDataSetChanged();
				}
			};
			mHttpCommandTask.execute(
					AppDelegate.GetViewListApi(),
					"userId", cp.getId(),
					"userPwd", cp.getPwd(),
					"mac", mac,
					"lang", getString(R.string.language));
		}
	}

	private void SetViewListCommand(String account, String act) {
		if (mHttpCommandTask == null) {
			mHttpCommandTask = new ViewListTask() {
				@Override
				protected void onSuccess(Object object) {
					et_account.setText("");
					if (HomeList.isInstanciated()) {
						HomeList.instance().SendSIPIM(sip, "reload");
					}
					// This works because HttpCommandTask calls onEnd, which clears
					// mHttpCommandTask, before onSuccess; without that order the reload would be
					// dropped.
					GetViewListCommand();
				}
			};
			mHttpCommandTask.execute(
					AppDelegate.SetViewListApi(),
					"userId", cp.getId(),
					"userPwd", cp.getPwd(),
					"mac", mac,
					"viewAcc", account,
					"act", act,
					"lang", getString(R.string.language));
		}
	}

	/**
	 * Clears the shared task on every answer so that the next command can start.
	 */
	private abstract class ViewListTask extends HttpCommandTask {
		ViewListTask() {
			super(ViewList.this);
		}

		@Override
		protected void onEnd() {
			mHttpCommandTask = null;
		}
	}
}
