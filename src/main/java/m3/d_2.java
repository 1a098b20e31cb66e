/*
 * A named key for a value a markdown node carries while it is rendered (for example an image's
 * destination or size); keys compare by identity.
 */
package m3;

public final class d_2 {

    public final String a;

    public d_2(String name) {
        this.a = name;
    }

    @Override
    public String toString() {
        return "Prop{name='" + a + "'}";
    }
}
