package com.mivorio.dev638744.app785905;

import android.net.Uri;

/** Prepares URIs that are handed to other apps. */
final class SchemeHelper {

    /** Characters left as they are when a URI is encoded. */
    private static final String ALLOWED = ":/?#[]@!$&'()*+,;=%~";

    private SchemeHelper() {
    }

    /** The URI for the handler that the code names; every handler takes it as it is. */
    static Uri prepare(Uri uri, int code) {
        return uri;
    }

    /** Percent-encodes the characters that may not stand in a URI. */
    static Uri encode(Uri uri) {
        return Uri.parse(Uri.encode(uri.toString(), ALLOWED));
    }
}
