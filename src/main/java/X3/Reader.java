/*
 * Project barcode reader (zxing's Reader in the project's form): decode decodes the barcode
 * in an image, with optional hints, and reset resets any state kept between decodes.
 */
package X3;

import com.google.zxing.Result;

import java.util.EnumMap;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

public interface Reader {

    void reset();

    Result decode(BinaryBitmap image, EnumMap hints) throws ChecksumException, FormatException, NotFoundException;
}
