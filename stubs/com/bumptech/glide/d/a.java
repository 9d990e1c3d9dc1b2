// Stand-in for the image library's module interface (obfuscated name), built on plain Java,
// because the served artifacts lack the obfuscated members these sources call.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/** A module that sets options on the image library's builder. */
public interface a {

    void a(GlideBuilder builder);
}
