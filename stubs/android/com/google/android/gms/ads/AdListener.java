/* Stand-in for the mobile ads SDK's listener: the two callbacks the app uses. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
