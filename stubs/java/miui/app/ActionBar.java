// Stand-in for the vendor framework's miui.app.ActionBar: the window's own action bar, built on the
// same window, which shows a custom view in place of the title once one is set.
package miui.app;

import android.view.View;

import com.android.internal.app.WindowDecorActionBar;

public class ActionBar extends WindowDecorActionBar {

    public ActionBar(android.app.Activity activity) {
        super(activity);
    }

    @Override
    public void setCustomView(View view) {
        super.setCustomView(view);
        setDisplayOptions(DISPLAY_SHOW_CUSTOM);
    }
}
