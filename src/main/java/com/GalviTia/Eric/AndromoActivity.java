/*
 * Gives the app's screens one creation sequence. A subclass supplies its layout through
 * setContentView(). onCreate then installs the toolbar as the action bar when the subclass enables
 * it, and calls a(true) on the action bar when a parent is reachable. Subclasses answer the
 * abstract questions, and a Home tap finishes the screen rather than starting another one.
 */
package com.GalviTia.Eric;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the screen sets its layout in setContentView(), its toolbar becomes
 * the action bar, and Up shows when a parent screen can be reached; Up closes the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen other than itself to go up to. */
    public static class ReachabilityChecker {

        /** appFamily names the screens' look; all of this app's screens share one. */
        public boolean isReachable(AndromoActivity activity, String appFamily) {
            // Compares the running class's full name with each parent name prefixed by the
            // package; with package com.GalviTia.Eric, the parent "MainActivity" becomes
            // "com.GalviTia.Eric.MainActivity". The first parent that differs makes the screen
            // reachable, so an empty array, or one naming only this class, gives false.
            String self = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + name))
                    return true;
            }
            return false;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findViewById(R.id.toolbar) below searches it.
        setContentView();
        if (isToolbarEnabled())
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.a(true);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Lets a screen that inflated its own menu have it shown when show is set. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // True only when the base handling returns true and show is also set.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home is the Up arrow; finishing drops back to whatever screen lies beneath this one
            // in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
