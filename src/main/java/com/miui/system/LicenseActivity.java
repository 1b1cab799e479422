/*
 * Shows a legal or help document, chosen by an integer license type, in a WebView. It prefers the
 * remote page and falls back to a copy bundled in the app's assets. onCreate checks the type,
 * builds the remote URL and asset path from the region system property and the current locale,
 * then loads one of them depending on connectivity. The WebViewClient raises and drops a loading
 * dialog as pages start and finish, switches to the asset copy when the remote load fails, and
 * decides whether links open in place or in another app. Both dialogs go through one shared
 * DialogFragment slot, which is held back while instance state is saved and shown again in
 * onPostResume.
 */
package com.miui.system;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.htmlviewer.R;

import java.io.IOException;
import java.io.InputStream;

import miui.app.Activity;
import miui.app.AlertDialog;
import miui.app.ProgressDialog;
import miui.os.Build;
import miui.os.SystemProperties;

public class LicenseActivity extends Activity {

    private static final String URL_COPYRIGHT =
            "http://www.docs.example/res/doc/copyright.html?region=%s&lang=%s";
    private static final String URL_USER_AGREEMENT =
            "http://www.docs.example/res/doc/eula.html?region=%s&lang=%s";
    private static final String URL_USER_MANUAL =
            "http://www.docs.example/res/doc/manual.html?lang=%s&miphone=%s&version=v6";
    private static final String URL_PRIVACY_POLICY =
            "http://www.docs.example/res/doc/privacy.html?region=%s&lang=%s";
    private static final String URL_MIBI_LICENSE =
            "http://www.docs.example/res/doc/mibilicense.html?region=%s&lang=%s";
    private static final String URL_MIUI_MICLOUD_LICENSE =
            "https://cloud.example/useragreement.htm?region=%s&lang=%s";
    private static final String URL_MIUI_INSTRUCTION =
            "http://www.docs.example/res/doc/instructions.html?region=%s&lang=%s";
    private static final String URL_MIUI_SAR =
            "http://www.docs.example/res/doc/sar/sar.html?region=%s&lang=%s";
    private static final String SAR_URL_PREFIX = "http://www.docs.example/res/doc/sar/";
    private static final String CACHE_PATH_PREFIX = "file:///android_asset/";
    private static final String CACHE_PATH_COPYRIGHT =
            "license/%s/%s/copyright.html";
    private static final String CACHE_PATH_PRIVACY_POLICY =
            "license/%s/%s/privacy.html";
    private static final String CACHE_PATH_USER_AGREEMENT =
            "license/%s/%s/eula.html";
    private static final String CACHE_PATH_USER_MANUAL =
            "user_manual/%s/%s/index.html";
    private static final String CACHE_PATH_MIBI_LICENSE =
            "license/%s/%s/mibilicense.html";
    private static final String CACHE_PATH_MIUI_MICLOUD_LICENSE =
            "license/%s/%s/miclouduseragreement.htm";
    private static final String CACHE_PATH_MIUI_INSTRUCTION =
            "license/%s/%s/instruction.html";
    private static final String CACHE_PATH_MIUI_SAR =
            "license/%s/%s/sar.html";
    /**
     * URL, CACHE and TITLE are parallel arrays indexed by license types 0 to 7, so an entry added
     * to one must go at the same position in the others; type 8 has no entry and is handled
     * separately in onCreate.
     */
    private static final String[] URL = {
            URL_COPYRIGHT,
            URL_PRIVACY_POLICY,
            URL_USER_AGREEMENT,
            URL_USER_MANUAL,
            URL_MIBI_LICENSE,
            URL_MIUI_MICLOUD_LICENSE,
            URL_MIUI_INSTRUCTION,
            URL_MIUI_SAR
    };
    private static final String[] CACHE = {
            CACHE_PATH_COPYRIGHT,
            CACHE_PATH_PRIVACY_POLICY,
            CACHE_PATH_USER_AGREEMENT,
            CACHE_PATH_USER_MANUAL,
            CACHE_PATH_MIBI_LICENSE,
            CACHE_PATH_MIUI_MICLOUD_LICENSE,
            CACHE_PATH_MIUI_INSTRUCTION,
            CACHE_PATH_MIUI_SAR
    };
    private static final int[] TITLE = {
            miui.R.string.copyright,
            miui.R.string.privacy_policy,
            miui.R.string.user_agreement,
            miui.R.string.user_manual,
            R.string.mibi_license,
            miui.R.string.user_agreement,
            miui.R.string.instruction,
            miui.R.string.sar
    };
    private static final String DEFAULT_LANGUAGE = "en_US";
    private static final String DEFAULT_REGION = "default";

    private WebView mWebView;
    private String mUrl;
    private String mTitle;
    private String mCachePath;
    /**
     * The single slot shared by the loading and error dialogs; a non-null value with
     * mIsDialogShowing false means a show is pending until onPostResume.
     */
    private DialogFragment mDialog;
    private boolean mIsDialogShowing;
    /**
     * True between onSaveInstanceState and onPostResume, while a fragment transaction would throw
     * IllegalStateException, so showDialog holds back during that window.
     */
    private boolean mIsStateSaved;

    private WebViewClient mWebViewClient = new WebViewClient() {
        // False until shouldOverrideUrlLoading first sees a URL that is not loaded in place; that
        // first URL is let through so the WebView loads it itself.
        private boolean mHasLoadFirstPage;

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoadingDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissLoadingDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are ignored until device setup is complete. After that, the first failure
            // switches to the bundled copy; the equals check keeps a failing copy from reloading
            // itself forever and shows the error dialog instead.
            if (isDeviceProvisioned()) {
                if (!TextUtils.isEmpty(mCachePath) && !failingUrl.equals(mCachePath)) {
                    mWebView.loadUrl(mCachePath);
                } else {
                    LicenseActivity.this.onReceivedError();
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself; returning true means this
            // method has handled it.
            if (!loadInCurrentWebview(view, url)) {
                // During setup, every later link stays in this WebView instead of launching
                // another app. After setup, later links go to whatever app handles ACTION_VIEW,
                // and if none exists the link is dropped.
                if (!isDeviceProvisioned() && mHasLoadFirstPage) {
                    view.loadUrl(url);
                } else if (mHasLoadFirstPage) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // do nothing
                    }
                    return true;
                } else {
                    mHasLoadFirstPage = true;
                }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.license_activity);

        mWebView = (WebView) findViewById(R.id.web_view);

        // Any value outside 0 to 8, including the default of -1 when the extra is missing, closes
        // the activity before any array is indexed.
        int licenseType = getIntent().getIntExtra("android.intent.extra.LICENSE_TYPE", -1);
        if (!isValidLicenseType(licenseType)) {
            finish();
            return;
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A second dismiss path besides onPageFinished; dismissLoadingDialog does nothing
                // harmful when no dialog is showing.
                if(newProgress == 100){
                    dismissLoadingDialog();
                }
            }
        });

        String language;
        String region;
        // type 8: IME privacy policy, its url comes from the intent
        if (licenseType == 8) {
            // Only http or https URLs are accepted for type 8; no cache path is set, so this type
            // has no offline copy.
            mUrl = getIntent().getStringExtra("extra_ime_privacy_policy_url");
            if (!isWebUrl(mUrl)) {
                finish();
                return;
            }
            mTitle = getResources().getString(R.string.ime_privacy_policy);
        } else {
            // Locale.toString gives forms like en_US, which fill both the lang query parameter and
            // the asset folder name.
            language = getResources().getConfiguration().locale.toString();
            region = SystemProperties.get("ro.miui.region", DEFAULT_REGION);
            mCachePath = getCachePath(licenseType, region, language);
            mUrl = getUrl(licenseType, region, language);
            mTitle = getString(TITLE[licenseType]);
        }

        mIsStateSaved = false;
        mDialog = null;

        // With no active network the bundled copy is loaded directly, except for type 8, which has
        // no copy and goes to the error dialog.
        if (isConnectivityActive()) {
            mWebView.loadUrl(mUrl);
        } else if (TextUtils.isEmpty(mCachePath)) {
            onReceivedError();
        } else {
            mWebView.loadUrl(mCachePath);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Clears the saved-state flag and shows any dialog whose show was skipped while state was
        // saved.
        mIsStateSaved = false;
        if (mDialog != null) {
            showDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mIsStateSaved = true;
    }

    private void showDialog() {
        // Skips the show while state is saved or while the dialog is already up; if show throws,
        // mIsDialogShowing stays false so a later call can retry.
        if (!mIsStateSaved && !mIsDialogShowing) {
            try {
                mDialog.show(getFragmentManager(), null);
                mIsDialogShowing = true;
            } catch (IllegalStateException e) {
                // do nothing
            }
        }
    }

    private void showLoadingDialog() {
        // Reuses a pending fragment so repeated page starts do not stack several dialogs.
        if (mDialog == null) {
            mDialog = new LoadingDialogFragment();
        }
        showDialog();
    }

    private void dismissLoadingDialog() {
        // ensure the fragment has been shown in activity
        if (!isFinishing() && !isDestroyed()) {
            getFragmentManager().executePendingTransactions();
        }

        if (mDialog != null && mIsDialogShowing && mDialog.isAdded()) {
            // Allowing state loss lets this run from WebView callbacks that arrive after
            // onSaveInstanceState.
            mDialog.dismissAllowingStateLoss();
            mIsDialogShowing = false;
        }
        // Clears the slot even when nothing was shown, which also cancels a show that was waiting
        // for onPostResume.
        mDialog = null;
    }

    private void showHostErrDialog() {
        mDialog = new HostErrDialogFragment();
        showDialog();
    }

    private boolean loadInCurrentWebview(WebView webview, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // SAR pages and bundled asset pages are loaded explicitly in this WebView and reported as
        // handled.
        if (url.startsWith(SAR_URL_PREFIX) ||
                url.startsWith(CACHE_PATH_PREFIX)) {
            webview.loadUrl(url);
            return true;
        }
        return false;
    }

    private boolean isValidLicenseType(int type) {
        // Types 0 to 7 index the parallel arrays; type 8 is the URL supplied by the intent.
        return (type >= 0 && type <= 8);
    }

    private boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private String getUrl(int type, String region, String language) {
        String url = null;
        // type 3: user manual, keyed by language and device
        if (type == 3) {
            String device = Build.DEVICE;
            // When Build.IS_MIFOUR is set, the device key becomes mi4 instead of Build.DEVICE.
            if (Build.IS_MIFOUR) {
                device = "mi4";
            }
            // This format takes the language first and the device second, the reverse order of
            // every other type.
            url = String.format(URL[type], language, device);
        } else {
            url = String.format(URL[type], region, language);
        }
        return url;
    }

    private String getCachePath(int type, String region, String language) {
        String cachePath = null;
        String pathFormat = CACHE[type];
        region = region.toLowerCase();
        if (type == 3) {
            // The user manual tree is keyed by device and then language, and only the language
            // falls back to en_US; the result is used even if that file is missing.
            cachePath = String.format(CACHE_PATH_USER_MANUAL, Build.DEVICE, language);
            if (!isFileExistsInAssets(cachePath)) {
                cachePath = String.format(CACHE_PATH_USER_MANUAL, Build.DEVICE, DEFAULT_LANGUAGE);
            }
        } else if (!TextUtils.isEmpty(pathFormat)) {
            // Fallbacks run from most to least specific: for region XY and locale fr_FR it tries
            // license/xy/fr_FR, then license/xy/en_US, then license/default/fr_FR, and finally
            // license/default/en_US, which is used without checking.
            cachePath = String.format(pathFormat, region, language);
            if (!isFileExistsInAssets(cachePath)) {
                cachePath = String.format(pathFormat, region, DEFAULT_LANGUAGE);
            }
            if (!isFileExistsInAssets(cachePath)) {
                cachePath = String.format(pathFormat, DEFAULT_REGION, language);
            }
            if (!isFileExistsInAssets(cachePath)) {
                cachePath = String.format(pathFormat, DEFAULT_REGION, DEFAULT_LANGUAGE);
            }
        }

        return CACHE_PATH_PREFIX + cachePath;
    }

    /**
     * Tests existence by opening the asset: an IOException means the file is absent, and the
     * stream is closed either way.
     */
    private boolean isFileExistsInAssets(String fileName) {
        boolean exist = false;
        InputStream is = null;
        try {
            is = getAssets().open(fileName);
            exist = true;
        } catch (IOException e) {
            // do nothing
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return exist;
    }

    private boolean isDeviceProvisioned() {
        // A missing setting reads as 0, which counts as not provisioned.
        return Settings.Secure.getInt(getContentResolver(),
                "device_provisioned", 0) != 0;
    }

    private boolean isConnectivityActive() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts, whether or not it can reach the host; an unreachable host is
        // handled later on the error path.
        return cm != null && cm.getActiveNetworkInfo() != null;
    }

    private void onReceivedError() {
        // Hides the page and replaces the loading dialog with the host error dialog; pressing its
        // OK button or cancelling it finishes the activity.
        mWebView.setVisibility(View.GONE);
        dismissLoadingDialog();
        showHostErrDialog();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            dismissLoadingDialog();
        }
        // Detaches the chrome client so no progress callback reaches this activity after it is
        // destroyed.
        mWebView.setWebChromeClient(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only from the first page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads mUrl and mTitle from the enclosing activity, so it is only created after onCreate has
     * set them.
     */
    private class HostErrDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The unreachable-host message is formatted with mUrl so the user sees which address
            // failed.
            String hosterrmsg =
                    String.format(getActivity().getString(R.string.license_host_unreachable), mUrl);
            builder.setMessage(hosterrmsg).setTitle(mTitle)
                    .setPositiveButton(android.R.string.ok, mOnClickListener);
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }

        private DialogInterface.OnClickListener mOnClickListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LicenseActivity.this.finish();
            }
        };
    }

    public static class LoadingDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return progressDialog;
        }
    }
}
