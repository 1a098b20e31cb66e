/*
 * Growable byte buffer in which the pieces of an image received over BLE are collected.
 */
package imaging;

import java.io.ByteArrayOutputStream;

public final class ImageBuffer extends ByteArrayOutputStream {
}
