package com.mivorio.dev638744.app785905;

/** The attribute sets of the app's own views. */
final class AppResources {

    static final class Styleables {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
