/*
 * Project value kept under a key by a kind-12 ComponentHolder, with its type and tag; the holder
 * only keeps it.
 */
package T4;

public final class o_2 {
}
