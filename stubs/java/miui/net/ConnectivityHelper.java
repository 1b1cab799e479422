// Stand-in for the vendor framework's miui.net.ConnectivityHelper: asks the application's
// ConnectivityManager for its active network.
package miui.net;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {

    private static ConnectivityHelper sInstance;

    private final ConnectivityManager mConnectivityManager;

    private ConnectivityHelper(Context context) {
        mConnectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized ConnectivityHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectivityHelper(ActivityThread.currentApplication());
        }
        return sInstance;
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
