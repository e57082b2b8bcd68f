// Stand-in for the AdMob SDK: the ad view of the layouts. It loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An empty view. With wrap_content it takes no room; with a fixed size it stays blank. It reads
 * no layout attributes.
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	/**
	 * Takes the request and shows nothing.
	 */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Holds nothing to release.
	 */
	public void destroy() {
	}
}
