/*
 * Project builder of a multi-valued map (Guava's ImmutableListMultimap.Builder in the project's
 * form). Kind 23 collects RTSP headers: b is the map from normalised header name to the builder of
 * its values, created on the first header and kept in insertion order.
 */
package A1;

public final class a_2 {
    public final int kind;
    public final boolean flag;
    public java.util.Map b;

    public a_2(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
