package com.mivorio.dev638744.app785905;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the content through the {@link #setContentView()} hook, shows the
 * action bar with Up when a parent page is reachable, and reports each page view.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether one of a page's parent classes is an activity of this app. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String variant) {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        Intent parent = getParentIntent();
        if (parent != null) {
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
        return true;
    }

    /** The options menu after the page has inflated its own; the page adds the share item itself. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The first parent class that resolves to an activity of this app, or null. */
    Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called with the toolbar's colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int primaryColor, int secondColor) {
    }
}
