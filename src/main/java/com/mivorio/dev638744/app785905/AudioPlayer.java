package com.mivorio.dev638744.app785905;

import android.media.MediaPlayer;

/** The service's media player; a track of unknown length, such as a live stream, can't seek. */
class AudioPlayer extends MediaPlayer implements PlayerCommands {

    @Override
    public boolean isSupported(Command command) {
        return command != Command.SEEK_TO || getDuration() > 0;
    }
}
