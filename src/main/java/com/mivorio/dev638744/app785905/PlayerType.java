package com.mivorio.dev638744.app785905;

/** How the audio screens play their tracks. */
public enum PlayerType {
    STREAM
}
