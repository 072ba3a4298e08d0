/*
 * Holds the app's fixed numeric id, which getAppId returns for any context.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;

/** Facts about the app. */
final class AppInfo {

    static final int APP_ID = 785905;

    private AppInfo() {
    }

    static int getAppId(Context context) {
        return APP_ID;
    }
}
