// Stand-in for the ad service's interstitial: no network. Its load reports finished to the
// listener on the main thread after loadAd returns; show shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private AdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignores the id; the real loadAd throws if none was set.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			mLoaded = true;
			if (mListener != null) {
				mListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
	}
}
