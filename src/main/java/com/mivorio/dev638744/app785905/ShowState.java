package com.mivorio.dev638744.app785905;

/** When an interstitial's pending action runs. */
final class ShowState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_PAUSE = 2;
    static final int RUN_ON_PAUSE_OR_STOP = 3;

    private ShowState() {
    }
}
