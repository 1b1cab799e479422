/*
 * Tests PolicyActivity against a local HTTP server. The debug.policy.url property points the
 * activity at a PolicyServer reading a TSV file, plus a path that returns an incomplete list. The
 * activity requests a policy list with device, carrier, locale, package, versions and a hashed
 * Android ID in the query. It then loads the chosen policy page and returns 1 on Agree, or 2 on
 * Disagree or back. A failed list, a failed page or no network switch to an empty view that names
 * a fixed address.
 */
package com.miui.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.htmlviewer.R;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import policyserver.PolicyServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {
    private HttpServer mServer;
    private String mBase;
    /**
     * Written on the server thread and read on the test thread, hence volatile. It holds only the
     * latest policy-list request, and null means none was made.
     */
    private volatile URI mRequest;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; mBase is built from the port actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        PolicyServer policies = new PolicyServer(Paths.get("stubs/policyserver/policies.tsv"));
        // Every path under /policy/ goes to PolicyServer, but only the list path is recorded, so
        // tests can inspect the query the activity sent.
        mServer.createContext("/policy/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/policy/policies")) {
                mRequest = exchange.getRequestURI();
            }
            policies.handle(exchange);
        });
        mServer.createContext("/partial", exchange -> {
            // A list whose single entry has only pid and title, used to show that an incomplete
            // entry counts as a failure.
            byte[] body = "{\"policies\":[{\"pid\":\"1\",\"title\":\"T\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // Set before every test, since the activity takes its list address from this property.
        ShadowSystemProperties.override("debug.policy.url", mBase + "/policy/policies");
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static PolicyActivity start(int style, String policyType) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolicyActivity.class)
                .putExtra("policytype", policyType).putExtra("packagename", "com.example.app")
                .putExtra("oldversion", "1").putExtra("newversion", "2")
                .putExtra("applicationname", "Example").putExtra("policyname", "privacy_policy")
                .putExtra("showstyle", style);
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        // Loading is asynchronous, so the loop keeps idling the main looper with short sleeps. It
        // stops once a URL is loaded or the web view is hidden, or after ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(web).getLastLoadedUrl() == null && web.getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    private static String barText(Activity activity, int id) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.getActionBar().getCustomView().findViewById(id).performClick();
    }

    /**
     * Shared expectations for every failure. The empty view replaces the web view, and its message
     * names a fixed address rather than the one requested. The app name, new version and policy
     * name from the intent extras are shown.
     */
    private static void assertEmptyView(Activity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web_view).getVisibility());
        assertEquals("Can't reach http://www.vendor.example/legal/sla/. Check the network and try again.",
                text(activity, R.id.empty_textview));
        assertEquals("App: Example", text(activity, R.id.app_name_which_call));
        assertEquals("Version: 2", text(activity, R.id.app_version_which_call));
        assertEquals("Policy: privacy_policy", text(activity, R.id.policy_name));
    }

    /**
     * Splits the recorded raw query on & and on the first =, then decodes each value, so a value
     * holding & or spaces, like the carrier name below, comes back intact.
     */
    private Map<String, String> query() {
        Map<String, String> values = new HashMap<>();
        for (String pair : mRequest.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    @Test
    public void agreeingToTheServedPolicyReturnsOne() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The carrier name holds & and spaces, so the check below shows the activity encodes query
        // values.
        ShadowSystemProperties.override("ro.carrier.name", "Carrier & Co");
        PolicyActivity activity = start(1, "privacy");

        Map<String, String> query = query();
        assertEquals(android.os.Build.DEVICE, query.get("d"));
        assertEquals("Carrier & Co", query.get("c"));
        assertEquals("en_US", query.get("l"));
        assertEquals("privacy", query.get("pn"));
        assertEquals("com.example.app", query.get("pg"));
        assertEquals("1", query.get("ov"));
        assertEquals("2", query.get("nv"));
        // mi is the MD5 of the Android ID joined to a fixed suffix. BigInteger with signum 1 reads
        // the digest as unsigned, and %032x pads it, so a digest starting with a zero byte still
        // gives all 32 hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest("a1b2c3d4-SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), query.get("mi"));

        assertTrue(activity.getActionBar().getCustomView().isShown());
        assertEquals("Privacy policy", barText(activity, android.R.id.title));
        assertEquals("Disagree", barText(activity, android.R.id.button1));
        assertEquals("Agree", barText(activity, android.R.id.button2));
        // The page address comes from the list the server returned for the privacy type.
        assertEquals(mBase + "/policy/page/1001",
                shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());

        click(activity, android.R.id.button2);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOrBackReturnsTwo() throws Exception {
        PolicyActivity cancelled = start(1, "privacy");
        click(cancelled, android.R.id.button1);
        assertEquals(2, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());

        PolicyActivity left = start(1, "privacy");
        // Back is sent as a down event then an up event, as a real key press delivers it, and
        // gives the same result code 2 as Disagree.
        left.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        left.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(left).getResultCode());
        assertTrue(left.isFinishing());
    }

    @Test
    public void titleStyleSetsThePolicyTitleOnTheActionBar() throws Exception {
        assertEquals("User agreement", start(0, "eula").getActionBar().getTitle());
    }

    @Test
    public void failuresShowTheEmptyViewAndKeepThePlatformLabels() throws Exception {
        // Four ways the list can fail: an unknown path, a page instead of a list, an incomplete
        // list, and the real list queried for type none. Each must show the empty view with OK as
        // the right button.
        String[] urls = {mBase + "/policy/absent", mBase + "/policy/page/1001", mBase + "/partial",
                mBase + "/policy/policies"};
        for (String url : urls) {
            ShadowSystemProperties.override("debug.policy.url", url);
            PolicyActivity failed = start(1, "none");
            assertEmptyView(failed);
            assertEquals("OK", barText(failed, android.R.id.button2));
        }

        ShadowSystemProperties.override("debug.policy.url", mBase + "/policy/policies");
        // Style 0 with a policy found, followed by a load error on its page, also ends in the
        // empty view.
        PolicyActivity pageFailed = start(0, "privacy");
        WebView web = (WebView) pageFailed.findViewById(R.id.web_view);
        web.getWebViewClient().onReceivedError(web, -2, "host lookup", shadowOf(web).getLastLoadedUrl());
        assertEmptyView(pageFailed);

        // Clearing mRequest first lets the null check below prove that starting offline sends no
        // request at all.
        mRequest = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        PolicyActivity offline = start(1, "privacy");
        assertNull(mRequest);
        assertEmptyView(offline);
        assertEquals("Cancel", barText(offline, android.R.id.button1));
        assertEquals("OK", barText(offline, android.R.id.button2));
    }

    @Test
    public void versionTypeIsAlphaBeforeStableElseDevelopment() throws Exception {
        // These build flags are static and shared by all tests, so they are saved and restored in
        // finally. Alpha wins over stable, and development is sent only when neither flag is set.
        boolean alpha = miui.os.Build.IS_ALPHA_BUILD;
        boolean stable = miui.os.Build.IS_STABLE_VERSION;
        try {
            miui.os.Build.IS_ALPHA_BUILD = true;
            miui.os.Build.IS_STABLE_VERSION = true;
            start(0, "privacy");
            assertEquals("alpha", query().get("t"));
            miui.os.Build.IS_ALPHA_BUILD = false;
            start(0, "privacy");
            assertEquals("stable", query().get("t"));
            miui.os.Build.IS_STABLE_VERSION = false;
            start(0, "privacy");
            assertEquals("development", query().get("t"));
        } finally {
            miui.os.Build.IS_ALPHA_BUILD = alpha;
            miui.os.Build.IS_STABLE_VERSION = stable;
        }
    }
}
