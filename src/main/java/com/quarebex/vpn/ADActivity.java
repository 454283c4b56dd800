/*
 * Shows one interstitial ad as a screen of its own. onCreate asks for an ad, the listener shows it
 * as soon as it has loaded, and closing the ad finishes the activity, so the user returns to the
 * screen that opened this one.
 */
package com.quarebex.vpn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ADActivity extends AppCompatActivity {
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                finish();
            }
        });
        // The load is requested only after the listener is set, so the loaded callback that shows
        // the ad cannot be missed.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
