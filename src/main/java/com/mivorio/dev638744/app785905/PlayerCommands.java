package com.mivorio.dev638744.app785905;

/** The commands a player may or may not support for the current track. */
interface PlayerCommands {

    enum Command {
        SEEK_TO
    }

    boolean isSupported(Command command);
}
