/*
 * Global static slots with no locking; readers must treat 0 as not yet measured.
 */
package com.velrovan.nikitalagurohani;

/**
 * The largest bitmap width and height the hardware canvas can draw, once a
 * MaxTextureSizeLinearLayout has measured them (0 until then).
 */
public class TextureLimits {

    public static int maxBitmapWidth;

    public static int maxBitmapHeight;
}
