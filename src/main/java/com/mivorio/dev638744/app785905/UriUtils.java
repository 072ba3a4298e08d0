package com.mivorio.dev638744.app785905;

import android.net.Uri;

/** Tests and conversions of the URIs that the web page screen meets. */
final class UriUtils {

    /** The scheme of links to the app's own screens. */
    static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** True for URIs that the WebView loads itself: bundled files, about:, data: and javascript:. */
    static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
                || "javascript".equals(scheme);
    }

    static Uri decode(Uri uri) {
        return Uri.parse(Uri.decode(uri.toString()));
    }

    static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
