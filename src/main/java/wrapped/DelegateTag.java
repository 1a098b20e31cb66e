/*
 * Names what a wrapped delegate is used for; the wrapper does not keep it.
 */
package wrapped;

public final class DelegateTag {

    public final String name;

    public DelegateTag(String name) {
        this.name = name;
    }
}
