// Stand-in for the image library's enum, built on plain Java, because the served artifacts lack
// the obfuscated members these sources call.
package com.bumptech.glide.load;

/** Bitmap formats to decode into. */
public enum DecodeFormat {
    PREFER_ARGB_8888
}
