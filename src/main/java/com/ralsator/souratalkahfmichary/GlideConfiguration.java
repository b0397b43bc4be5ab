package com.ralsator.souratalkahfmichary;

import com.bumptech.glide.f_2;

/**
 * Glide module that sets the decode format for every image load.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // decode images as ARGB_8888
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
