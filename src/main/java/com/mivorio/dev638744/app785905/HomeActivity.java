/*
 * Builds a plain list whose rows are the strings in TITLES. A row's position indexes the parallel
 * PAGES array: a null entry runs the store link, and any other entry is started after the
 * interstitial step. When the launcher finishes for good, it ends the analytics session.
 */
package com.mivorio.dev638744.app785905;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's pages by their titles; tapping one opens it. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /** The pages in the order shown; null stands for the store link. */
    private static final Class<?>[] PAGES = {Audio302996.class, Audio302999.class, Audio303002.class,
        Audio303003.class, Custompage634716.class, null};
    /**
     * Must keep the same length and order as PAGES, since a tapped row's position is used to index
     * both arrays.
     */
    private static final int[] TITLES = {R.string.Audio302996_activity_title, R.string.Audio302999_activity_title,
        R.string.Audio303002_activity_title, R.string.Audio303003_activity_title,
        R.string.Custompage634716_activity_title, R.string.Market243604_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A home screen opened again after the last one ended the session starts a new one.
        if (!AnalyticsTracker.isTrackingEnabled()) {
            com.flurry.android.a.a(getApplicationContext(), new AppLaunchListener());
        }
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The last row has no page class, so it runs the store link instead of starting an
        // activity.
        if (PAGES[position] == null) {
            new Market243604().runIntent(this);
        } else {
            // The page is started from inside the callback, so it opens only after the
            // interstitial step. position is final so the callback can read it.
            AdLoader.showInterstitial(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(HomeActivity.this, PAGES[position]));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is true only when the activity is leaving for good, not when it is recreated
        // for a configuration change, so a rotation does not end the session.
        if (isFinishing()) {
            AnalyticsTracker.endSession();
        }
    }
}
