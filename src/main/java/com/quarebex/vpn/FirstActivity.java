/*
 * Splash screen that fades in a text and then opens DrawerActivity. It does so only if the device
 * language is not Chinese and the SIM country is not cn, hk or tw. The check happens once in
 * onCreate, and it leads either to the region dialog, whose OK closes this screen, or to the timer
 * that opens the main screen, never both.
 */
package com.quarebex.vpn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.strongswan.android.R;

public class FirstActivity extends AppCompatActivity {
    private FadeInTextView text_first;
    private int count =0;
    public Handler handler;
    private Runnable runnable;
    private static final int CHINA_USER = 1;
    private static boolean NOT_CHINA =true;
    private boolean isSimZh = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        final Intent intent = new Intent(this, DrawerActivity.class);
        findview();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM provider's country as a lowercase ISO code, compared against the three codes
        // below.
        String c = tm.getSimCountryIso();

        if (c.equals("cn") || c.equals("hk") || c.equals("tw")){
            isSimZh = true;
        }
        handler  = new Handler();
        // Fires every 1000 ms: the first three ticks raise count from 0 to 3, and the fourth tick,
        // about four seconds after posting, opens DrawerActivity and finishes the splash.
        runnable = new Runnable() {
            public  void run() {
                if (count >= 3 && NOT_CHINA && !isSimZh){
                    startActivity(intent);
                    finish();
                }
                else {
                    count ++;
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // Either condition shows only the dialog, so the timer is never posted for these devices.
        if(isZh() || isSimZh){
            show_dialog();
        }
        else {
            handler.postDelayed(runnable,1000);
        }
        text_first.setFadeInDuration(2000);
        text_first.setFadeInMaskColor(Color.parseColor("#00796B"));

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending tick so DrawerActivity is not started after the splash is destroyed.
        handler.removeCallbacks(runnable);
    }
    private void findview(){

        text_first = findViewById(R.id.text_first);
    }

    private void show_dialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Sorry!!");
        ad.setIcon(R.drawable.on);
        ad.setMessage("Not support your region");

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        ad.show();
    }
    private boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        // Tests the language code's ending, so plain "zh" matches.
        return locale.getLanguage().endsWith("zh");
    }

}
