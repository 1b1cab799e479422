// Stand-in for the vendor framework's miui.app.Activity, base of the app's screens: its action bar
// is a miui.app.ActionBar, and a primary action mode started on it is a miui.view.EditActionMode.
package miui.app;

import android.view.ActionMode;

import miui.view.EditActionMode;

public class Activity extends android.app.Activity {

    private ActionBar mActionBar;

    @Override
    public ActionBar getActionBar() {
        if (mActionBar == null && super.getActionBar() != null) {
            mActionBar = new ActionBar(this);
        }
        return mActionBar;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        if (type != ActionMode.TYPE_PRIMARY || getActionBar() == null) {
            return super.onWindowStartingActionMode(callback, type);
        }
        EditActionMode mode = new EditActionMode(this, callback);
        return mode.start() ? mode : null;
    }
}
