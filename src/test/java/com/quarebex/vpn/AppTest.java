/*
 * Tests each of the app's user-facing jobs end to end under Robolectric. @Before runs
 * AppStart.boot(), and most tests enter through launch(), passing the launcher and splash to reach
 * the main screen. They click the real views and menu items, let AppStart.runUntil run the app and
 * its VPN service, then check three things: the screen, the intents sent to CharonVpnService, and
 * the state VpnStateService holds. Some tests change the server pool or the app's server list to
 * force failures.
 */
package com.quarebex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.R;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;
import org.strongswan.android.security.LocalCertificateStore;

/** Tests of the app's jobs, each run from the app's start as a user would; AppStart is the phone. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Set by launch(). Tests that never call it, such as the splash tests, leave these null.
     */
    private ActivityController<DrawerActivity> main;
    private ImageButton button;
    private TextView state;

    @Before
    public void boot() throws Exception {
        AppStart.boot();
    }

    /**
     * The button and status text are looked up once. They stay valid while main is only restarted,
     * because the activity is never rebuilt.
     */
    private void launch() {
        main = AppStart.launch();
        button = main.get().findViewById(R.id.img_btn_Connect);
        state = main.get().findViewById(R.id.text_state);
    }

    /** Taps the button and returns the start of CharonVpnService that the tap leads to. */
    private Intent tap() throws Exception {
        // The index is taken from the count before the tap, so an earlier recorded start is not
        // mistaken for this one. If runUntil times out, the get throws IndexOutOfBoundsException.
        int starts = AppStart.vpnStarts.size();
        button.performClick();
        AppStart.runUntil(() -> AppStart.vpnStarts.size() > starts);
        return AppStart.vpnStarts.get(starts);
    }

    /** Lets time pass a frame at a time, as on a screen. */
    private static void passSeconds(int seconds) {
        // Fifty frames of 20 ms make one second; for example, passSeconds(2) idles 100 times.
        for (int i = 0; i < seconds * 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void splashFadesInItsTitleThenOpensTheMainScreen() {
        // With the Choreographer paused, animation frames advance only when looper time passes, so
        // the fade moves in step with passSeconds.
        ShadowChoreographer.setPaused(true);
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        TextView title = first.findViewById(R.id.text_first);
        // The title starts in this mask colour and must fade to white. At 1 s it is in between,
        // and by 3 s it is white.
        int mask = Color.parseColor("#00796B");
        assertEquals(mask, title.getCurrentTextColor());
        passSeconds(1);
        assertNotEquals(mask, title.getCurrentTextColor());
        assertNotEquals(Color.WHITE, title.getCurrentTextColor());
        passSeconds(2);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        // No start by 3 s but one by 4 s pins the splash's delay to that window. The splash also
        // finishes itself.
        assertNull(shadowOf(first).getNextStartedActivity());
        passSeconds(1);
        assertEquals(DrawerActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void splashRefusesAChineseLocaleOrSim() {
        // First the language "zh" alone must be refused. Then, with English restored, the SIM
        // country "cn" must be refused too, so either signal is enough.
        RuntimeEnvironment.setQualifiers("zh");
        assertRefused();
        RuntimeEnvironment.setQualifiers("en");
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("cn");
        assertRefused();
    }

    private static void assertRefused() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Not support your region", message(dialog));
        // Five seconds pass, more than the usual splash delay, yet the main screen must not start.
        // Only the dialog's positive button then closes the splash.
        passSeconds(5);
        assertNull(shadowOf(first).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
    }

    @Test
    public void drawerOpensTheThreeTextScreensAndBackLeavesTheApp() throws Exception {
        launch();
        // A navigation icon shows the toolbar can open the drawer.
        assertNotNull(((Toolbar) main.get().findViewById(R.id.tl_custom)).getNavigationIcon());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Tap to Connect", state.getText().toString());

        ListView menu = main.get().findViewById(R.id.lv_left_menu);
        // Rows 0, 1 and 2 of the drawer list are matched by position with these screens and their
        // text resources.
        Class<?>[] screens = {PrivacyActivity.class, TERMActivity.class, aboutActivity.class};
        int[] texts = {R.string.privacy_text, R.string.terms_text, R.string.about_text};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(menu).performItemClick(i);
            // asSubclass gives open() the Class<? extends Activity> its type bound needs.
            Activity screen = AppStart.open(main, screens[i].asSubclass(Activity.class)).get();
            // The clicked row's text must also be the opened screen's title.
            assertEquals(screen.getTitle(), menu.getItemAtPosition(i));
            // The screen's layout root is the first child of the content frame, and it must be the
            // text view itself.
            TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(screen.getString(texts[i]), text.getText().toString());
            // Brings the main screen back to the front, as leaving the text screen would, before
            // the next row is clicked.
            main.restart().start().resume();
        }

        // Back on the main screen must move the task to the background instead of finishing the
        // activity.
        main.get().onBackPressed();
        assertTrue(shadowOf(main.get()).isTaskMovedToBack());
    }

    @Test
    public void tapConnectsToTheServerAndTapAgainDisconnects() throws Exception {
        launch();
        // A non-null prepare result makes the app ask for consent by starting this very intent.
        // The wait below compares by identity.
        Intent consent = new Intent();
        ShadowVpnService.setPrepareResult(consent);
        button.performClick();
        AppStart.runUntil(() -> shadowOf(main.get()).peekNextStartedActivity() == consent);
        // Refusing consent must start no VPN service and leave the button usable.
        shadowOf(main.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main.get().getApplication()).peekNextStartedService());
        assertEquals(View.VISIBLE, button.getVisibility());

        // With permission given, the tap goes straight on: the connecting text and spinner show at
        // once. The button is hidden until the attempt ends, which the wait detects.
        ShadowVpnService.setPrepareResult(null);
        button.performClick();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.text_connecting).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.progress_con).getVisibility());
        AppStart.runUntil(() -> button.getVisibility() == View.VISIBLE);
        Intent start = AppStart.vpnStarts.get(0);
        assertEquals("127.0.0.2", start.getStringExtra("gateway"));
        assertEquals("test", start.getStringExtra("username"));
        // The CA file the pool serves must reach the VPN start as the alias the local certificate
        // store keeps it under.
        X509Certificate served = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("stubs/server/ca.cert.pem"));
        assertEquals(new LocalCertificateStore().getCertificateAlias(served), start.getStringExtra("certificate"));
        assertEquals(State.CONNECTED, AppStart.state.getState());
        assertEquals("Tap to Disconnect", state.getText().toString());
        // While connected, the button shows the off image because a tap now disconnects. After
        // disconnecting, it shows on.
        assertEquals(R.drawable.off, shadowOf(button.getBackground()).getCreatedFromResId());

        // A disconnect is a CharonVpnService start carrying no extras at all.
        assertNull(tap().getExtras());
        assertEquals("Tap to Connect", state.getText().toString());
        assertEquals(R.drawable.on, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(State.DISABLED, AppStart.state.getState());
    }

    @Test
    public void offlineOrAnythingButACertificateIsWaitedOutAndRetriedTillClosed() throws Exception {
        // Reflection swaps the first name in the app's private static server list for one under
        // .invalid, a domain reserved never to resolve. The pool also serves no certificate, so
        // the app can neither resolve the server nor fetch a certificate.
        Field domains = MyVPNProfile.class.getDeclaredField("Domain_list");
        domains.setAccessible(true);
        String[] names = (String[]) domains.get(null);
        String name = names[0];
        names[0] = "offline.invalid";
        AppStart.servers.certificate = null;
        launch();
        button.performClick();
        // Three ten-second waits pass with nothing expected. The real name is restored after the
        // first wait, but no certificate is served (404), so the app must keep trying instead of
        // giving up.
        for (int i = 0; i < 3; i++) {
            AppStart.runUntil(() -> false);
            names[0] = name;
        }
        // A body that does not parse as a certificate must still lead to a VPN start, but with no
        // certificate alias. That start ends in GENERIC_ERROR.
        AppStart.servers.certificate = "not a certificate".getBytes();
        AppStart.runUntil(() -> AppStart.state.getErrorState() != ErrorState.NO_ERROR);
        assertNull(AppStart.vpnStarts.get(0).getStringExtra("certificate"));
        assertEquals(ErrorState.GENERIC_ERROR, AppStart.state.getErrorState());

        // With the real certificate served again, the app must retry on its own after the error
        // and reach CONNECTED.
        AppStart.servers.load(AppStart.STUBS);
        AppStart.runUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(State.CONNECTED, AppStart.state.getState());

        // Disconnect, then connect with a bad certificate so a retry is pending. Once the main
        // screen is destroyed, ten more seconds must bring no further VPN start.
        tap();
        AppStart.servers.certificate = "not a certificate".getBytes();
        tap();
        main.pause().stop().destroy();
        int starts = AppStart.vpnStarts.size();
        AppStart.runUntil(() -> false);
        assertEquals(starts, AppStart.vpnStarts.size());
    }

    @Test
    public void chosenCountryIsShownAndConnectedTo() throws Exception {
        launch();
        Toolbar toolbar = main.get().findViewById(R.id.tl_custom);
        // The toolbar's choose item opens the country list.
        toolbar.getMenu().performIdentifierAction(R.id.mbtn_choose, 0);
        ActivityController<ChooseActivity> choose = AppStart.open(main, ChooseActivity.class);
        RecyclerView list = choose.get().findViewById(R.id.Rec_choose);
        // Five servers are listed. Row 0, the current choice, shows the tick image, and the other
        // rows have no image.
        assertEquals(5, list.getChildCount());
        ImageView usTick = list.getChildAt(0).findViewById(R.id.vpn_item_state);
        assertEquals(R.drawable.corrent, shadowOf(usTick.getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.vpn_item_state)).getDrawable());

        // Clicking row 1 sets the static choice to 1 and closes the list. Back on the main screen,
        // the toolbar icon must be uk and the next connection must go to 127.0.0.3.
        list.getChildAt(1).performClick();
        assertTrue(choose.get().isFinishing());
        assertEquals(1, MyVPNProfile.choose);
        choose.pause().stop().destroy();
        main.restart().start().resume();
        assertEquals(R.drawable.uk, shadowOf(toolbar.getMenu().findItem(R.id.mbtn_choose).getIcon()).getCreatedFromResId());
        assertEquals("127.0.0.3", tap().getStringExtra("gateway"));
    }

    @Test
    public void adShowsOnComingBackAndTheAdItemOpensAnAdScreen() throws Exception {
        launch();
        Toolbar toolbar = main.get().findViewById(R.id.tl_custom);
        Dialog last = null;
        // Each of two round trips to the country list must show a new ad on return. last carries
        // the previous ad dialog so a repeat of the old one is caught.
        for (int i = 0; i < 2; i++) {
            toolbar.getMenu().performIdentifierAction(R.id.mbtn_choose, 0);
            AppStart.open(main, ChooseActivity.class).pause().stop().destroy();
            main.restart().start().resume();
            last = closeNewAd(last);
        }

        // The ad item opens ADActivity. Its ad appears after one looper turn, and closing that ad
        // must finish the screen.
        toolbar.getMenu().performIdentifierAction(R.id.btn_ad, 0);
        ADActivity screen = AppStart.open(main, ADActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        closeNewAd(last);
        assertTrue(screen.isFinishing());
    }

    private static Dialog closeNewAd(Dialog last) {
        // If the newest dialog is still last, no new ad was shown. The idle after dismiss lets the
        // dismiss listener run, which ADActivity answers with finish().
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotSame(last, ad);
        assertTrue(ad.isShowing());
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    @Test
    public void addressInChinaIsRefusedAndDisconnected() throws Exception {
        // The pool answers country queries by the caller's address, here 127.0.0.1. Mapping it to
        // China must make the app refuse right after launch, with no tap: it sends a disconnect
        // start without extras and shows the region dialog.
        AppStart.servers.countries.put("127.0.0.1", new String[]{"CN", "China"});
        launch();
        AppStart.runUntil(() -> !AppStart.vpnStarts.isEmpty());
        assertNull(AppStart.vpnStarts.get(0).getExtras());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("Not support your region", message(refusal));

        // After the dialog is dismissed, a tap must bring a fresh refusal instead of connecting,
        // and the connecting text stays hidden.
        refusal.dismiss();
        button.performClick();
        AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != refusal);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, main.get().findViewById(R.id.text_connecting).getVisibility());
    }
}
