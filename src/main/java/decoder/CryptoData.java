/*
 * Encryption data of one sample: the sub-sample layout, key, iv, mode and pattern blocks, and the
 * framework CryptoInfo built from them.
 */
package decoder;

import android.media.MediaCodec;

public final class CryptoData {
    public byte[] iv;
    public byte[] key;
    public int mode;
    public int[] numBytesOfClearData;
    public int[] numBytesOfEncryptedData;
    public int numSubSamples;
    public int encryptBlocks;
    public int skipBlocks;
    /**
     * A single CryptoInfo is reused. Each set call overwrites it, so the latest values win.
     */
    public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();

    public final void set(int numSubSamples, int[] numBytesOfClearData, int[] numBytesOfEncryptedData,
                          byte[] key, byte[] iv, int mode, int encryptBlocks, int skipBlocks) {
        this.numSubSamples = numSubSamples;
        this.numBytesOfClearData = numBytesOfClearData;
        this.numBytesOfEncryptedData = numBytesOfEncryptedData;
        this.key = key;
        this.iv = iv;
        this.mode = mode;
        this.encryptBlocks = encryptBlocks;
        this.skipBlocks = skipBlocks;
        // CryptoInfo.set has no pattern arguments, so the block pattern is applied in a separate
        // step.
        cryptoInfo.set(numSubSamples, numBytesOfClearData, numBytesOfEncryptedData, key, iv, mode);
        // setPattern exists only from API 24 (N). On older devices encryptBlocks and skipBlocks
        // stay in these fields only, and the CryptoInfo has no pattern.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            cryptoInfo.setPattern(new MediaCodec.CryptoInfo.Pattern(encryptBlocks, skipBlocks));
        }
    }
}
