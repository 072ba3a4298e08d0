package com.mivorio.dev638744.app785905;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Starts other apps and the app's own screens from links. */
final class IntentHelper {

    static final String NAVIGATION_PAGE = "com.mivorio.dev638744.app785905.NAVIGATION_PAGE";
    static final String AMAZON_INSTALLER = "com.amazon.venezia";
    static final String NOKIA_INSTALLER = "com.nokia.nstore";
    private static final String DETAILS_PREFIX = "details?id=";

    /** The application, set when the app starts; the store tests ask it who installed the app. */
    static Context appContext;

    private IntentHelper() {
    }

    static Intent createIntent(Uri uri, String action) {
        return new Intent(action, uri);
    }

    /**
     * Opens a link to one of the app's screens, mivorio://ClassName[/page]; the page goes to the
     * screen as its NAVIGATION_PAGE. False when no such screen exists.
     */
    static boolean handleUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && page.length() > 0) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** Opens the URL in the app that handles it; throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static boolean isAmazonStore() {
        return AMAZON_INSTALLER.equals(getInstaller());
    }

    static boolean isNokiaStore() {
        return NOKIA_INSTALLER.equals(getInstaller());
    }

    private static String getInstaller() {
        return appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
    }

    /** The Amazon app id of a Play "details?id=..." link, or "" for any other link. */
    static String getAmazonId(String googlePlayLink) {
        return googlePlayLink.startsWith(DETAILS_PREFIX)
                ? "android?p=" + googlePlayLink.substring(DETAILS_PREFIX.length()) : "";
    }

    /** The Nokia store page of a Play "details?id=..." link, or null for any other link. */
    static String getNokiaLink(Context context, String googlePlayLink) {
        return googlePlayLink.startsWith(DETAILS_PREFIX)
                ? "http://store.nokia.com/search?q=" + googlePlayLink.substring(DETAILS_PREFIX.length()) : null;
    }

    /** Opens the store's own link, or the web page when no app takes it. */
    static void openMarketLink(Context context, String storeUri, String webUrl) {
        try {
            openUrl(context, storeUri);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webUrl);
            } catch (ActivityNotFoundException none) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
