/*
 * Picks the matching element of a collection, or null when none matches.
 */
package listener;

public interface ActionListener {
    Object findMatch(Object candidates);
}
