/*
 * Drives AdInstructionsActivity under Robolectric to check which page its web view loads. When
 * online it loads a remote page chosen by locale. When offline, or after a remote error, it loads
 * a bundled asset page for the locale. A second error, on the bundled page, shows a toast and
 * finishes the activity. The tests read the loaded URL through the WebView shadow and call the
 * installed WebViewClient callbacks directly to stand in for page events.
 */
package com.android.settings.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdInstructionsActivityTest {

    private AdInstructionsActivity start() {
        return Robolectric.setupActivity(AdInstructionsActivity.class);
    }

    private static WebView webView(AdInstructionsActivity activity) {
        // The web view is taken as the first child of the content frame, so these tests depend on
        // the activity setting the WebView itself as its content view; any wrapping layout would
        // make this cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the shadow reports no connection; it has to be set
        // before start so the activity sees it during setup.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void onlineShowsSpinnerAndLoadsTheGlobalPageUntilItFinishes() {
        AdInstructionsActivity activity = start();
        WebView view = webView(activity);
        assertEquals("http://aaid.example/api/app/team/ads/aaid?type=global",
                shadowOf(view).getLastLoadedUrl());
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // The spinner cannot be cancelled by the user, so only the page-finished callback below
        // can dismiss it.
        assertFalse(shadowOf(spinner).isCancelable());

        view.getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertFalse(spinner.isShowing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void onlineInChinaLoadsTheCnPage() {
        WebView view = webView(start());
        assertEquals("http://aaid.example/api/app/team/ads/aaid?type=cn",
                shadowOf(view).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void offlineLoadsTheBundledPageOfTheLocale() throws Exception {
        goOffline();
        AdInstructionsActivity activity = start();
        assertEquals("file:///android_asset/aaid_zh_CN.html",
                shadowOf(webView(activity)).getLastLoadedUrl());
        // Opening the asset proves the file is really bundled, not only that the URL points at it.
        activity.getAssets().open("aaid_zh_CN.html").close();
    }

    @Test
    public void remoteErrorFallsBackToTheBundledPageAndItsErrorCloses() throws Exception {
        AdInstructionsActivity activity = start();
        WebView view = webView(activity);
        String remote = shadowOf(view).getLastLoadedUrl();
        // The first error arrives on the remote page and switches to the bundled English page
        // without finishing. The second error arrives on that bundled page, which has no further
        // fallback, so it shows a toast and finishes.
        view.getWebViewClient().onReceivedError(view, -2, "host lookup", remote);
        assertEquals("file:///android_asset/aaid_en.html", shadowOf(view).getLastLoadedUrl());
        activity.getAssets().open("aaid_en.html").close();
        assertFalse(activity.isFinishing());

        view.getWebViewClient().onReceivedError(view, -1, "failed", shadowOf(view).getLastLoadedUrl());
        assertEquals("The page is unavailable.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A page-finished callback that arrives after the activity is finishing must still return
        // without throwing.
        view.getWebViewClient().onPageFinished(view, "about:blank");
    }
}
