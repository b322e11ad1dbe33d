package com.cyrezo.mp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen through {@link #setContentView()}, puts the app
 * toolbar ({@code R.id.toolbar}) in place of the action bar and offers Up to the screen's parent.
 */
public class AndromoActivity extends AppCompatActivity {

    private static final long AD_DELAY_MS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Looks up whether one of an activity's parent screens can be opened.
     */
    public static class ParentLookup {

        /**
         * True when a class named in the activity's {@link #getParentClassNamesArray()} is an
         * activity this package declares. The style names the kind of Up navigation asked for;
         * every screen asks for "material", the toolbar's Up arrow.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                ComponentName parent = new ComponentName(activity, names[i]);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared here: try the next one
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The controls take the toolbar's colour; -1 lets the screen take its text colour
            // from the toolbar theme.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Lays out the screen; called by onCreate before the toolbar is looked up.
     */
    protected void setContentView() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar colour is known: the toolbar's colour and the colour for text and
     * icons on it, -1 meaning the toolbar theme's own.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called once, a moment after the screen was created, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's options menu setup. There are no default items to add, so
     * addDefaultItems changes nothing; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Class names of the screens this one goes Up to, the first declared one being used.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        ComponentName parent = ParentLookup.findParent(this);
        if (parent == null) {
            return super.onSupportNavigateUp();
        }
        startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }
}
