/*
 * Removes the notification that OpenWifiLogin posts once Wi-Fi is switched off or the Wi-Fi
 * network reports it has disconnected, cancelling by the same resource id. Other broadcasts are
 * ignored. It also offers a static check for an active, unmetered, connected network.
 */
package com.android.settings.wifi.openwifi;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.android.htmlviewer.R;

public class OpenWifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // The state is read from WifiManager at the time of handling, not from the broadcast's
            // extras.
            int state = wifiManager.getWifiState();
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                cancelWifiDisconnectedNotification(context);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State state = networkInfo.getState();
            // Only a fully DISCONNECTED state clears the notification; transitional states such as
            // connecting leave it in place.
            if (state == NetworkInfo.State.DISCONNECTED) {
                cancelWifiDisconnectedNotification(context);
            }
        }
    }

    private void cancelWifiDisconnectedNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This id must match the one OpenWifiLogin uses in showNotification, or the cancel has no
        // effect.
        notificationManager.cancel(R.string.open_wifi_connect_title);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists, is not metered and is connected; the network's
        // type is not checked.
        return networkInfo != null && !connectivityManager.isActiveNetworkMetered() && networkInfo.isConnected();
    }
}
