/*
 * Holds one string that is set at construction and never changed afterwards.
 */
package app.adapter;

public final class LabelHolder {
    public final String text;

    public LabelHolder(String str) {
        this.text = str;
    }
}
