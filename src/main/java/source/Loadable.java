/*
 * Something that loads media data in steps and asks its owner when it may continue.
 */
package source;

public interface Loadable {
}
