package com.socdm.d.adgeneration;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

// Plain stand-in for the ad banner SDK's banner view (no ad service here): a grey bar with
// the word 広告 that loads nothing; start() shows it and pause() hides it.
public class ADG extends TextView {
	public enum AdFrameSize { SP }

	public ADG(Context context) {
		super(context);
		setText("広告");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.GRAY);
		setVisibility(View.GONE);
	}

	public void setLocationId(String locationId) {
	}

	// SP is the 320x50dp frame
	public void setAdFrameSize(AdFrameSize size) {
		float density = getResources().getDisplayMetrics().density;
		setWidth((int) (320 * density));
		setHeight((int) (50 * density));
	}

	public void setReloadWithVisibilityChanged(boolean reload) {
	}

	public void setAdListener(ADGListener listener) {
	}

	public void start() {
		setVisibility(View.VISIBLE);
	}

	public void pause() {
		setVisibility(View.GONE);
	}
}
