/*
 * Gives every page one fixed start-up sequence in onCreate, plus overridable hooks that decide
 * what that sequence does. The subclass supplies its layout through the abstract setContentView().
 * The other hooks return defaults here: toolbar shown, no Up parents and no status bar colouring.
 * The toolbar colour callback and the banner load are posted to run after onCreate has returned.
 * ParentChecker reads the same parent list as onCreate and tries each name with Class.forName.
 */
package com.beldatec.suara.hobby;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's pages: sets the content view through the setContentView() hook, uses the
 * theme's action bar as the toolbar, shows Up only for a reachable parent, and tells the page
 * when the toolbar colours are known and when the banner may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    /** Finds out whether a page's Up parent exists */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** True if some class of getParentClassNamesArray() exists; style is not used */
        public boolean isReachable(Activity activity, String style) {
            // A page that is not an AndromoActivity has no parent list, so it is never reachable.
            // The first name that loads as a class ends the search, and Class.forName also
            // initialises that class.
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not this one
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is looked up and before anything
        // below touches the window.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // getSupportActionBar() is null when the theme gives no action bar, and then every toolbar
        // step is skipped.
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            } else if (getParentClassNamesArray().length > 0 && isParentReachable()) {
                toolbar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // setStatusBarColor exists only from API 21, hence the version check. The base hook
        // returns false, so only a page that overrides it gets the colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // Analytics is not sent anywhere; the page is only logged
        Log.d(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        // new Handler() binds to the looper of the thread running onCreate, so run() happens only
        // after onCreate and the rest of that start-up step have returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A page that called finish() during onCreate gets neither callback.
                if (!isFinishing()) {
                    // Both values are -1 because no colours were computed; the page treats them as
                    // onToolbarSwatchReady describes.
                    onToolbarSwatchReady(-1, -1);
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** True: the theme's action bar is the toolbar */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // This is the simple name of the runtime subclass, not of this base class.
        return getClass().getSimpleName();
    }

    /** True: the base colours the status bar */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the possible Up parents */
    public String[] getParentClassNamesArray() {
        // A new empty array is returned on each call. onCreate only offers Up when a subclass
        // returns at least one name.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Sets the page's content view; called from onCreate */
    protected abstract void setContentView();

    /** The banner may load now */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar colours are known. -1 as background leaves the page's background as is; -1 as
     * text colour lets the page take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void setToolbarTitle(int resId) {
        // Activity.setTitle takes a string resource id; the title is set on the activity, not
        // passed to the action bar directly.
        setTitle(resId);
    }

    /** Adds the base's common menu items, of which there are none */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // This is an overload with extra parameters, not the framework's
        // onCreateOptionsMenu(Menu), and returning true adds no items.
        return true;
    }
}
