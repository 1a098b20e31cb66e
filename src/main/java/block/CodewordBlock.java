/*
 * One Reed-Solomon block of a QR symbol (zxing's DataBlock in the project's form): codewords holds
 * its data codewords followed by its error-correction codewords; dataCount is how many of them are
 * data.
 */
package block;

public final class CodewordBlock {

    public final int dataCount;
    public final byte[] codewords;

    public CodewordBlock(int dataCount, byte[] codewords) {
        this.dataCount = dataCount;
        this.codewords = codewords;
    }
}
