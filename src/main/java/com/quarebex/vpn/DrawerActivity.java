/*
 * Main screen: a toggle button drives an IKEv2 VPN connection, a side drawer opens privacy, terms
 * and about pages, and the toolbar menu opens the location chooser or an ad page. Tapping connect
 * starts a worker thread that resolves the chosen server and opens its CA certificate, then posts
 * CONNECT to message_handler. That handler builds the profile, asks the system for VPN permission
 * and starts CharonVpnService with the profile as extras. Meanwhile VPN_runnable polls the bound
 * VpnStateService every second until it reports CONNECTED, and a geolocation lookup at start-up
 * can set CHINA, after which the button only shows the region dialog.
 */
package com.quarebex.vpn;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.strongswan.android.R;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;

public class DrawerActivity extends AppCompatActivity implements VpnStateService.VpnStateListener {

    /**
     * Bundle key for the flag that tells whether the profile needs a user name and password.
     */
    private static final String PROFILE_REQUIRES_PASSWORD  = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";
    /**
     * Set by prepareVpnService so onActivityResult can still attach the profile to the service
     * intent after the system permission screen returns.
     */
    private Bundle mProfileInfo;
    /**
     * PREPARE_VPN_SERVICE is the request code for the permission activity; CONNECT and CHINA_USER
     * are the message codes handled by message_handler.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    private static final int CONNECT = 1;
    private static final int CHINA_USER = 2;
    private Intent intent;
    private DrawerLayout mDrawerLayout;
    private ListView lvLeftMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar toolbar;
    private Intent term_intent,about_intent,privacy_intent;
    private MenuItem chooseItem;
    private ImageButton btn_connect;
    private TextView  text_state,text_connecting;
    /**
     * Mirrors whether the UI is in its connected state: set only by VPNState_Connected, cleared by
     * VPNState_Disconnect, and it decides what the button does.
     */
    public static boolean VPNstate = false;
    private ProgressBar progressBar;
    /**
     * Written by readData on the lookup thread and read on the main thread by the button handler.
     */
    private boolean CHINA = false;
    /**
     * Set once the chooser has been opened, so onRestart knows chooseItem has been assigned before
     * changing its icon.
     */
    private boolean chooseOpened = false;
    private MenuAdapter menuAdapter;
    private InterstitialAd mInterstitialAd;

    public static VpnProfile vpn;

    private VpnStateService mService;
    private Runnable VPN_runnable;
    /**
     * Created during construction on the main thread, so VPN_runnable runs on the UI thread and
     * may update views.
     */
    private Handler VPN_handler = new Handler();
    private Handler message_handler ;
    /**
     * The service arrives asynchronously after bindService; until then mService is null, which is
     * why the lifecycle methods check it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder)service).getService();
            // Registering here covers the first start, since onStart may run before the binding
            // completes and then skips registration.
            mService.registerListener(DrawerActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // Loads the first interstitial; the close listener reloads after each showing so one can
        // be ready for the next onRestart.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        findViews();
        bindService(new Intent(this, VpnStateService.class), this.mServiceConnection, Service.BIND_AUTO_CREATE);
        // Loads the trusted certificate store off the main thread.
        new LoadCertificatesTask().execute();
        toolbar.setTitle("VPN Monster");
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                toolbar,                 /* nav drawer icon to replace 'Up' caret */
                R.string.open,  /* "open drawer" description */
                R.string.close  /* "close drawer" description */
        ) {
            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };
        lvLeftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions map to the intents built in findViews: 0 privacy, 1 terms, 2 about;
                // any other position does nothing.
                switch (i) {
                    case 0:
                        startActivity(privacy_intent);
                        break;
                    case 1:
                        startActivity(term_intent);
                        break;
                    case 2:
                        startActivity(about_intent);
                        break;
                }
            }
        });
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        menuAdapter = new MenuAdapter(getApplicationContext());
        lvLeftMenu.setAdapter(menuAdapter);
        // Created on the main thread, so messages sent from the worker threads in init_VPNProfile
        // and readData are handled on the UI thread, where views, dialogs and activities may be
        // used.
        message_handler = new Handler(){
            @Override
            public void handleMessage(Message message){

                switch(message.what){
                    case CONNECT:
                        System.out.println("zxzxzxzx");
                        // CONNECT is sent only after load_ip and load_stream have returned, so the
                        // server address and certificate stream are in place for the profile.
                        vpn = MyVPNProfile.getMyVPNProfile();
                        startVPN(vpn);
                        break;
                    case CHINA_USER:
                        // Shows the region dialog and resets the button; pressing OK in the dialog
                        // finishes the activity.
                        show_dialog();
                        VPNState_Disconnect();
                        break;
                }
            }
        };
        // Called only after message_handler exists, because the lookup thread posts to it.
        is_China_User();
        // Polling loop: on CONNECTED it updates the UI and stops rescheduling. On an error state
        // it starts a new connect attempt and checks again in 1000 ms, so each tick while the
        // error lasts starts another loading thread. Otherwise it simply checks again in 1000 ms.
        VPN_runnable = new Runnable(){
            public  void run(){
                if (mService.getState() == VpnStateService.State.CONNECTED){
                    VPNState_Connected();
                    return;

                }
                else if (mService.getErrorState() != VpnStateService.ErrorState.NO_ERROR){
                    init_VPNProfile();
                    VPNState_Connect();
                    VPN_handler.postDelayed(this, 1000);
                    return;
                }
                VPN_handler.postDelayed(this, 1000);
            }
        };
        btn_connect.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A region match from readData takes priority over the connection state.
                        if (CHINA) {
                            show_dialog();
                        } else {
                            // Not connected: show progress, load server data on a worker thread
                            // and start polling after one second. Connected: restore the button
                            // and stop the VPN.
                            if (!VPNstate) {
                                init_VPNProfile();
                                VPNState_Connect();
                                VPN_handler.postDelayed(VPN_runnable, 1000);

                            } else {
                                VPNState_Disconnect();
                            }
                        }
                    }
                }
        );
    }
    /**
     * Runs on its own thread because network access is not allowed on the Android main thread; any
     * failure, such as no network or an unexpected reply, leaves CHINA false.
     */
    private void is_China_User(){
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    readData();
                }catch (Exception e){
                    System.out.println("Can not get json");
                }

            }

        }).start();
    }


    /**
     * Restores the tap-to-connect look and clears VPNstate; the polling runnable is not touched
     * here.
     */
    private  void VPNState_Disconnect(){
        text_state.setText("Tap to Connect");
        btn_connect.setBackgroundResource(R.drawable.on);
        stopvpn();
        VPNstate = false;
    }
    /**
     * Hides the button while connecting, so it can't be tapped again until VPNState_Connected or a
     * refused permission brings it back.
     */
    private  void VPNState_Connect(){
        btn_connect.setVisibility(View.GONE);
        text_state.setVisibility(View.GONE);
        text_connecting.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }
    /**
     * The only place VPNstate becomes true, reached from VPN_runnable once the service reports
     * CONNECTED.
     */
    private void VPNState_Connected(){
        text_connecting.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        text_state.setText("Tap to Disconnect");
        btn_connect.setBackgroundResource(R.drawable.off);
        btn_connect.setVisibility(View.VISIBLE);
        text_state.setVisibility(View.VISIBLE);
        VPNstate = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending polls so none runs against views or the service after the activity is
        // gone.
        VPN_handler.removeCallbacks(VPN_runnable);
        // Unbinds only when a connection was delivered; mService is null before onServiceConnected
        // or after a disconnect.
        if (mService != null) {
            unbindService(this.mServiceConnection);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Listener registration follows visibility: added here and removed in onStop.
        if (mService != null) {
            mService.registerListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mService != null) {
            mService.unregisterListener(this);
        }
    }
    /**
     * Copies gateway, credentials, certificate alias and the user/pass flag into a Bundle that
     * becomes the extras CharonVpnService receives.
     */
    private void startVPN(VpnProfile profile) {
        final Bundle profileInfo = new Bundle();
        profileInfo.putString("gateway",  profile.getGateway());
        profileInfo.putString("username", profile.getUsername());
        profileInfo.putString("password", profile.getPassword());
        profileInfo.putBoolean(PROFILE_REQUIRES_PASSWORD,
                profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        profileInfo.putString("certificate", profile.getCertificateAlias());
        startVpnProfile(profileInfo);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bar_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case R.id.mbtn_choose:
                intent = new Intent(this, ChooseActivity.class);
                // Kept so onRestart can set this menu item's icon to the chosen flag.
                chooseItem = item;
                chooseOpened = true;
                startActivity(intent);
                return true;
            case R.id.btn_ad:
                intent = new Intent(this, ADActivity.class);
                startActivity(intent);
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onRestart(){
        super.onRestart();
        if (mService != null) {
            mService.registerListener(this);
        }
        // Example: after the user picks row 1, the menu icon becomes drawables[1], the uk flag;
        // this also runs after returning from any other screen once the chooser has been opened.
        if (chooseOpened){
            chooseItem.setIcon(ChooseRecylerAdapter.drawables[MyVPNProfile.choose]);
        }
        // Shows the preloaded interstitial on every restart of this activity, if one is ready.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }
    private void startVpnProfile(Bundle profileInfo) {
        prepareVpnService(profileInfo);
    }

    /**
     * VpnService.prepare returns an Intent while the user still has to grant VPN permission and
     * null once it is granted. In the null case the OK result path runs directly, and an
     * IllegalStateException ends the attempt with no UI change.
     */
    protected void prepareVpnService(Bundle profileInfo) {
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            return;
        }
        // Saved before either path, because both end in onActivityResult, which reads it.
        mProfileInfo = profileInfo;
        if (intent != null) {
            try {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
            }
        } else {
            onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Loads the shared trusted certificate manager in the background and shows the window's
     * indeterminate progress while it loads; the returned manager is not used.
     */
    private class LoadCertificatesTask extends AsyncTask<Void, Void, TrustedCertificateManager> {
        protected void onPreExecute() {
            DrawerActivity.this.setProgressBarIndeterminateVisibility(true);
        }

        protected TrustedCertificateManager doInBackground(Void... params) {
            return TrustedCertificateManager.getInstance().load();
        }

        protected void onPostExecute(TrustedCertificateManager result) {

            DrawerActivity.this.setProgressBarIndeterminateVisibility(false);
        }
    }
    private void startVpnProfile(Intent intent, VpnProfile vpn) {

    }


    /**
     * Any result other than OK (for example a refused permission) stops polling and brings back
     * the connect button. With OK, the saved profile goes as extras to CharonVpnService.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            VPN_handler.removeCallbacks(VPN_runnable);
            text_connecting.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            btn_connect.setVisibility(View.VISIBLE);
            text_state.setVisibility(View.VISIBLE);
            return;
        }
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtras(mProfileInfo);
        startService(intent);
    }

    @Override
    public void stateChanged() {

    }
    public void stopvpn(){
        Intent intent = new Intent(this, CharonVpnService.class);
        startService(intent);
    }
    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the activity and its service
        // binding stay alive.
        moveTaskToBack(false);

    }
    /**
     * load_ip and load_stream block and retry every second until they succeed, so they run on a
     * worker thread; CONNECT is posted only after both return.
     */
    private void init_VPNProfile(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 子线程必须要在run中运行的
                MyVPNProfile.load_ip();
                MyVPNProfile.load_stream();
                Message message = new Message();
                message.what = CONNECT;
                message_handler.sendMessage(message);
            }
        }).start();
    }
    private void findViews(){

        // Built once here and reused by every drawer click.
        privacy_intent = new Intent(this, PrivacyActivity.class);
        term_intent = new Intent(this, TERMActivity.class);
        about_intent = new Intent(this, aboutActivity.class);
        toolbar = findViewById(R.id.tl_custom);
        mDrawerLayout = findViewById(R.id.dl_left);
        lvLeftMenu = findViewById(R.id.lv_left_menu);
        btn_connect = findViewById(R.id.img_btn_Connect);
        text_state = findViewById(R.id.text_state);
        text_connecting = findViewById(R.id.text_connecting);
        progressBar = findViewById(R.id.progress_con);
    }

    /**
     * Reads the whole reply into one string, strips backslashes, then parses it as JSON. If
     * country_code is "CN" or country_name is "China", it sets CHINA and posts CHINA_USER; a
     * missing key throws to the caller, where the thread catches it.
     */
    public void readData() throws Exception
    {
        String result = "";
        URL url= new URL("http://freegeoip.net/json/");
        HttpURLConnection conn= (HttpURLConnection) url.openConnection();
        InputStream is = conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        String line = null;
        while ((line=br.readLine())!=null) {
            result=result+line;
        }
        if (is!=null) {
            is.close();
        }
        // The regex matches one literal backslash, and the loop below rejoins the pieces, so for
        // example a\b\c becomes abc.
        String[] strs = result.split("\\\\");

        StringBuffer sb = new StringBuffer("");
        for (int i=0;i<strs.length;i++) {
            sb.append(strs[i]);
        }
        JSONObject object = new JSONObject(sb.toString());

        String code = object.getString("country_code");
        String name = object.getString("country_name");

        if (code.equals("CN") || name.equals("China")){
            Message message = new Message();
            message.what = CHINA_USER;
            CHINA = true;
            message_handler.sendMessage(message);
        }
    }
    private void show_dialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Sorry!!");
        ad.setIcon(R.drawable.on);
        ad.setMessage("Not support your region");

        // OK closes the activity, so a matched user cannot stay on this screen.
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        ad.show();
    }
}
