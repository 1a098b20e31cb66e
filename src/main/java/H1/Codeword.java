/*
 * Project barcode codeword (a PDF417 codeword in the project's form): its value and the row number
 * it was read in.
 */
package H1;

public final class Codeword {
    public final int value;
    public final int rowNumber;

    public Codeword(int value, int rowNumber) {
        this.value = value;
        this.rowNumber = rowNumber;
    }
}
