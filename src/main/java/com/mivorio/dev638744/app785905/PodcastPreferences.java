/*
 * Supplies the audio screens' playback settings: getPlayerType always answers STREAM, whatever the
 * context.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;

/** The audio screens' playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
