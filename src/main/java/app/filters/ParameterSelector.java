/*
 * Picks one camera setting from the candidates the camera offers (a collection of sizes, modes or
 * ranges), or null when none fits.
 */
package app.filters;

public interface ParameterSelector {

    Object select(Object candidates);
}
