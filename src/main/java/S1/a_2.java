/*
 * Styleable attribute arrays the project's views read (Material's R.styleable in the project's
 * form). v: android:letterSpacing, android:lineHeight, lineHeight.
 */
package S1;

public final class a_2 {

    public static final int[] v = com.google.android.material.R.styleable.MaterialTextAppearance;

    private a_2() {
    }
}
