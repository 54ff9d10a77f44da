package com.lanvelin.idalailamp3offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * A Glide module that makes decoded images prefer the ARGB_8888 format.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
