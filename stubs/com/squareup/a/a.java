// Stand-in for the event-bus library class (obfuscated name), built on plain Java, because the
// served artifacts lack the obfuscated members these sources call.
package com.squareup.a;

/** The app's event bus; only its shared instance is taken. */
public class a {

    /** The shared instance. */
    public static final a a = new a();
}
