// Stand-in for the image library's builder (obfuscated field names), built on plain Java,
// because the served artifacts lack the obfuscated members these sources call.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Options an image-library module may set. */
public class GlideBuilder {

    /** Bitmap format to decode into. */
    public DecodeFormat g;
}
