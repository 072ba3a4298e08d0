/*
 * Robolectric tests for the home screen's list and for the analytics events that it and
 * Custompage634716 record. Static helpers find the home ListView, read row titles from its adapter
 * and click a row by title; Market243604Test reuses them. One test follows the Custom Page row to
 * its activity and takes Up back home. The other reads the events kept in com.flurry.android.a's
 * static list: the launch event, one page_view per page opened, and a fresh launch after the home
 * screen is destroyed.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Expects the home layout's root view to be a ListView placed straight in the content frame;
     * any other root makes the cast throw.
     */
    static ListView homeList(HomeActivity home) {
        return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles come from each item's toString, so they match only if the adapter items print
            // as their row titles.
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    static void tapRow(ListView list, String title) {
        // A title not in the list gives position -1, which this helper passes on unchecked.
        int position = rowTitles(list).indexOf(title);
        // performItemClick needs a row view, so getView builds a fresh one; the position also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void homeOpensThePageAndUpReturnsHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = homeList(home);
        assertTrue(rowTitles(list).contains("Custom Page"));
        tapRow(list, "Custom Page");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage634716.class.getName(), opened.getComponent().getClassName());

        // The page is built from the very intent the home screen started, so it sees the same
        // extras a real launch would.
        Custompage634716 page = Robolectric.buildActivity(Custompage634716.class, opened).setup().get();
        assertEquals("Custom Page", page.getTitle().toString());
        assertTrue(page.isParentReachable());
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    /** Opens Custom Page and checks that it logged one page view. */
    private static void assertCustomPageViewLogged() {
        // Counting from the size before means earlier events don't matter; the new page_view must
        // sit exactly at index before.
        int before = a.events.size();
        Robolectric.buildActivity(Custompage634716.class).setup();
        assertEquals(before + 1, a.events.size());
        a.Event view = a.events.get(before);
        assertEquals("page_view", view.name);
        assertEquals("Custom Page", view.params.get("activity_type"));
    }

    @Test
    public void analyticsRecordsTheLaunchAndEachPageView() {
        // Read before any activity is built, so this app_launch must have been logged during
        // application start-up.
        a.Event launch = a.events.get(a.events.size() - 1);
        assertEquals("app_launch", launch.name);
        assertEquals("com.mivorio.dev638744.app785905", launch.params.get("package_name"));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertCustomPageViewLogged();

        // Up goes back to the home screen that is there, so the session it lives in goes on.
        Custompage634716 page = Robolectric.buildActivity(Custompage634716.class).setup().get();
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(page).getNextStartedActivity();
        // Only the SINGLE_TOP bit is compared, so other flags on the Up intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Handing the Up intent to the existing home controller reuses that home, as SINGLE_TOP
        // asks, rather than building a new one.
        home.newIntent(up);
        assertCustomPageViewLogged();

        // Back on home ends the session; the app opened again starts one and logs its launch.
        home.get().finish();
        // Finishing before destroy marks the home as leaving for good rather than being recreated;
        // a.a() then returns false because the session's active flag was cleared.
        home.pause().stop().destroy();
        assertFalse(a.a());
        // A fresh home screen starts a new session and logs app_launch again.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("app_launch", a.events.get(a.events.size() - 1).name);
        assertCustomPageViewLogged();
    }
}
