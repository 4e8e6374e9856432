/*
 * Stand-in for the AdsMogo ad SDK's banner layout, which no registry here serves. Ads are not
 * rebuilt: this is a plain layout that inflates from XML and shows no ad.
 */
package com.adsmogo.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdsMogoLayout extends LinearLayout {

	public AdsMogoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Releases the SDK's shared state; the stand-in holds none. */
	public static void clear() {
	}

	/** Stops the banner's refresh thread; the stand-in runs none. */
	public void clearThread() {
	}
}
