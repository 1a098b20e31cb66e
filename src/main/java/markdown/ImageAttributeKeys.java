package markdown;

import m3.d_2;

public abstract class ImageAttributeKeys {
    public static final d_2 imageDestinationKey = new d_2("image-destination");
    public static final d_2 imageReplacementTextIsLinkKey = new d_2("image-replacement-text-is-link");
    public static final d_2 imageSizeKey = new d_2("image-size");
}
