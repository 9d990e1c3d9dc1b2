package com.velrovan.nikitalagurohani;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Asks Glide to prefer 32-bit ARGB_8888 decoding, with full colour depth and alpha.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
