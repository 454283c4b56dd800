/* Stand-in for the mobile ads SDK's interstitial ad, with no network: loadAd makes an ad ready on the
 * next turn of the main loop, and show() shows it as a plain dialog whose closing tells onAdClosed. */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener = new AdListener() {
    };
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * The request is ignored and every load succeeds. The SDK fetches over the network and can
     * fail with onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoaded = true;
            mAdListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            new AlertDialog.Builder(mContext).setTitle("Ad").setMessage(mAdUnitId).setPositiveButton("Close", null)
                    .setOnDismissListener(dialog -> mAdListener.onAdClosed()).show();
        }
    }
}
