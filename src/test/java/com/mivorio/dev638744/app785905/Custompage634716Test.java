/*
 * Robolectric tests for the Custompage634716 web-page activity, reading what its WebView did
 * through Robolectric's WebView shadow. They check which asset page loads with and without a
 * NAVIGATION_PAGE extra, and that saved state includes the view tree. They also check how the
 * WebViewClient sends each link scheme to an outside activity, or to a toast when no activity
 * takes it. The last test covers how the refresh item and the back key drive reload and history.
 * The tests read the activity's webView and refreshItem fields directly.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class Custompage634716Test {

    /**
     * Runs the activity through create, start and resume; with a null intent Robolectric supplies
     * a plain one, so no extras reach the page.
     */
    private Custompage634716 open(Intent intent) {
        return Robolectric.buildActivity(Custompage634716.class, intent).setup().get();
    }

    /**
     * Read from the shadow on every call, so it returns whichever WebViewClient the activity last
     * set on its WebView.
     */
    private static WebViewClient client(Custompage634716 page) {
        return shadowOf(page.webView).getWebViewClient();
    }

    @Test
    public void loadsItsContentOrTheNavigationPage() {
        Custompage634716 page = open(null);
        // With no extra the page loads index.html from the activity's own asset folder.
        assertEquals("file:///android_asset/Custompage634716/index.html", shadowOf(page.webView).getLastLoadedUrl());
        // The state it saves holds the window's views as well as the page.
        Bundle state = new Bundle();
        page.onSaveInstanceState(state);
        // Activity's own onSaveInstanceState writes this key for the view tree, so its presence
        // shows the base implementation ran.
        assertTrue(state.containsKey("android:viewHierarchyState"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage634716.class)
                .putExtra("com.mivorio.dev638744.app785905.NAVIGATION_PAGE", "/about.html");
        // The extra's path, leading slash included, is appended to the asset folder: "/about.html"
        // gives .../Custompage634716/about.html.
        assertEquals("file:///android_asset/Custompage634716/about.html",
                shadowOf(open(intent).webView).getLastLoadedUrl());
    }

    @Test
    public void handsLinksToTheAppsThatTakeThem() {
        Custompage634716 page = open(null);
        WebView webView = page.webView;
        // Each row holds a link, the action of the intent it should start, and the toast expected
        // when nothing can handle that intent.
        String[][] links = {
            {"tel:5550100", Intent.ACTION_DIAL, "No phone dialer is available."},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "No email app is set up."},
            {"geo:0,0?q=Main", Intent.ACTION_VIEW, "No app found to show this map location."},
            {"market://details?id=x", Intent.ACTION_VIEW, "No app store found to open this link."},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, "No app found to open this link."},
            {"sms:5550100", Intent.ACTION_VIEW, "No app found to open this link."},
            {"https://www.example.com/", Intent.ACTION_VIEW, "No app found to open this link."},
        };
        // With activity checking off, as it is by default, Robolectric records each started intent
        // without needing a matching activity.
        for (String[] link : links) {
            // A true result means the client took the link over instead of letting the WebView
            // load it.
            assertTrue(client(page).shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, an intent that no installed activity resolves throws
        // ActivityNotFoundException, so every link now ends in its toast.
        shadowOf(app).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client(page).shouldOverrideUrlLoading(webView, link[0]));
            // The link is the failure message, naming the scheme whose toast was wrong.
            assertEquals(link[0], link[2], ShadowToast.getTextOfLatestToast());
        }
        // A local link stays in the page.
        assertFalse(client(page).shouldOverrideUrlLoading(webView, "file:///android_asset/Custompage634716/about.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void refreshReloadsAndBackStepsThroughTheHistory() {
        Custompage634716 page = open(null);
        // Page start, refresh and page finish are replayed in the order a WebView reports them;
        // the refresh item carries an action view while loading and loses it once the page
        // finishes.
        client(page).onPageStarted(page.webView, "file:///android_asset/Custompage634716/index.html", null);
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        assertTrue(page.refreshItem.getActionView() != null);
        client(page).onPageFinished(page.webView, "file:///android_asset/Custompage634716/index.html");
        assertNull(page.refreshItem.getActionView());

        shadowOf(page.webView).pushEntryToHistory("file:///android_asset/Custompage634716/index.html");
        shadowOf(page.webView).pushEntryToHistory("file:///android_asset/Custompage634716/about.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries the WebView can go back, so the key is consumed and goBack runs
        // once.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Once back on the first entry nothing is left behind it, so the second press makes no
        // second goBack call and the count stays 1.
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
    }
}
