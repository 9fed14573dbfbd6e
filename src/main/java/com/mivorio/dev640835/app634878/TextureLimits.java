package com.mivorio.dev640835.app634878;

/**
 * The largest bitmap the hardware canvas draws, recorded by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw; 0 until then.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
