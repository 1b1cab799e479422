/*
 * Shows a policy page fetched from a remote service in a WebView and, in button style, asks the
 * user to agree or decline it. onCreate reads the caller's intent extras and builds a query URL
 * carrying device, build, locale and hashed-ID values. When a network is connected it starts a
 * PolicyFetchTask: the background step downloads the JSON body, and the post-execute step parses
 * the first policy, updates the title or action-mode buttons, then loads the policy's page. With
 * no network, no usable policy or a WebView load error, an error view shows the caller's app name,
 * version and policy name instead. The action-mode buttons set USER_AGREE or USER_DISAGREE as the
 * activity result and finish.
 */
package com.miui.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.htmlviewer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import miui.app.ActionBar;
import miui.app.Activity;
import miui.net.ConnectivityHelper;
import miui.os.SystemProperties;
import miui.security.DigestUtils;
import miui.text.ExtraTextUtils;
import miui.view.EditActionMode;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyActivity extends Activity {
    private static final String TAG = "PolicyActivity";
    private static final boolean DEBUG = true;
    private static final String DEFAULT_FAIL_URL = "http://www.vendor.example/legal/sla/";
    /**
     * Values of the showstyle extra; any other value starts no action mode and makes
     * refreshActionBar change nothing.
     */
    private static final int STYLE_HAS_TITLE = 0;
    private static final int STYLE_HAS_BUTTON = 1;
    private static final String POLICY_URL = "https://api.vendor.example/policy/policies";
    private static final String JSON_POLICIES = "policies";
    private static final String JSON_TITLE = "title";
    private static final String JSON_STYLE = "style";
    private static final String JSON_AGREE = "agree";
    private static final String JSON_CANCEL = "cancel";
    private static final String JSON_URL = "url";
    private static final String JSON_PID = "pid";
    private static final String JSON_NAME = "name";
    private static final String JSON_LANG = "lang";
    private static final String JSON_VERSION = "version";
    private static final String JSON_CATEGORY = "category";

    /**
     * Intent extra keys read in onCreate; only the style is read as an int, the rest as strings.
     */
    private static final String POLICY_TYPE = "policytype";
    private static final String PACKAGE_NAME = "packagename";
    private static final String OLD_VERSION = "oldversion";
    private static final String NEW_VERSION = "newversion";
    private static final String SHOW_STYLE = "showstyle";
    private static final String APPLICATION_NAME = "applicationname";
    private static final String POLICY_NAME = "policyname";

    /**
     * Result codes handed back to the caller by ActionModeCallback.
     */
    private static final int USER_DISAGREE = 2;
    private static final int USER_AGREE = 1;

    /**
     * Joined to the Android ID with a hyphen before hashing in getAndroidId.
     */
    private static final String SALT = "SALT_PLACEHOLDER";

    /**
     * Non-null only while the button-style action mode is alive: set in onCreateActionMode and
     * cleared in onDestroyActionMode. Both setButton overloads cast it to EditActionMode.
     */
    private ActionMode mEditActionMode;
    private WebView mWebView;
    private View mEmptyView;
    /**
     * Stays null until a fetch yields a parsable first policy; refreshActionBar and loadUrl both
     * branch on it.
     */
    private Policy mPolicy;
    private int mStyle;

    /**
     * These three extras are kept only to fill the error view; mAppVersion holds the newversion
     * extra.
     */
    private String mAppName;
    private String mAppVersion;
    private String mPolicyName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_activity);

        mWebView = (WebView) findViewById(R.id.web_view);
        mEmptyView = findViewById(R.id.empty_view);

        // A load error on the policy page swaps to the error view rather than leaving a broken
        // page on screen.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                showEmptyError();
            }
        });

        Intent intent = getIntent();
        String policyType = intent.getStringExtra(POLICY_TYPE);
        String packageName = intent.getStringExtra(PACKAGE_NAME);
        String oldVersion = intent.getStringExtra(OLD_VERSION);
        String newVersion = intent.getStringExtra(NEW_VERSION);
        // Title style is used when the caller passes no style.
        mStyle = intent.getIntExtra(SHOW_STYLE, STYLE_HAS_TITLE);

        mAppName = intent.getStringExtra(APPLICATION_NAME);
        mPolicyName = intent.getStringExtra(POLICY_NAME);
        mAppVersion = newVersion;

        // A non-empty debug.policy.url system property replaces the built-in endpoint; getUrl
        // appends every query value to whichever base is chosen.
        String url = getUrl(SystemProperties.get("debug.policy.url", POLICY_URL), policyType, packageName, oldVersion, newVersion);

        printLog(url);

        // Started before the fetch, so the buttons show default OK and Cancel labels until a
        // policy arrives and showPolicyActivityWithButton relabels them.
        if (mStyle == STYLE_HAS_BUTTON) {
            startActionMode(new ActionModeCallback());
        }

        // Offline, no request is made and mPolicy stays null. Title style then keeps the existing
        // title, and button style relabels with the defaults.
        if (ConnectivityHelper.getInstance().isNetworkConnected()) {
            getFromHttp(url);
        } else {
            refreshActionBar();
            showEmptyError();
        }
    }

    /**
     * Only the first entry of the policies array is used. Null input, malformed JSON, a missing
     * key or an empty array leave mPolicy unchanged, which loadUrl then turns into the error view.
     */
    private void getPolicyFromJSON(String jsonResult) {
        if (jsonResult != null) {
            try {
                JSONArray jsonArray = new JSONObject(jsonResult).getJSONArray(JSON_POLICIES);
                if (jsonArray.length() > 0) {
                    mPolicy = new Policy(jsonArray.getJSONObject(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        printLog(jsonResult == null ? "null" : jsonResult);
    }

    /**
     * doInBackground runs off the main thread and onPostExecute on it, so all view work happens in
     * refreshUI. A failed request reaches onPostExecute as null rather than as an exception.
     */
    private class PolicyFetchTask extends AsyncTask<Void, Void, String> {
        private String url;

        public PolicyFetchTask(String url) {
            super();
            this.url = url;
        }

        protected String doInBackground(Void... params) {
            String jsonResult = null;
            try {
                jsonResult = getHttpResponse(url);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return jsonResult;
        }

        protected void onPostExecute(String jsonResult) {
            refreshUI(jsonResult);
        }
    }

    /**
     * Order matters: the policy must be parsed before the action bar and the WebView read mPolicy.
     */
    private void refreshUI(String jsonResult) {
        getPolicyFromJSON(jsonResult);

        refreshActionBar();

        loadUrl();
    }

    private static void printLog(String substance) {
        if (DEBUG) {
            Log.d(TAG, substance);
        }
    }

    private void refreshActionBar() {
        printLog("mStyle=" + mStyle);
        switch (mStyle) {
            case STYLE_HAS_TITLE:
                showPolicyActivityWithTitle();
                break;
            case STYLE_HAS_BUTTON:
                showPolicyActivityWithButton();
                break;
        }
    }

    /**
     * Each label falls back separately when the policy's field is empty: title to the current
     * action bar title, agree to OK, cancel to Cancel. For example, a policy with agree "Accept"
     * and an empty cancel gives the buttons Accept and Cancel.
     */
    private void showPolicyActivityWithButton() {
        ActionBar actionBar = getActionBar();
        printLog("showPolicyActivityWithButton()");

        if (actionBar != null) {

            String defaultAgree = getString(android.R.string.ok);

            String defaultCancel = getString(android.R.string.cancel);

            String defaultTitle = actionBar.getTitle() != null ? actionBar.getTitle().toString()
                    : "";

            printLog("actionBar!=null");

            if (mPolicy != null) {
                printLog("mPolicy != null");
                defaultTitle = TextUtils.isEmpty(mPolicy.title) ? defaultTitle : mPolicy.title;
                defaultAgree = TextUtils.isEmpty(mPolicy.agree) ? defaultAgree : mPolicy.agree;
                defaultCancel = TextUtils.isEmpty(mPolicy.cancel) ? defaultCancel : mPolicy.cancel;
            }
            setActionBarButton(actionBar, defaultTitle, defaultAgree, defaultCancel);
        }
    }

    /**
     * The title goes to the action mode, not to the action bar that is passed in.
     */
    private void setActionBarButton(ActionBar actionBar, String title, String agree, String cancel) {
        printLog(title + " " + agree + " " + cancel);
        // The action mode is gone once the user has left the screen
        if (mEditActionMode == null) {
            return;
        }
        mEditActionMode.setTitle(title);
        setButton(agree, cancel);
    }

    /**
     * The page is loaded only when a policy was parsed; otherwise the error view is shown.
     */
    private void loadUrl() {
        if (mPolicy != null && mPolicy.url != null) {
            mWebView.loadUrl(mPolicy.url);
        } else {
            showEmptyError();
        }
    }

    /**
     * Each resource string is used as a format pattern filled with one value, so a missing extra
     * appears as the text null. The error view replaces the WebView by swapping visibility.
     */
    private void showEmptyError() {
        String hostUnreachable = String.format(getString(R.string.license_host_unreachable),
                DEFAULT_FAIL_URL);
        String appNameWhichCall = String.format(getString(R.string.app_name_which_call), mAppName);
        String appVersionWhichCall = String.format(getString(R.string.app_version_which_call),
                mAppVersion);
        String policyName = String.format(getString(R.string.policy_name), mPolicyName);

        TextView textViewHostUnreachable = (TextView) mEmptyView
                .findViewById(R.id.empty_textview);
        TextView textViewAppNameWhichCall = (TextView) mEmptyView
                .findViewById(R.id.app_name_which_call);
        TextView textViewAppVersionWhichCall = (TextView) mEmptyView
                .findViewById(R.id.app_version_which_call);
        TextView textViewPolicyName = (TextView) mEmptyView
                .findViewById(R.id.policy_name);

        textViewHostUnreachable.setText(hostUnreachable);
        textViewAppNameWhichCall.setText(appNameWhichCall);
        textViewAppVersionWhichCall.setText(appVersionWhichCall);
        textViewPolicyName.setText(policyName);

        mEmptyView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    /**
     * Only a parsed policy with a title changes the action bar; otherwise the title it already had
     * remains.
     */
    private void showPolicyActivityWithTitle() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && mPolicy != null && mPolicy.title != null) {
            actionBar.setTitle(mPolicy.title);
        }
    }

    /**
     * button1 is the decline button and button2 the accept button, matching ActionModeCallback's
     * result mapping, so cancel is placed first even though agree is the first parameter. Callers
     * must ensure mEditActionMode is non-null.
     */
    private void setButton(String agree, String cancel) {
        ((EditActionMode) mEditActionMode).setButton(android.R.id.button1, cancel);
        ((EditActionMode) mEditActionMode).setButton(android.R.id.button2, agree);
    }

    /**
     * Same placement using string resource IDs; onCreateActionMode uses it for the initial default
     * labels.
     */
    private void setButton(int agree, int cancel) {
        ((EditActionMode) mEditActionMode).setButton(android.R.id.button1, cancel);
        ((EditActionMode) mEditActionMode).setButton(android.R.id.button2, agree);
    }

    private void getFromHttp(String url) {
        new PolicyFetchTask(url).execute();
    }

    /**
     * Each value is percent-encoded, so a carrier name such as "Big Net" is sent as c=Big%20Net,
     * while a locale such as en_US passes through unchanged.
     */
    private String getUrl(String url, String policyType, String packageName, String oldVersion,
            String newVersion) {
        String deviceName = getDeviceName();
        String carrier = SystemProperties.get("ro.carrier.name", "");
        String region = miui.os.Build.getRegion();
        String language = getLanguage();
        String version = getMIUIVersion();
        String versionType = getVersionType();
        String id = getAndroidId(this, SALT);

        // Twelve placeholders filled in argument order, each value URL-encoded. A missing intent
        // extra is formatted as the text null.
        return String.format(
                "%s?d=%s&c=%s&r=%s&l=%s&v=%s&t=%s&mi=%s&pn=%s&pg=%s&ov=%s&nv=%s", url,
                Uri.encode(deviceName), Uri.encode(carrier), Uri.encode(region),
                Uri.encode(language), Uri.encode(version), Uri.encode(versionType),
                Uri.encode(id), Uri.encode(policyType), Uri.encode(packageName),
                Uri.encode(oldVersion), Uri.encode(newVersion));
    }

    /**
     * The mod_device property is preferred; the build's device name is used when it is absent or
     * empty.
     */
    private String getDeviceName() {
        String device = SystemProperties.get("ro.product.mod_device", null);
        if (TextUtils.isEmpty(device)) {
            device = miui.os.Build.DEVICE;
        }
        return device;
    }

    /**
     * Alpha takes precedence over stable; a build with neither flag reports development.
     */
    private String getVersionType() {
        String ret = "development";
        if (miui.os.Build.IS_ALPHA_BUILD) {
            ret = "alpha";
        } else if (miui.os.Build.IS_STABLE_VERSION) {
            ret = "stable";
        }
        return ret;
    }

    private String getMIUIVersion() {
        return android.os.Build.VERSION.INCREMENTAL;
    }

    /**
     * Locale.toString gives forms such as en_US, or just en when there is no country.
     */
    private String getLanguage() {
        return getResources().getConfiguration().locale.toString();
    }

    // Hex MD5 of the salted Android ID; empty if there is no ID
    private static String getAndroidId(Context ctx, String salt) {
        String id = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String hexId = "";
        if (!TextUtils.isEmpty(id)) {
            try {
                // If the digest throws, hexId stays empty, so the query still carries an mi
                // parameter, with no value.
                hexId = ExtraTextUtils.toHexReadable(DigestUtils.get(id + "-" + salt, "MD5"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hexId;
    }

    /**
     * Returns null when getHttpEntity gives no entity. Lines are joined without separators, which
     * drops newlines but leaves a JSON body intact. The finally block consumes the entity and
     * closes the reader even if reading throws.
     */
    private static String getHttpResponse(String url) throws IOException {
        String result = null;
        HttpUriRequest rq = new HttpGet(url);
        HttpEntity en = getHttpEntity(rq);
        BufferedReader br = null;
        try {
            if (en != null) {
                // The reader uses the platform default charset and a 2 KB buffer.
                br = new BufferedReader(new InputStreamReader(en.getContent()), 2 * 1024);
                String s = null;
                StringBuilder sb = new StringBuilder();
                while ((s = br.readLine()) != null) {
                    sb.append(s);
                }
                result = sb.toString();
            }
        } finally {
            if (en != null) {
                en.consumeContent();
            }
            if (br != null) {
                br.close();
            }
        }
        return result;
    }

    /**
     * A new client is built for each request, with a 3 s connect timeout and a 5 s read timeout. A
     * timeout reaches the caller as an IOException, which the fetch task turns into null. Only
     * status 200 yields an entity.
     */
    private static HttpEntity getHttpEntity(HttpUriRequest rq) throws IOException {
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);

        HttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpResponse response;

        try {
            response = httpclient.execute(rq);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return response.getEntity();
            }
            // The body of any other status is left unread, so the client's connection is closed.
            httpclient.getConnectionManager().shutdown();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every field is required: getString and getJSONObject throw JSONException when a key is
     * missing, so a partial entry yields no policy at all. The button labels and category come
     * from the nested style object.
     */
    private class Policy {

        public String pid;
        public String name;
        public String language;
        public String version;
        public String title;
        public String url;
        public String category;
        public String cancel;
        public String agree;

        public Policy(JSONObject jObject) throws JSONException {
            printLog(jObject == null ? "null" : jObject.toString());

            pid = jObject.getString(JSON_PID);
            name = jObject.getString(JSON_NAME);
            language = jObject.getString(JSON_LANG);
            version = jObject.getString(JSON_VERSION);
            title = jObject.getString(JSON_TITLE);
            url = jObject.getString(JSON_URL);
            JSONObject objectStyle = jObject.getJSONObject(JSON_STYLE);

            category = objectStyle.getString(JSON_CATEGORY);
            cancel = objectStyle.getString(JSON_CANCEL);
            agree = objectStyle.getString(JSON_AGREE);
        }

    }

    private class ActionModeCallback implements ActionMode.Callback {
        /**
         * button1 reports disagreement and button2 agreement; any other item is consumed without
         * effect.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == android.R.id.button1) {
                setResult(USER_DISAGREE);
                finish();
            } else if (item.getItemId() == android.R.id.button2) {
                setResult(USER_AGREE);
                finish();
            }

            return true;
        }

        /**
         * Keeping the mode here lets showPolicyActivityWithButton relabel it once the policy
         * arrives.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mEditActionMode = mode;
            mEditActionMode.setTitle(miui.R.string.user_agreement);
            setButton(android.R.string.ok, android.R.string.cancel);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * With the field cleared, setActionBarButton skips any later relabeling; closing the mode
         * ends the activity with USER_DISAGREE.
         */
        public void onDestroyActionMode(ActionMode mode) {
            mEditActionMode = null;
            setResult(USER_DISAGREE);
            finish();
        }
    }

}
