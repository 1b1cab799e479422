// Stand-in for the vendor framework's miui.net.ConnectivityHelper: asks the application's
// ConnectivityManager for its active network.
package miui.net;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {

    private static final ConnectivityHelper sInstance = new ConnectivityHelper();

    public static ConnectivityHelper getInstance() {
        return sInstance;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
