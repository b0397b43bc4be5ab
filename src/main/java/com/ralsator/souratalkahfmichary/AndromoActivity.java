package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Base of the app's screens. It shows the screen's layout under the app bar that the theme's
 * app_bar_layout names, uses that app bar's toolbar as the action bar, offers Up to the parent
 * screen, and calls the screen back once its toolbar colours are known and once it is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Toolbar of the theme's app bar, used as the action bar; null when the screen has none. */
    protected Toolbar toolbar;
    /** True when the window runs content transitions, so shared views need transition names. */
    protected boolean sharedElementsEnabled;

    /**
     * Tells whether the app's theme is the one named; R.string.app_theme names it.
     */
    public static class ThemeHelper {
        public boolean isThemeEnabled(Context context, String themeName) {
            // A null theme name throws NullPointerException.
            return themeName.equals(context.getString(R.string.app_theme));
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout through setContentView(int). */
    protected abstract void setContentView();

    /** True when Up goes to the parent screen that the manifest names. */
    protected abstract boolean isParentReachable();

    /**
     * Called once after onCreate with the background and foreground colours of the theme's
     * toolbar_theme, or -1 for each when the theme has none.
     */
    protected void onToolbarSwatchReady(int baseColor, int accentColor) {
    }

    /** Called once after the screen is up; the screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set, so setContentView overrides can already see it.
        sharedElementsEnabled = getWindow().hasFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // Must come before getSupportActionBar, because setContentView(int) is what installs the
        // toolbar as the action bar.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Null when no toolbar was installed and the theme gives no action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted so onDelayedAdLoad runs on a later main-thread turn, after onCreate and the rest
        // of start-up have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Shows the layout under the theme's app bar, when the screen has a toolbar. */
    @Override
    public void setContentView(int layoutResID) {
        // 0 means no app bar: either the screen has no toolbar or the theme sets no
        // app_bar_layout.
        int appBarLayout = isToolbarEnabled() ? ThemeUtils.getThemeResourceId(this, R.attr.app_bar_layout) : 0;
        if (appBarLayout == 0) {
            super.setContentView(layoutResID);
            return;
        }
        // The vertical LinearLayout stacks the app bar above the screen's layout, in the order
        // they are inflated into it.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(appBarLayout, root);
        getLayoutInflater().inflate(layoutResID, root);
        super.setContentView(root);
        // Looked up only after the root is content. When there is no toolbar view the screen keeps
        // the theme's action bar, if any. A view with this id that is not a Toolbar throws
        // ClassCastException.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme == 0) {
            onToolbarSwatchReady(-1, -1);
        } else {
            // The background comes from the toolbar theme itself, and the accent from a context
            // themed with it.
            onToolbarSwatchReady(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme),
                    ThemeUtils.getThemeColor(ThemeUtils.obtainThemeContext(this, toolbarTheme)));
        }
    }

    /** Sets the screen's title, which the toolbar shows. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu once they have inflated their items; the callers do
     * not show what the flag means, and the menu is shown either way.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the screen has a reachable parent; otherwise the default
        // handling runs.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = getParentActivityIntent();
            if (parent != null) {
                // CLEAR_TOP goes back to a parent instance already in the task instead of stacking
                // a new one above this screen.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finished even when there is no parent intent, so Up still closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
