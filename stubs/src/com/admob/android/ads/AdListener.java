// Stand-in for the ad service's listener (an ad service is not rebuilt here): the four
// callbacks that AndroidV2 overrides.
package com.admob.android.ads;

public interface AdListener {
	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onReceiveRefreshedAd(AdView adView);

	void onFailedToReceiveRefreshedAd(AdView adView);
}
