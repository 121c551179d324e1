/*
 * Stand-in for the WAPS ad and points SDK (com.waps): no ad server can be had here, so the
 * banner is a plain view that says it is one.
 */
package com.waps;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView {
	private final Context context;
	private final LinearLayout container;

	public AdView(Context context, LinearLayout container) {
		this.context = context;
		this.container = container;
	}

	/**
	 * In this stub refreshSeconds is ignored, and each call adds one more fixed banner to the
	 * container.
	 */
	public void DisplayAd(int refreshSeconds) {
		TextView banner = new TextView(context);
		banner.setText("广告");
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.LTGRAY);
		banner.setTextColor(Color.BLACK);
		banner.setMinHeight(48);
		container.addView(banner);
	}
}
