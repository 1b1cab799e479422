/*
 * Exercises OpenWifiLogin, the screen that shows a portal login page for the open Wi-Fi network
 * currently connected. Each test fakes a connection through the WifiManager shadow, then starts
 * the activity with a login intent. The intent carries the portal URL as data and the quoted SSID
 * as an extra. The tests then inspect the web view, the custom action bar, the posted notification
 * and any started intents. WebViewClient callbacks are called directly to stand in for navigation,
 * link clicks and TLS errors.
 */
package com.android.settings.wifi.openwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.htmlviewer.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenWifiLoginTest {
    private static final String PORTAL = "http://portal.example/login";
    /**
     * The extra the activity reads the SSID from; tests pass its value quoted, the same form the
     * network configuration is saved under.
     */
    private static final String EXTRA_SSID = "miui.intent.extra.OPEN_WIFI_SSID";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Connects to the open network ssid, saved with its name in quotes as Android keeps it. */
    private static void connect(String ssid) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // Cafe is stored as "Cafe" with quotes, while the WifiInfo below carries the raw bytes
        // without quotes; the activity has to match the quoted intent value against this
        // connection.
        config.SSID = "\"" + ssid + "\"";
        wifi.addNetwork(config);
        // Setting the connection info makes this network the current one; without it the activity
        // finishes even for a well-formed intent, as wrongOrMissingSsidOrUrlCloses shows.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setBssid("02:00:00:00:00:01").build());
    }

    private static Intent login(String url, String ssid) {
        Intent intent = new Intent("com.miui.action.OPEN_WIFI_LOGIN");
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        // A null url or ssid leaves that part out of the intent entirely, so the missing-input
        // cases reach the activity as truly absent values.
        return ssid == null ? intent : intent.putExtra(EXTRA_SSID, ssid);
    }

    private static ActivityController<OpenWifiLogin> start(Intent intent) {
        // setup runs create, start and resume, so any check the activity makes on launch has
        // already run when the controller is returned.
        return Robolectric.buildActivity(OpenWifiLogin.class, intent).setup();
    }

    private static WebView web(OpenWifiLogin activity) {
        return (WebView) activity.findViewById(R.id.login_site);
    }

    private static View bar(OpenWifiLogin activity, int id) {
        // The title and both buttons live in the action bar's custom view, not in the activity
        // layout, so they are looked up there.
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    private static Notification signInNotification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the title string resource id, so the same id finds it, and null
        // comes back when none was posted.
        return shadowOf(nm).getNotification(R.string.open_wifi_connect_title);
    }

    @Test
    public void portalShowsUnderTheSsidAndEachNavigationPostsTheWayBack() {
        connect("Cafe");
        // The extra is quoted while connect was given the bare name; the title checked below shows
        // the name without quotes.
        OpenWifiLogin activity = start(login(PORTAL, "\"Cafe\"")).get();
        assertEquals(PORTAL, shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(activity.getActionBar().getCustomView().isShown());
        assertEquals("Cafe", ((TextView) bar(activity, android.R.id.title)).getText().toString());
        assertEquals("Cancel", ((TextView) bar(activity, android.R.id.button1)).getText().toString());
        assertEquals("OK", ((TextView) bar(activity, android.R.id.button2)).getText().toString());

        WebView web = web(activity);
        // Returning false lets the web view follow an ordinary portal link itself. Each such
        // navigation also posts a notification whose intent reopens this screen at the new URL.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "http://portal.example/step2"));
        Notification notification = signInNotification();
        assertEquals("Sign in to Cafe", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.getLargeIcon());
        // getSavedIntent reads the intent wrapped in the PendingIntent, so the test can check it
        // carries the URL just visited and the same quoted SSID.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("http://portal.example/step2", back.getDataString());
        assertEquals("\"Cafe\"", back.getStringExtra(EXTRA_SSID));
        // Resolving through the package manager checks that the manifest routes this intent back
        // to OpenWifiLogin.
        ResolveInfo target = app().getPackageManager().resolveActivity(back, 0);
        assertEquals(OpenWifiLogin.class.getName(), target.activityInfo.name);

        bar(activity, android.R.id.button1).performClick();
        // Cancel moves the task to the back instead of finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void okAndBackAlsoSendTheTaskBack() {
        connect("Cafe");
        OpenWifiLogin ok = start(login(PORTAL, "\"Cafe\"")).get();
        bar(ok, android.R.id.button2).performClick();
        assertTrue(shadowOf(ok).isTaskMovedToBack());

        OpenWifiLogin back = start(login(PORTAL, "\"Cafe\"")).get();
        back.onBackPressed();
        assertTrue(shadowOf(back).isTaskMovedToBack());
        // Back also moves the task back and leaves the activity alive, unlike the failure cases,
        // which finish.
        assertFalse(back.isFinishing());
    }

    @Test
    public void wrongOrMissingSsidOrUrlCloses() {
        // No connection has been set yet, so even a well-formed intent finishes.
        assertTrue(start(login(PORTAL, "\"Cafe\"")).get().isFinishing());
        connect("Cafe");
        // After connecting, each case changes one input: no SSID, an empty SSID, another network's
        // SSID, the name without quotes, then no URL. Every one of them must finish.
        assertTrue(start(login(PORTAL, null)).get().isFinishing());
        assertTrue(start(login(PORTAL, "")).get().isFinishing());
        assertTrue(start(login(PORTAL, "\"Bar\"")).get().isFinishing());
        assertTrue(start(login(PORTAL, "Cafe")).get().isFinishing());
        assertTrue(start(login(null, "\"Cafe\"")).get().isFinishing());
    }

    @Test
    public void apkLinksGoToTheBrowser() {
        connect("Cafe");
        OpenWifiLogin activity = start(login(PORTAL, "\"Cafe\"")).get();
        WebView web = web(activity);
        // The link ends in APK in upper case, so the match ignores case. Such a link is not loaded
        // here; it is sent with ACTION_VIEW to the browser package.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "http://portal.example/app.APK"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.android.browser", started.getPackage());
        assertEquals("http://portal.example/app.APK", started.getDataString());
        // Handing a link off posts no sign-in notification.
        assertNull(signInNotification());
    }

    /** Robolectric's task manager drops what startActivityIfNeeded starts: this keeps it. */
    @Implements(Activity.class)
    public static class ShadowRecordingActivity extends ShadowActivity {
        /**
         * Static so the test can read it after the activity calls the shadow; it is never reset,
         * and only the one test that installs this shadow reads it.
         */
        static Intent sStartedIfNeeded;

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
            sStartedIfNeeded = intent;
            // Returning true reports a successful launch, so the activity continues as if the
            // target started.
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowRecordingActivity.class)
    public void otherLinksStartAsBrowsableIntentsAndClose() {
        connect("Cafe");
        OpenWifiLogin activity = start(login(PORTAL, "\"Cafe\"")).get();
        WebView web = web(activity);
        // The intent-scheme URL is parsed into an intent. The scheme and path become its data, the
        // BROWSABLE category is added, and the component named in the URL is dropped. After
        // launching it, the activity finishes.
        web.getWebViewClient().shouldOverrideUrlLoading(web,
                "intent://pay#Intent;scheme=wallet;component=com.example/.Secret;end");
        Intent started = ShadowRecordingActivity.sStartedIfNeeded;
        assertEquals("wallet://pay", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void certificateErrorsCancelTheLoad() {
        connect("Cafe");
        OpenWifiLogin activity = start(login(PORTAL, "\"Cafe\"")).get();
        boolean[] cancelled = {false};
        // The anonymous handler records cancel() so the test sees the load refused; the SslError
        // argument is null, so the client must act without reading it.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        web(activity).getWebViewClient().onReceivedSslError(web(activity), handler, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void newIntentForAnotherSsidReloadsAndForTheSameKeepsThePage() {
        connect("Cafe");
        ActivityController<OpenWifiLogin> controller = start(login(PORTAL, "\"Cafe\""));
        OpenWifiLogin activity = controller.get();
        // A new intent for the SSID already shown keeps the current page, and the URL it carries
        // is ignored.
        controller.newIntent(login("http://portal.example/again", "\"Cafe\""));
        assertEquals(PORTAL, shadowOf(web(activity)).getLastLoadedUrl());

        // Connecting to Bar first makes the next intent match the current network, so the page
        // reloads and the title changes.
        connect("Bar");
        controller.newIntent(login("http://bar.example/login", "\"Bar\""));
        assertEquals("http://bar.example/login", shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals("Bar", ((TextView) bar(activity, android.R.id.title)).getText().toString());
    }
}
