/*
 * Tests for Market243604, which opens the app's store page. Each started intent is read from the
 * application's shadow, because runIntent is called with the home activity, the application or a
 * wrapping context. The cases cover the market: link from the home list, the Play web page when
 * only it resolves, an Amazon-installed app, and a store link string that yields only a toast.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market243604Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The home-row case also relies on this shadow seeing intents started by the activity itself.
     */
    private String nextStartedUrl() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void homeStoreRowOpensThePlayLinkOrItsWebPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivityTest.tapRow(HomeActivityTest.homeList(home), "Rate this app");
        // The app's package name fills the id parameter of the market URL.
        assertEquals("market://details?id=com.mivorio.dev638744.app785905", nextStartedUrl());

        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev638744.app785905";
        // Only the web URL gets a resolving activity, so with checking on, the market: intent
        // can't start and runIntent moves on to the play.google.com page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        new Market243604().runIntent(home);
        assertEquals(web, nextStartedUrl());
    }

    @Test
    public void amazonInstallOpensTheAmazonStoreOrToastsWithoutAnId() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        new Market243604().runIntent(app);
        assertEquals("amzn://apps/android?p=com.mivorio.dev638744.app785905", nextStartedUrl());

        // An app whose store link names no app id.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return "dev?id=Mivorio";
            }
        };
        // The resources are swapped in only behind getApplicationContext, so this case holds only
        // because runIntent reads the link through the application context, not the context passed
        // in.
        Context withOtherLink = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
        new Market243604().runIntent(withOtherLink);
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }
}
