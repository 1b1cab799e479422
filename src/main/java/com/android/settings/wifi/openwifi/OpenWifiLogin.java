/*
 * Hosts a login web page for the Wi-Fi network the device is connected to, opened by an intent
 * that carries the page URL as data and the network SSID as an extra. Setup goes ahead only when
 * that SSID matches the connected network's saved configuration; otherwise the activity finishes.
 * Links in the page are routed: apk downloads go to the browser app, and non-web schemes are
 * launched as intents. Other navigations load in place and post a notification that reopens this
 * screen. Cancel, OK and Back move the task to the background instead of finishing, and a new
 * intent for a different SSID runs setup again. OpenWifiReceiver cancels the notification using
 * the same id.
 */
package com.android.settings.wifi.openwifi;

import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.htmlviewer.R;

import java.util.List;

import miui.app.Activity;

public class OpenWifiLogin extends Activity {
    private static final String TAG = "OpenWifiLogin";

    /**
     * Saved configuration of the connected network, set by initOpenWifiLogin and read by the link
     * handler and onNewIntent.
     */
    private WifiConfiguration mConnectWifiConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_no_security_login);
        ActionBar actionBar = getActionBar();
        // The custom title view must be installed before initOpenWifiLogin looks up the title and
        // buttons inside it.
        actionBar.setCustomView(miui.R.layout.edit_mode_title);
        initOpenWifiLogin();
    }

    private void initOpenWifiLogin() {
        mConnectWifiConfig = getConnectWifiConfig(this);
        Uri openWifiLoginUrl = getIntent().getData();
        String openWifiSSID = getIntent().getStringExtra("miui.intent.extra.OPEN_WIFI_SSID");
        // The SSIDs are compared raw, quotes included, so an extra of "\"Cafe\"" matches a
        // configured SSID of "\"Cafe\"" but a plain Cafe does not. A missing config, URL or SSID,
        // or a mismatch, ends the activity.
        if (mConnectWifiConfig == null || openWifiLoginUrl == null || TextUtils.isEmpty(openWifiSSID)
                || TextUtils.isEmpty(mConnectWifiConfig.SSID) || !TextUtils.equals(openWifiSSID, mConnectWifiConfig.SSID)) {
            Log.e(TAG, "connectWifiConfig is wrong");
            finish();
            return;
        }

        ActionBar actionBar = getActionBar();
        View customView = actionBar.getCustomView();
        TextView title = (TextView) customView.findViewById(android.R.id.title);
        title.setText(removeDoubleQuotes(mConnectWifiConfig.SSID));
        TextView cancel = (TextView) customView.findViewById(android.R.id.button1);
        cancel.setText(android.R.string.cancel);
        // Both buttons only send the task to the background, so the page and its login session
        // stay alive.
        cancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                switchToBackground();
            }
        });
        TextView done = (TextView) customView.findViewById(android.R.id.button2);
        done.setEnabled(false);
        done.setText(android.R.string.ok);
        done.setEnabled(true);
        done.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                switchToBackground();
            }
        });

        WebView loginSiteView = (WebView)findViewById(R.id.login_site);
        loginSiteView.setBackgroundColor(Color.TRANSPARENT);
        loginSiteView.getSettings().setJavaScriptEnabled(true);
        loginSiteView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading url: " + url);
                // For example, ".../app.APK" gives the extension "APK", which is lowercased to
                // "apk" and sent to the browser app. If that app is absent, the error is logged
                // and the URL goes through the checks below.
                if (!TextUtils.isEmpty(url)) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    if (!TextUtils.isEmpty(extension) && "apk".equals(extension.toLowerCase())) {
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.setPackage("com.android.browser");
                        it.setData(Uri.parse(url));
                        try {
                            startActivity(it);
                            return true;
                        } catch (ActivityNotFoundException ex) {
                            Log.e(TAG, "ActivityNotFoundException: " + ex);
                        }
                    }

                    // Any scheme other than http or https is parsed as an intent URI.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // The component is cleared and the browsable category added, so the
                            // link can only resolve to browsable activities and cannot name a
                            // target directly.
                            intent.setComponent(null);
                            // Only browsable targets, never an explicit component
                            Intent selector = intent.getSelector();
                            if (selector != null) {
                                selector.addCategory(Intent.CATEGORY_BROWSABLE);
                                selector.setComponent(null);
                            }
                            // After a launch the activity finishes, which makes the return below
                            // true so the WebView does not load the URL. A parse or launch failure
                            // is logged, and the URL then loads in the WebView.
                            startActivityIfNeeded(intent, -1);
                            finish();
                        } catch (Exception ex) {
                            Log.e(TAG, "shouldOverrideUrlLoading Exception: " + ex);
                        }
                    }
                }
                // Every navigation that gets this far posts or refreshes the notification, with
                // the clicked URL as the final URL.
                showLoginSuccessNotification(OpenWifiLogin.this, Uri.parse(url), mConnectWifiConfig.SSID, url);
                // The default result lets the WebView load the URL itself, unless an intent link has
                // been launched and this activity is finishing.
                return isFinishing() || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError  error) {
                // Any certificate error aborts the load; it never proceeds.
                handler.cancel();
            }
        });
        loginSiteView.loadUrl(openWifiLoginUrl.toString());
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replacing the stored intent lets initOpenWifiLogin read the new URL and SSID.
        setIntent(intent);
        String openWifiSSID = getIntent().getStringExtra("miui.intent.extra.OPEN_WIFI_SSID");
        // Setup runs again only when a non-empty SSID differs from the current configuration's raw
        // SSID. An intent for the same network just brings the existing page forward, and nothing
        // runs if no configuration was ever found.
        if (mConnectWifiConfig != null && !TextUtils.isEmpty(openWifiSSID) && !openWifiSSID.equals(mConnectWifiConfig.SSID)) {
            initOpenWifiLogin();
        }
    }

    @Override
    public void onBackPressed() {
        switchToBackground();
    }

    private void switchToBackground() {
        // With false, the task moves back only when this activity is the root of its task.
        moveTaskToBack(false);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Strips one pair of surrounding quotes: "\"Cafe\"" becomes Cafe, while a lone quote or the
     * empty string comes back unchanged because the length must exceed one.
     */
    public static String removeDoubleQuotes(String string) {
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    public void showLoginSuccessNotification(Context context, Uri portalUrl, String ssid, String finalUrl) {
        // The intent reopens this screen with the portal URL and the raw SSID, so
        // initOpenWifiLogin's check passes while the device stays on the same network.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.miui.action.OPEN_WIFI_LOGIN");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("miui.intent.extra.OPEN_WIFI_SSID", ssid);
        notificationIntent.putExtra("miui.intent.extra.OPEN_WIFI_FINAL_URL", finalUrl);
        notificationIntent.setData(portalUrl);
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one pending intent,
        // and the newest extras replace the old ones.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.open_wifi_connect_title, removeDoubleQuotes(ssid));
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(context.getString(R.string.open_wifi_connect_summary));
        builder.setContentIntent(intent);
        // The notification is neither ongoing nor auto-cancelled, and its id is the title string's
        // resource id, shared with OpenWifiReceiver's cancel.
        showNotification(context, builder, false, false, R.string.open_wifi_connect_title);
    }

    /**
     * Returns the saved configuration whose SSID, without quotes, equals the connected SSID
     * without quotes. Returns null when there is no list, no connection info, an empty connected
     * SSID, or no match.
     */
    public static WifiConfiguration getConnectWifiConfig(Context context) {
        final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (configurations == null || wifiInfo == null) {
            return null;
        }
        String connectWifiSSID = "";
        if (wifiInfo.getSSID() != null) {
            connectWifiSSID = removeDoubleQuotes(wifiInfo.getSSID());
        }
        if (!TextUtils.isEmpty(connectWifiSSID)) {
            for (final WifiConfiguration configuration : configurations) {
                if (!TextUtils.isEmpty(configuration.SSID)
                        && connectWifiSSID.equals(removeDoubleQuotes(configuration.SSID))) {
                    // Writes the current BSSID into the matched configuration object before
                    // returning it.
                    configuration.BSSID = wifiInfo.getBSSID();
                    return configuration;
                }
            }
        }
        return null;
    }

    private static void showNotification(Context context, Notification.Builder builder, boolean ongoing, boolean autoCancel, int id) {
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.drawable.open_network_connect_notif_small);
        builder.setWhen(System.currentTimeMillis());

        if (ongoing) {
            builder.setOngoing(true);
        } else {
            builder.setOngoing(false);
        }
        builder.setAutoCancel(autoCancel);

        // A large icon is set only when the drawable is a BitmapDrawable; any other drawable type
        // leaves the notification without one.
        Drawable drawable = context.getResources().getDrawable(R.drawable.sync_wifi);
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable){
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        Notification notification = builder.build();
        NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with a fixed id replaces any earlier notification that used the same id.
        notificationManager.notify(id, notification);
    }

}
