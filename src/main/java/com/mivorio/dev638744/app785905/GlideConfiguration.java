package com.mivorio.dev638744.app785905;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Ask Glide to prefer full ARGB_8888 decoding, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
