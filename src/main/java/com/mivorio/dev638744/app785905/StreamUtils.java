package com.mivorio.dev638744.app785905;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copying between streams. */
final class StreamUtils {

    private StreamUtils() {
    }

    /** Copies all that is left of in to out, then closes in. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
