/*
 * Checks which page LicenseActivity shows for each license type extra. Online it loads a remote
 * page keyed by region, language or device. Offline, or after a load error, it loads a bundled
 * asset from the default en_US folder. Type 8 loads a caller-supplied web URL. The tests also
 * cover action bar titles, the progress dialog while loading, the alert when nothing can load,
 * link handling before and after provisioning, and back and up navigation. The main looper is
 * idled so posted UI work runs before assertions.
 */
package com.miui.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.htmlviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    /**
     * Base of every bundled asset URL; assertBundled appends the relative path to it.
     */
    private static final String PREFIX = "file:///android_asset/";

    private static LicenseActivity start(Intent intent) {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        // Idling the looper lets any work the activity posted during start-up run before the
        // loaded URL or dialogs are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds an explicit intent holding only the type extra; cases that need more extras use the
     * Intent overload.
     */
    private static LicenseActivity start(int type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class)
                .putExtra("android.intent.extra.LICENSE_TYPE", type));
    }

    private static WebView webView(LicenseActivity activity) {
        return (WebView) activity.findViewById(R.id.web_view);
    }

    private static String loaded(LicenseActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void setProvisioned() {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "device_provisioned", 1);
    }

    private static void assertBundled(LicenseActivity activity, String path) throws Exception {
        assertEquals(PREFIX + path, loaded(activity));
        // Opening the asset proves the file is really bundled, not only that the URL names it.
        activity.getAssets().open(path).close();
    }

    @Test
    public void onlineShowsTheTitledRemotePageOfRegionAndLanguageWhileLoading() {
        // The region property becomes the region parameter, and the language comes from the
        // default locale, en_US here.
        ShadowSystemProperties.override("ro.miui.region", "IN");
        LicenseActivity activity = start(1);
        assertEquals("http://www.docs.example/res/doc/privacy.html?region=IN&lang=en_US",
                loaded(activity));
        assertEquals("Privacy policy", activity.getActionBar().getTitle());

        WebView view = webView(activity);
        WebViewClient client = view.getWebViewClient();
        // Page-started shows a ProgressDialog and page-finished dismisses it; idling after each
        // lets any posted dialog work run first.
        client.onPageStarted(view, loaded(activity), null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertTrue(loading.isShowing());
        client.onPageFinished(view, loaded(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void cloudAgreementAndInstructionsHaveTheirOwnTitles() {
        assertEquals("User agreement", start(5).getActionBar().getTitle());
        assertEquals("Instructions", start(6).getActionBar().getTitle());
    }

    @Test
    public void manualIsKeyedByLanguageAndDevice() {
        // The manual URL is keyed by language, device name and a fixed version value, and unlike
        // type 1 it carries no region.
        assertEquals("http://www.docs.example/res/doc/manual.html?lang=en_US&miphone="
                + android.os.Build.DEVICE + "&version=v6", loaded(start(3)));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void offlineFallsBackToTheDefaultRegionAndLanguage() throws Exception {
        goOffline();
        ShadowSystemProperties.override("ro.miui.region", "FR");
        // Indexed by license type. Slot 3 is null because the manual has no page in the default
        // folder; offlineManualHasNoBundledPageAndEndsInTheDialog covers it.
        String[] pages = {"copyright.html", "privacy.html", "eula.html", null, "mibilicense.html",
                "miclouduseragreement.htm", "instruction.html", "sar.html"};
        for (int type = 0; type < pages.length; type++) {
            if (pages[type] != null) {
                // Even with region FR and a French locale, each bundled page comes from the
                // default en_US folder.
                assertBundled(start(type), "license/default/en_US/" + pages[type]);
            }
        }
    }

    @Test
    public void remoteErrorLoadsTheBundledPage() throws Exception {
        setProvisioned();
        LicenseActivity activity = start(2);
        WebView view = webView(activity);
        // An error on the remote EULA page loads the bundled copy of the same page; being
        // provisioned does not change this fallback.
        view.getWebViewClient().onReceivedError(view, -2, "host lookup", loaded(activity));
        assertBundled(activity, "license/default/en_US/eula.html");
    }

    @Test
    public void imePrivacyPolicyShowsTheWebUrlItIsGiven() {
        // Type 8 loads the given https URL unchanged and sets its own title.
        LicenseActivity activity = start(new Intent().putExtra("android.intent.extra.LICENSE_TYPE", 8)
                .putExtra("extra_ime_privacy_policy_url", "https://ime.example/privacy"));
        assertEquals("https://ime.example/privacy", loaded(activity));
        assertEquals("Keyboard privacy policy", activity.getActionBar().getTitle());
    }

    @Test
    public void badTypeOrUrlCloses() {
        // Types outside the range, a file URL for type 8, and type 8 without any URL all finish at
        // once.
        assertTrue(start(9).isFinishing());
        assertTrue(start(-1).isFinishing());
        assertTrue(start(new Intent().putExtra("android.intent.extra.LICENSE_TYPE", 8)
                .putExtra("extra_ime_privacy_policy_url", "file:///sdcard/x.html")).isFinishing());
        assertTrue(start(new Intent().putExtra("android.intent.extra.LICENSE_TYPE", 8)).isFinishing());
    }

    @Test
    public void nothingToLoadNamesTheUrlAndOkCloses() {
        goOffline();
        LicenseActivity activity = start(new Intent().putExtra("android.intent.extra.LICENSE_TYPE", 8)
                .putExtra("extra_ime_privacy_policy_url", "http://ime.example/privacy"));
        // Offline, type 8 has no bundled copy, so the web view is hidden and an alert names the
        // requested URL; its OK button finishes the activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Can't reach http://ime.example/privacy. Check the network and try again.",
                shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, webView(activity).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineManualHasNoBundledPageAndEndsInTheDialog() {
        goOffline();
        setProvisioned();
        // Offline, the manual still gets an asset path built from the device name. That asset is
        // absent, so the error callback leads to the alert rather than another fallback.
        LicenseActivity activity = start(3);
        assertEquals(PREFIX + "user_manual/" + android.os.Build.DEVICE + "/en_US/index.html",
                loaded(activity));
        WebView view = webView(activity);
        view.getWebViewClient().onReceivedError(view, -1, "missing", loaded(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksAfterTheFirstPageOpenElsewhereOnceProvisioned() {
        setProvisioned();
        LicenseActivity activity = start(0);
        WebView view = webView(activity);
        WebViewClient client = view.getWebViewClient();
        // A request for the page already loaded stays in the web view and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(view, loaded(activity)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the device is provisioned, any later link returns true and leaves as an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/page"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://other.example/page", started.getDataString());
    }

    @Test
    public void linksBeforeProvisioningLoadInPlace() {
        LicenseActivity activity = start(0);
        WebView view = webView(activity);
        WebViewClient client = view.getWebViewClient();
        // The first-page request repeats the provisioned test's order, so the only difference is
        // provisioning. The second link then returns false and loads in place.
        client.shouldOverrideUrlLoading(view, loaded(activity));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://other.example/page"));
        assertEquals("https://other.example/page", loaded(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWalksTheHistoryAndUpCloses() {
        LicenseActivity activity = start(0);
        // Two history entries give the web view somewhere to go back to, so back calls goBack once
        // instead of finishing.
        shadowOf(webView(activity)).pushEntryToHistory("http://a.example/");
        shadowOf(webView(activity)).pushEntryToHistory("http://b.example/");
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The up item enabled through DISPLAY_HOME_AS_UP finishes even though history remains.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
