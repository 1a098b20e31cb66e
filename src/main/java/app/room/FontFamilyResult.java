/*
 * Result of a downloadable-font query: the provider's status code and the fonts it returned
 * (a FontFileEntry[], null when the provider gave none).
 */
package app.room;

public class FontFamilyResult {
    public int status;
    public Object fonts;
}
