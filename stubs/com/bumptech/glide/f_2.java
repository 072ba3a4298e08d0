package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the image loader's builder (its obfuscated name is kept): only the decode format
 * that the app's module sets.
 */
public class f_2 {
    public DecodeFormat g;
}
