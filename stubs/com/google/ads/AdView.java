// Stand-in for the ad SDK's AdView: an ad service is not rebuilt here. It shows a plain grey
// banner placeholder and loads nothing.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	/**
	 * Unlike the ad SDK, where this requests an ad, this does nothing.
	 */
	public void loadAd(AdRequest request) {
	}
}
