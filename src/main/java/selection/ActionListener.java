/*
 * Picks one element of a collection (for example the smallest size), or null from an empty one.
 */
package selection;

public interface ActionListener {

    Object selectMinimum(Object collection);
}
