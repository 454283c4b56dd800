/* Stand-in for the IKEv2 VPN engine's VpnService; it builds no tunnel. Given a profile, it reports to
 * VpnStateService CONNECTED, or an error if the profile lacks a gateway, trusted CA or needed login.
 * Without one, it disconnects. */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

public class CharonVpnService extends VpnService {
    private VpnStateService mService;
    private boolean mPending;
    private Bundle mNextProfile;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            applyNextProfile();
        }

        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onCreate() {
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mNextProfile = intent == null ? null : intent.getExtras();
        mPending = true;
        applyNextProfile();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unbindService(mServiceConnection);
    }

    /** Waits for VpnStateService: the binding answers later than the first start. */
    private void applyNextProfile() {
        if (mService == null || !mPending) {
            return;
        }
        mPending = false;
        Bundle p = mNextProfile;
        if (p == null) {
            mService.setState(State.DISABLED, ErrorState.NO_ERROR);
            return;
        }
        mService.setState(State.CONNECTING, ErrorState.NO_ERROR);
        boolean needsPassword = p.getBoolean("org.strongswan.android.MainActivity.REQUIRES_PASSWORD");
        // Only the profile's fields are checked. No IKE exchange takes place, so unlike the
        // engine, nothing is ever sent to the gateway.
        if (TextUtils.isEmpty(p.getString("gateway"))
                || TrustedCertificateManager.getInstance().getCACertificateFromAlias(p.getString("certificate")) == null
                || needsPassword && (TextUtils.isEmpty(p.getString("username")) || TextUtils.isEmpty(p.getString("password")))) {
            mService.setState(State.DISABLED, ErrorState.GENERIC_ERROR);
        } else {
            mService.setState(State.CONNECTED, ErrorState.NO_ERROR);
        }
    }
}
