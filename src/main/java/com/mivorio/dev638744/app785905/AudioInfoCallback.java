package com.mivorio.dev638744.app785905;

/** Takes the tags read from one track's file to its screen. */
public interface AudioInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
