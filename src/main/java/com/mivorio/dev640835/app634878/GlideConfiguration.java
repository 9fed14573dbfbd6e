package com.mivorio.dev640835.app634878;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is set; other builder fields keep their values.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 bitmaps when decoding images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
