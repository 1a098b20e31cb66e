/*
 * Padding a card needs around its content for a shadow of a size and a corner radius: vertical
 * shadows take one and a half times the shadow size, and with corner overlap prevented the part
 * of the corner outside the content is added.
 */
package card;

public final class CardMath {
    public static final double COS_45 = Math.cos(Math.toRadians(45.0));

    private CardMath() {
    }

    public static float horizontalPadding(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) (maxShadowSize + (1.0 - COS_45) * cornerRadius);
        }
        return maxShadowSize;
    }

    public static float verticalPadding(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) (maxShadowSize * 1.5f + (1.0 - COS_45) * cornerRadius);
        }
        return maxShadowSize * 1.5f;
    }
}
