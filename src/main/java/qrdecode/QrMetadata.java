/*
 * Extra data of a QR decoder result (zxing's QRCodeDecoderMetaData in the project's form): set on a
 * result that was read from the mirrored symbol.
 */
package qrdecode;

public final class QrMetadata {

    /** Always true: only the mirrored retry attaches this metadata. */
    public boolean isMirrored() {
        return true;
    }
}
