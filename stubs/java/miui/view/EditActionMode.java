// Stand-in for the vendor framework's miui.view.EditActionMode: an action mode shown in the action
// bar as miui.R.layout.edit_mode_title, a title between two buttons (android.R.id.button1 and
// android.R.id.button2). A tap on a button reaches the callback as a menu item of that button's id.
package miui.view;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

public class EditActionMode extends ActionMode {

    private static final int[] BUTTONS = {android.R.id.button1, android.R.id.button2};

    private final Activity mActivity;
    private final ActionMode.Callback mCallback;
    private final Menu mMenu;
    private View mView;
    private CharSequence mSubtitle;
    private int mSavedDisplayOptions;
    private boolean mFinished;

    public EditActionMode(Activity activity, ActionMode.Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mMenu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
    }

    /**
     * Shows the bar, unless the callback refuses to start; returns whether it started.
     */
    public boolean start() {
        android.app.ActionBar actionBar = mActivity.getActionBar();
        mSavedDisplayOptions = actionBar.getDisplayOptions();
        actionBar.setCustomView(miui.R.layout.edit_mode_title);
        mView = actionBar.getCustomView();
        for (int id : BUTTONS) {
            final MenuItem item = mMenu.add(Menu.NONE, id, Menu.NONE, null);
            mView.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onActionItemClicked(EditActionMode.this, item);
                }
            });
        }
        if (mCallback.onCreateActionMode(this, mMenu)) {
            return true;
        }
        actionBar.setDisplayOptions(mSavedDisplayOptions);
        return false;
    }

    public void setButton(int id, CharSequence text) {
        ((TextView) mView.findViewById(id)).setText(text);
        mMenu.findItem(id).setTitle(text);
    }

    public void setButton(int id, int resId) {
        setButton(id, mActivity.getText(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) mView.findViewById(android.R.id.title)).setText(title);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(mActivity.getText(resId));
    }

    @Override
    public CharSequence getTitle() {
        return ((TextView) mView.findViewById(android.R.id.title)).getText();
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mSubtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(mActivity.getText(resId));
    }

    @Override
    public CharSequence getSubtitle() {
        return mSubtitle;
    }

    @Override
    public void setCustomView(View view) {
        mActivity.getActionBar().setCustomView(view);
        mView = view;
    }

    @Override
    public View getCustomView() {
        return mView;
    }

    @Override
    public Menu getMenu() {
        return mMenu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return new MenuInflater(mActivity);
    }

    @Override
    public void invalidate() {
        mCallback.onPrepareActionMode(this, mMenu);
    }

    @Override
    public void finish() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        mCallback.onDestroyActionMode(this);
        mActivity.getActionBar().setDisplayOptions(mSavedDisplayOptions);
    }
}
