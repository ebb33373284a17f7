package com.selberia.radioGlam;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the screen set its layout and, when the screen has a
 * toolbar, makes the layout's toolbar the action bar, with an Up arrow only when a parent screen
 * can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screens that may be this one's parent, by class name within the package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's background and foreground colours once they are known; -1 means
     * none. This build computes no swatch, so nothing calls it here.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Called when a delayed ad may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own items; the flag is not
     * used by this build's screens.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen has a parent screen to go up to: one of the screens named by
     * getParentClassNamesArray other than itself.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            String prefix = activity.getPackageName() + ".";
            if (classNames != null) {
                for (String className : classNames) {
                    if (!activity.getClass().getName().equals(prefix + className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
