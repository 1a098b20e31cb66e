/*
 * Attribute sets read by the view helpers.
 */
package app.attr;

public final class AttrIds {
    public static final int[] IMAGE_VIEW = androidx.appcompat.R.styleable.AppCompatImageView;

    private AttrIds() {
    }
}
