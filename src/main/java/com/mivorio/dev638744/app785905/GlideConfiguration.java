/*
 * A Glide module that changes one global option: decoded images prefer ARGB_8888, 4 bytes per
 * pixel with alpha.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No loaders or decoders are registered.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
