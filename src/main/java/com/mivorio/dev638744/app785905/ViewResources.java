package com.mivorio.dev638744.app785905;

/** The attribute sets of the app's image views. */
final class ViewResources {

    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
