/*
 * Shows the privacy text screen. The activity_privacy layout alone decides what appears, because
 * there is no other logic.
 */
package com.quarebex.vpn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.strongswan.android.R;

public class PrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
    }
}
