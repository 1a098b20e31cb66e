/*
 * The creation extras with nothing in them (CreationExtras.Empty in the project's form).
 */
package extras;

public final class EmptyExtras extends W.CreationExtras {
    public static final EmptyExtras INSTANCE = new EmptyExtras();

    private EmptyExtras() {
    }
}
