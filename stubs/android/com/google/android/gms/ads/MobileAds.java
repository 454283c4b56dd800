/* Stand-in for the mobile ads SDK (com.google.android.gms.ads): no network, nothing to set up. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing, unlike the SDK's initialize.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
