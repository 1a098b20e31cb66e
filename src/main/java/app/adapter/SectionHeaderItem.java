/*
 * A section header row of the recorder file list ("今天", "三天内", "三天前"): its text and whether
 * the section offers selection in manage mode.
 */
package app.adapter;

public final class SectionHeaderItem {
    public final String text;
    public final boolean selectable;

    public SectionHeaderItem(String text, boolean selectable) {
        this.text = text;
        this.selectable = selectable;
    }
}
