/*
 * Picks the largest element of a collection, or null from an empty one.
 */
package camera.selector;

public interface ActionListener {
    Object maxOf(Object collection);
}
