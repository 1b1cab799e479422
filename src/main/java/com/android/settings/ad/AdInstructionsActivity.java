/*
 * Shows an information page in a full-screen WebView, picking a remote page or a bundled asset
 * page by locale. A remote load is tried only when a network is active; otherwise, or when the
 * remote load reports an error, the asset page is loaded instead. A non-cancelable spinner covers
 * loading until a page finishes. If the asset page itself fails, a toast is shown and the activity
 * finishes. onCreate sets mUrl and mCache before loadPage runs, and the WebView client reads both.
 */
package com.android.settings.ad;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.htmlviewer.R;

import java.util.Locale;

import miui.app.Activity;
import miui.app.AlertDialog;
import miui.app.ProgressDialog;

public class AdInstructionsActivity extends Activity {
    private static final String ZH_CN_URL = "http://aaid.example/api/app/team/ads/aaid?type=cn";

    private static final String EN_URL = "http://aaid.example/api/app/team/ads/aaid?type=global";

    private static final String ZH_CN = "zh_CN";

    private static final String EN = "en";

    private static final String CACHE = "file:///android_asset/aaid_%s.html";

    private static final String TAG = "AdInstructionsActivity";

    private WebView mWebView = null;

    private ProgressDialog mSpinnerDlg = null;

    private AlertDialog mTextDlg = null;

    private boolean mIsLanguageEnglish;

    private String mUrl;

    private String mCache;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setVisible(false);
        mWebView = new WebView(this);
        setContentView(mWebView);

        final CharSequence msg = getText(R.string.settings_ad_loading);
        // Indeterminate and not cancelable, so only onPageFinished, showErrorAndFinish or
        // onDestroy can remove it.
        mSpinnerDlg = ProgressDialog.show(AdInstructionsActivity.this, "", msg, true, false);
        mSpinnerDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The single locale decision drives both the remote URL and the asset file name, so they
        // always match in language.
        mIsLanguageEnglish = isEnglish();
        mUrl = getUrl(mIsLanguageEnglish);
        // For example, an English result fills the asset pattern with "en", and any other result
        // fills it with "zh_CN".
        mCache = String.format(CACHE, mIsLanguageEnglish ? EN: ZH_CN);
        loadPage();
    }

    private String getUrl(boolean isLanguageEnglish) {
        return isLanguageEnglish ? EN_URL : ZH_CN_URL;
    }

    private boolean isEnglish(){
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // English is every locale except Chinese with country CN, so zh_TW or fr_FR both count as
        // English and get the global page.
        return !("zh".equalsIgnoreCase(language) && "CN".equalsIgnoreCase(country));
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed here so their windows are not left attached to a
        // destroyed activity.
        if ((mTextDlg != null) && mTextDlg.isShowing()) {
            mTextDlg.dismiss();
        }
        if ((mSpinnerDlg != null) && mSpinnerDlg.isShowing()) {
            mSpinnerDlg.dismiss();
        }
        super.onDestroy();
    }


    private void loadPage() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(true).setTitle(
                getResources().getString(R.string.ad_service));
        mTextDlg = b.create();
        // Dismissing this dialog, by any route, ends the activity.
        mTextDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                finish();
            }
        });


        // The WebView cache is bypassed, so an offline device gets a load error and takes the
        // asset fallback instead of a stale copy.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Wide viewport plus overview mode scale the page to the screen width, and single-column
        // layout wraps text to that width.
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The error path clears the spinner, and a page may still finish after it.
                if (mSpinnerDlg != null) {
                    mSpinnerDlg.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Each cleanup step has its own try so a failure in one still lets the other run
                // and the blank page load.
                try {
                    view.stopLoading();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                try {
                    view.clearView();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                // Replaces any built-in error page before deciding what to show next.
                view.loadUrl("about:blank");
                // Falls back only once: a failing remote URL loads the asset, but if the asset
                // itself failed, or the URL is unknown, there is nothing left to try. Without the
                // equality check, a broken asset would reload itself forever.
                if (TextUtils.isEmpty(mCache) || TextUtils.isEmpty(failingUrl) || failingUrl.equals(mCache)) {
                    showErrorAndFinish();
                } else {
                    loadCache();
                }
            }
        });

        // Goes remote only with an active network and a non-empty URL; either one missing goes
        // straight to the asset.
        if (isConnectivityActive() && !TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        } else {
            loadCache();
        }
    }

    private boolean isConnectivityActive() {
        ConnectivityManager connMgr =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info means no usable connection.
        return (connMgr != null && connMgr.getActiveNetworkInfo() != null);
    }

    private void loadCache() {
        if (!TextUtils.isEmpty(mCache)) {
            mWebView.loadUrl(mCache);
        }
    }

    private void showErrorAndFinish() {
        mSpinnerDlg.dismiss();
        // Clearing the field makes later onPageFinished calls and onDestroy skip the spinner.
        mSpinnerDlg = null;
        Toast.makeText(this, R.string.settings_ad_loading_unavailable, Toast.LENGTH_LONG).show();
        finish();
    }
}
