/* Stand-in for the IKEv2 VPN engine's state service: a bound service that holds the state and error
 * that CharonVpnService reports, and tells its listeners of every change. */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public class VpnStateService extends Service {
    private final Set<VpnStateListener> mListeners = new HashSet<>();
    private final IBinder mBinder = new LocalBinder();
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;

    public enum State {
        DISABLED, CONNECTING, CONNECTED
    }

    public enum ErrorState {
        NO_ERROR, GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    void setState(State state, ErrorState error) {
        mState = state;
        mError = error;
        // Listeners run at once on the caller's thread, even when nothing changed. The engine's
        // service posts the notification to the main thread instead.
        for (VpnStateListener listener : mListeners) {
            listener.stateChanged();
        }
    }
}
