/*
 * Marker for the project's function types (Kotlin's Function in the project's form); F3's
 * interfaces extend it.
 */
package u3;

public interface a_2 {
}
