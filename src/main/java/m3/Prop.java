/*
 * A named key for a value a markdown node carries while it is rendered (for example an image's
 * destination or size); keys compare by identity.
 */
package m3;

public final class Prop {

    public final String name;

    public Prop(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Prop{name='" + name + "'}";
    }
}
