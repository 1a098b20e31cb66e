/*
 * Shared Prop keys, labelled by string, for an image's destination, its size and whether its
 * replacement text is a link.
 */
package markdown;

import m3.Prop;

public abstract class ImageAttributeKeys {
    public static final Prop imageDestinationKey = new Prop("image-destination");
    public static final Prop imageReplacementTextIsLinkKey = new Prop("image-replacement-text-is-link");
    public static final Prop imageSizeKey = new Prop("image-size");
}
