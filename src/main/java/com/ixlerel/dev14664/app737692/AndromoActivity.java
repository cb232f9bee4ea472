/*
 * Base class for the app's screens. onCreate sets the theme before super.onCreate and lets the
 * subclass set its layout. It then sets up the support action bar from the subclass hooks, and
 * posts ad loading to run once the window's decor view handles its queue. Subclasses turn features
 * on by overriding small hooks (parent reachability, parent class names, toolbar visibility,
 * detail mode, window colour); the defaults here turn them off. Up in the toolbar starts the first
 * parent class with CLEAR_TOP unless the screen is a detail screen, and finishes the screen either
 * way.
 */
package com.ixlerel.dev14664.app737692;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: applies the theme and the toolbar, sets the screen's content and
 * leads Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Log tag for the screen-shown line written in onResume.
     */
    private static final String TAG = "AndromoActivity";

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Read once in onCreate to decide whether the action bar shows the Up arrow; the default keeps
     * it hidden.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Only the first entry is used, both by Up navigation and by ParentReachability. The empty
     * default makes Up simply finish the screen.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * This and the type below feed only the onResume log line; both are empty unless overridden.
     */
    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * When true, onCreate paints the status bar with the theme's colorPrimaryDark attribute.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On a detail screen, Up only finishes and never starts the parent screen.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /** The toolbar's colour (Color.WHITE when it has none of its own) and its title colour. */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    /** Called once the screen is shown, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the window and any views inflated
        // afterwards use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        // The subclass layout goes in before the action bar is fetched, so the bar set up below
        // reflects what the layout installed.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            // Hooks receive white as the swatch and the action bar theme's primary text colour as
            // the title colour.
            onToolbarSwatchReady(Color.WHITE,
                    ThemeUtils.getAttrColor(actionBar.getThemedContext(), android.R.attr.textColorPrimary));
        }
        // Posting to the decor view delays ad loading until the view's queue runs; the isFinishing
        // check skips it for a screen closed meanwhile.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Showing " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (Up) item is handled here; every other item goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        String[] parents = getParentClassNamesArray();
        // Example: parents {"a.Main"} on a non-detail screen starts a.Main, clearing screens above
        // it if it is already in the task.
        if (!isDetailActivity() && parents.length > 0) {
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /**
     * Tells whether a screen's parent can be opened: its first parent class is in the app.
     */
    public static class ParentReachability {
        /**
         * Returns false when there are no parents or Class.forName cannot find the first one, and
         * true only when that class is an Activity subclass.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents.length == 0) {
                return false;
            }
            try {
                return Activity.class.isAssignableFrom(Class.forName(parents[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
