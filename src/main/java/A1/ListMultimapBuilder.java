/*
 * Builder of a multi-valued map (as Guava's ImmutableListMultimap.Builder collects one). Kind 23
 * collects RTSP headers: map is the map from normalised header name to the builder of its values,
 * created on the first header and kept in insertion order.
 */
package A1;

public final class ListMultimapBuilder {
    public final int kind;
    public final boolean flag;
    public java.util.Map map;

    public ListMultimapBuilder(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
