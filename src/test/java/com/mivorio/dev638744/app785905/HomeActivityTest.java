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
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    static ListView homeList(HomeActivity home) {
        return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    static void tapRow(ListView list, String title) {
        int position = rowTitles(list).indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void homeOpensThePageAndUpReturnsHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = homeList(home);
        assertTrue(rowTitles(list).contains("Custom Page"));
        tapRow(list, "Custom Page");
        // The interstitial step: no ad network is on, so no ad shows and the page opens at once.
        assertFalse(InterstitialHelperBase.shown);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage634716.class.getName(), opened.getComponent().getClassName());

        Custompage634716 page = Robolectric.buildActivity(Custompage634716.class, opened).setup().get();
        assertEquals("Custom Page", page.getTitle().toString());
        assertTrue(page.isParentReachable());
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void analyticsRecordsTheLaunchAndEachPageView() {
        a.Event launch = a.events.get(a.events.size() - 1);
        assertEquals("app_launch", launch.name);
        assertEquals("com.mivorio.dev638744.app785905", launch.params.get("package_name"));

        Robolectric.buildActivity(Custompage634716.class).setup();
        a.Event view = a.events.get(a.events.size() - 1);
        assertEquals("page_view", view.name);
        assertEquals("Custom Page", view.params.get("activity_type"));
    }
}
