package com.mivorio.dev638744.app785905;

/** The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout last read it. */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
