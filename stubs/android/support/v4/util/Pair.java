// Stand-in for the support library class, built on the platform class android.util.Pair,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v4.util;

/** Two values held together (fields first and second). */
public class Pair<F, S> extends android.util.Pair<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }

    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<>(a, b);
    }
}
