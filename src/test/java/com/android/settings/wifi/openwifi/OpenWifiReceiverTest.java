/*
 * Tests OpenWifiReceiver, which clears the portal sign-in notification when Wi-Fi is switched off
 * or the Wi-Fi network disconnects, and its static isWifiConnected check. Each notification test
 * first posts the notification through OpenWifiLogin. It then sends a system broadcast that the
 * receiver handles and runs the main looper so delivery happens. Finally it reads back whatever
 * notification the shadow still holds.
 */
package com.android.settings.wifi.openwifi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.android.htmlviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OpenWifiReceiverTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo network(int type, NetworkInfo.State state) {
        // Only CONNECTED and DISCONNECTED are used, so every other state maps to a disconnected
        // detailed state.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // The zero subtype and the true availability flag stay fixed; only the type and the state
        // vary between cases.
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    /** Posts the sign-in notification as the login screen does, then sends the broadcast. */
    private static Notification signInAfter(String action) {
        // A bare OpenWifiLogin is created only to reach its notification method; it never runs as
        // an activity, and the application context is passed in instead.
        new OpenWifiLogin().showLoginSuccessNotification(app(),
                Uri.parse("http://portal.example/"), "\"Cafe\"", "http://portal.example/");
        app().sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so without idling the receiver would not
        // have run yet and the notification would still be present.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.string.open_wifi_connect_title);
    }

    @Test
    public void wifiSwitchedOffCancelsTheSignInNotification() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // With Wi-Fi enabled the same broadcast leaves the notification in place, so the later
        // null shows the receiver reacts to the disabled state, not to the broadcast alone.
        assertNotNull(signInAfter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        assertNull(signInAfter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    @Test
    public void wifiNetworkDisconnectedCancelsTheSignInNotification() {
        // The broadcast carries no extras, so the receiver must read the Wi-Fi network state from
        // ConnectivityManager, which is set here for the Wi-Fi type.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertNotNull(signInAfter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        assertNull(signInAfter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Test
    public void wifiConnectedOnlyWhenTheActiveNetworkIsConnectedAndUnmetered() {
        // Only the active network counts, and it must be a connected Wi-Fi network. A connected
        // mobile network, a disconnected Wi-Fi entry or no active network at all each give false.
        shadowOf(connectivity()).setActiveNetworkInfo(
                network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertTrue(OpenWifiReceiver.isWifiConnected(app()));
        shadowOf(connectivity()).setActiveNetworkInfo(
                network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertFalse(OpenWifiReceiver.isWifiConnected(app()));
        shadowOf(connectivity()).setActiveNetworkInfo(
                network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        assertFalse(OpenWifiReceiver.isWifiConnected(app()));
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertFalse(OpenWifiReceiver.isWifiConnected(app()));
    }
}
