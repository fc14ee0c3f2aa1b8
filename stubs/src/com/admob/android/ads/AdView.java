// Stand-in for the ad service's view (an ad service is not rebuilt here): it shows no ad, and a
// request for a fresh ad tells the listener that no ad was received.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void requestFreshAd() {
		if (mListener != null)
			mListener.onFailedToReceiveAd(this);
	}
}
