package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The caller's picture on the incoming call screen.
 */
public class AvatarWithShadow extends ImageView {
	public AvatarWithShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
