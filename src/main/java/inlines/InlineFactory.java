/*
 * Marks which inline parser a markdown setup uses: the built-in InlineTextParser, built for each
 * render from the delimiter processors and link definitions the block pass collected.
 */
package inlines;

public final class InlineFactory {
}
