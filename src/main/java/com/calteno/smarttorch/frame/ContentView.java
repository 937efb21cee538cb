package com.calteno.smarttorch.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteno.smarttorch.R;

/**
 * One door phone card of the home list; the tag is set on the card and on its down button.
 */
public class ContentView {
	private View view;
	private ImageView image, bt_down;
	private TextView name, mac;

	public ContentView(Context context, int tag) {
		view = View.inflate(context, R.layout.content_view, null);
		image = (ImageView) view.findViewById(R.id.dp_image);
		name = (TextView) view.findViewById(R.id.dp_name);
		mac = (TextView) view.findViewById(R.id.dp_mac);
		bt_down = (ImageView) view.findViewById(R.id.dp_down);
		view.setTag(Integer.valueOf(tag));
		bt_down.setTag(Integer.valueOf(tag));
	}

	public void SetName(String text) {
		name.setText(text);
	}

	public void SetMac(String text) {
		mac.setText(text);
	}

	public void SetImage(Drawable drawable) {
		image.setImageDrawable(drawable);
	}

	public void SetButtonDown(View.OnClickListener listener) {
		bt_down.setOnClickListener(listener);
	}

	public void SetlayoutDown(View.OnClickListener listener) {
		view.setOnClickListener(listener);
	}

	/** The card of an empty list: no picture. */
	public void SetNoView() {
		image.setVisibility(View.GONE);
	}

	public void SetButtonHidden(boolean hidden) {
		bt_down.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	public View getView() {
		return view;
	}
}
