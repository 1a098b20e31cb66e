/*
 * Project barcode codeword (a PDF417 codeword in the project's form): e is its value and f the
 * row number it was read in.
 */
package H1;

public final class b_2 {
    public final int e;
    public final int f;

    public b_2(int value, int rowNumber) {
        e = value;
        f = rowNumber;
    }
}
