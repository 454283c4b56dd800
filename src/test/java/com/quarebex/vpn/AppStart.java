/*
 * Drives the app under Robolectric as a phone would, for its own test and for AppTest. boot() must
 * run first in each test: it readies the local server pool, resets the app's static choices, binds
 * a fresh VpnStateService and clears the record of VPN starts. launch() then runs the splash into
 * the main screen, and open() follows each activity start. runUntil() advances the main looper
 * and, along the way, runs every CharonVpnService start the app asks for, adding each one to
 * vpnStarts for tests to inspect.
 */
package com.quarebex.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.R;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import pool.ServerPool;

/**
 * The app's start under Robolectric, which plays the phone: mvn -B -ntp test -Dtest=AppStart
 * Its static methods are the phone's part, which the tests use too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Folder holding the pool's certificate, country table and hosts list. It is resolved against
     * the working directory the tests run in.
     */
    static final Path STUBS = Paths.get("stubs/server");
    static ServerPool servers;
    /**
     * The instance that boot() binds. Tests read the connection state and error from it after the
     * app and CharonVpnService have acted.
     */
    static VpnStateService state;
    /** Each start of CharonVpnService that the phone has run, in order. */
    static final List<Intent> vpnStarts = new ArrayList<>();
    /**
     * One CharonVpnService per boot. It is built on the first start that runUntil sees and reused
     * for later starts, as Android keeps a single instance of a started service.
     */
    private static ServiceController<CharonVpnService> charon;

    /** A new process on a phone that reaches the stand-in servers, with the VPN permission given. */
    static void boot() throws IOException {
        // The pool's HTTP servers are started once per JVM and stay bound. Starting again would
        // bind the same addresses a second time. Later boots only reread the files, which undoes
        // any test's changes to the certificate or the countries.
        if (servers == null) {
            servers = ServerPool.start(STUBS);
        } else {
            servers.load(STUBS);
        }
        // Static fields outlive a test in the same JVM. This puts the server choice back to the
        // first entry and the app's connected flag back to off.
        MyVPNProfile.choose = 0;
        DrawerActivity.VPNstate = false;
        charon = null;
        vpnStarts.clear();
        // A null result makes VpnService.prepare report the permission as already given, so no
        // consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not start bound services by itself. The state service is therefore
        // built by hand, and its binder is returned for any bind to it, so the app and
        // CharonVpnService share this one instance.
        state = Robolectric.setupService(VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), state.onBind(null));
    }

    /** Opens the app from its launcher icon and lets the splash run into the main screen. */
    static ActivityController<DrawerActivity> launch() {
        // setup() takes the splash through create, start and resume, as a launcher tap would.
        ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
        // Four seconds of looper time covers the splash's fade and its delayed start of the main
        // screen, which AppTest observes between three and four seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return open(first, DrawerActivity.class);
    }

    /** Opens the activity that `from` has started, as Android does: `from` stops. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        // The intent is removed from the queue as it is read, so a second open for the same start
        // finds none. If nothing was started, next is null and the assertion line throws.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Stopping from keeps Android's order and lets callers bring it back later with
        // restart().start().resume().
        from.pause().stop();
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Lets the phone run, the services that the app starts included, until done or ten seconds pass. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Each round sleeps 20 ms of real time, so other threads can make progress, then idles 100
        // ms of looper time. One hundred rounds make the ten seconds: 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Intent intent;
            // Drains every service start queued so far. Starts of any service other than
            // CharonVpnService are dropped without being run.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // VpnStateService is already running: boot() bound it.
                if (intent.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                    if (charon == null) {
                        charon = Robolectric.buildService(CharonVpnService.class, intent).create();
                    }
                    // startId counts from 0 in order of starts. The intent is added to vpnStarts
                    // only after the service has handled it, so a caller waiting on the list size
                    // sees the start once its effect on VpnStateService is done.
                    charon.withIntent(intent).startCommand(0, vpnStarts.size());
                    vpnStarts.add(intent);
                }
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void start() throws IOException {
        // Prints what the main screen shows instead of asserting, so this test fails only if the
        // app cannot start.
        boot();
        DrawerActivity main = launch().get();
        Toolbar toolbar = main.findViewById(R.id.tl_custom);
        System.out.println("Toolbar: " + toolbar.getTitle());
        System.out.println("Button: " + ((TextView) main.findViewById(R.id.text_state)).getText());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Toolbar item: " + menu.getItem(i).getTitle());
        }
    }
}
