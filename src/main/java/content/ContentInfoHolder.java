/*
 * Built content, kept as the platform object that carries it (a PayloadHolder of kind 3 wrapping
 * a ContentInfo).
 */
package content;

public final class ContentInfoHolder {

    public final Object impl;

    public ContentInfoHolder(Object impl) {
        this.impl = impl;
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
