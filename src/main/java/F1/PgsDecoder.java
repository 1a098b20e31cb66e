/*
 * Decodes one PGS subtitle sample into bitmap cues. decode inflates the bytes when they start as
 * zlib data, then walks them as segments of a type byte, a two-byte length and a body. Palette,
 * object and presentation segments fill the shared PgsCueBuilder, and each end segment turns what
 * was gathered into at most one SubtitleCue, then clears the builder. The builder, both buffers
 * and the Inflater are fields reused by every call.
 */
package F1;

import C1.SimpleSubtitleDecoder;
import C1.Subtitle;


import android.graphics.Bitmap;

import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.Inflater;

public final class PgsDecoder extends SimpleSubtitleDecoder {

    public final ParsableByteArray buffer;
    public final ParsableByteArray inflatedBuffer;
    public Inflater inflater;
    public final PgsCueBuilder cueBuilder;

    public PgsDecoder() {
        super();
        buffer = new ParsableByteArray();
        inflatedBuffer = new ParsableByteArray();
        cueBuilder = new PgsCueBuilder();
    }

    @Override
    public final Subtitle decode(int offset, byte[] src, boolean reset) {
        ParsableByteArray buffer = this.buffer;
        // The second argument is the buffer's limit, so only the first offset bytes of src are
        // parsed.
        buffer.reset(src, offset);
        // zlib-compressed input is inflated first
        if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 120) {
            if (this.inflater == null) {
                this.inflater = new Inflater();
            }
            Inflater inflater = this.inflater;
            ParsableByteArray deflated = this.inflatedBuffer;
            // If inflation fails the original bytes are parsed as they are; on success parsing
            // continues over the inflated bytes up to their limit.
            if (Util.inflate(buffer, deflated, inflater)) {
                byte[] der = deflated.getData();
                buffer.reset(der, deflated.limit());
            }
        }
        PgsCueBuilder state = this.cueBuilder;
        // Clears what an earlier sample left; the colour table itself is kept, but colorsSet false
        // keeps it unused until a new palette arrives.
        state.planeWidth = 0;
        state.planeHeight = 0;
        state.windowX = 0;
        state.windowY = 0;
        state.bitmapWidth = 0;
        state.bitmapHeight = 0;
        ParsableByteArray bitmapData = state.bitmapData;
        bitmapData.reset(0);
        state.colorsSet = false;
        ArrayList cues = new ArrayList();
        while (buffer.bytesLeft() >= 3) {
            // Holds the buffer's limit, not the read position; a segment running past it sends the
            // position to the limit, which ends the loop.
            int position = buffer.limit();
            int segmentType = buffer.readUnsignedByte();
            C1.SubtitleCue cue = null;
            int segmentLength = buffer.readUnsignedShort();
            int segmentEnd = buffer.getPosition() + segmentLength;
            if (segmentEnd > position) {
                buffer.setPosition(position);
            } else {
                int[] colorsB = state.colors;
                switch (segmentType) {
                    default:
                        break;
                    // palette: YCbCr entries converted to ARGB
                    case 20:
                        // Two leading bytes plus five per entry: length 12 gives 12 / 5 = 2
                        // entries, the integer division dropping the two.
                        if (segmentLength % 5 != 2) {
                            break;
                        }
                        buffer.skipBytes(2);
                        Arrays.fill(colorsB, 0);
                        int entryCount = segmentLength / 5;
                        for (int j = 0; j < entryCount; j++) {
                            int index = buffer.readUnsignedByte();
                            int y = buffer.readUnsignedByte();
                            int vu = buffer.readUnsignedByte();
                            double d = y;
                            int vv = buffer.readUnsignedByte();
                            double crOffset = vu - 128;
                            int alpha = buffer.readUnsignedByte();
                            double cbOffset = vv - 128;
                            // Bytes come as Y, Cr, Cb, alpha; results are clamped to 0..255, e.g.
                            // Y 255 with Cr 255 gives red 433, clamped to 255.
                            int rawRed = (int) ((1.402 * crOffset) + d);
                            int r = Util.constrainValue(rawRed, 0, 255);
                            int g = Util.constrainValue((int) ((d - (0.34414d * cbOffset)) - (crOffset * 0.71414d)), 0, 255);
                            int b = Util.constrainValue((int) ((cbOffset * 1.772d) + d), 0, 255);
                            // Packs ARGB with alpha in bits 24 to 31; an index is one byte, so it
                            // always fits the 256 entries.
                            colorsB[index] = b | (alpha << 24) | (r << 16) | (g << 8);
                        }
                        state.colorsSet = true;
                        break;
                    // run-length encoded bitmap data, possibly split over several segments
                    case 21:
                        if (segmentLength < 4) {
                            break;
                        }
                        // Skips three bytes; the top bit of the next byte marks the first fragment
                        // of an object.
                        buffer.skipBytes(3);
                        boolean isFirstFragment = (buffer.readUnsignedByte() & 128) != 0;
                        int remaining = segmentLength - 4;
                        if (isFirstFragment) {
                            if (remaining < 7) {
                                break;
                            }
                            int objectLength = buffer.readUnsignedInt24();
                            if (objectLength < 4) {
                                break;
                            }
                            state.bitmapWidth = buffer.readUnsignedShort();
                            state.bitmapHeight = buffer.readUnsignedShort();
                            // The object length counts the four bytes of width and height, so 1004
                            // leaves room for 1000 bytes of run-length data.
                            bitmapData.reset(objectLength - 4);
                            remaining = segmentLength - 11;
                        }
                        // The position is the write cursor: each fragment appends at most what
                        // still fits, and position equal to limit later means the object is
                        // complete.
                        int writePos = bitmapData.getPosition();
                        int limit = bitmapData.limit();
                        if (writePos < limit && remaining > 0) {
                            int min = Math.min(remaining, limit - writePos);
                            buffer.readBytes(bitmapData.getData(), writePos, min);
                            bitmapData.setPosition(writePos + min);
                        }
                        break;
                    // video size and window position
                    case 22:
                        // Width, height, eleven skipped bytes and window x and y add up to the 19
                        // bytes required.
                        if (segmentLength < 19) {
                            break;
                        }
                        state.planeWidth = buffer.readUnsignedShort();
                        state.planeHeight = buffer.readUnsignedShort();
                        buffer.skipBytes(11);
                        state.windowX = buffer.readUnsignedShort();
                        state.windowY = buffer.readUnsignedShort();
                        break;
                    // end segment: build a cue from the collected bitmap, then reset the state
                    case 128:
                        // A cue needs plane and bitmap sizes, a read palette and every byte of the
                        // object data.
                        if (state.planeWidth != 0 && state.planeHeight != 0 && state.bitmapWidth != 0 && state.bitmapHeight != 0 && bitmapData.limit() != 0 && bitmapData.getPosition() == bitmapData.limit() && state.colorsSet) {
                            bitmapData.setPosition(0);
                            int pixelCount = state.bitmapWidth * state.bitmapHeight;
                            int[] pixels = new int[pixelCount];
                            int pixelIndex = 0;
                            while (pixelIndex < pixelCount) {
                                int colorIndex = bitmapData.readUnsignedByte();
                                // A non-zero byte is one pixel of that palette colour; a zero
                                // starts a run, and zero then zero adds no pixels.
                                if (colorIndex != 0) {
                                    pixels[pixelIndex] = colorsB[colorIndex];
                                    pixelIndex++;
                                } else {
                                    int runFlags = bitmapData.readUnsignedByte();
                                    if (runFlags != 0) {
                                        // Flag bit 64 picks a 14-bit length over two bytes instead
                                        // of 6 bits, bit 128 a colour byte instead of colour 0;
                                        // e.g. 00 85 07 is five pixels of entry 7.
                                        int runLength = (runFlags & 64) == 0 ? runFlags & 63 : ((runFlags & 63) << 8) | bitmapData.readUnsignedByte();
                                        int runColor = (runFlags & 128) == 0 ? 0 : colorsB[bitmapData.readUnsignedByte()];
                                        // A run past the last pixel is clamped; pixelIndex still
                                        // jumps by the full length, ending the loop.
                                        int runEnd = Math.min(runLength + pixelIndex, pixelCount);
                                        Arrays.fill(pixels, pixelIndex, runEnd, runColor);
                                        pixelIndex += runLength;
                                    }
                                }
                            }
                            Bitmap intoBitmap = Bitmap.createBitmap(pixels, state.bitmapWidth, state.bitmapHeight, Bitmap.Config.ARGB_8888);
                            float windowX = state.windowX;
                            float videoWidth = state.planeWidth;
                            float windowY = state.windowY;
                            float videoHeight = state.planeHeight;
                            float widthFraction = state.bitmapWidth / videoWidth;
                            float heightFraction = state.bitmapHeight / videoHeight;
                            // Placement is in fractions of the plane: plane 1920 by 1080, window
                            // at (480, 900) and bitmap 960 by 120 give position 0.25, line about
                            // 0.833, size 0.5.
                            cue = new C1.SubtitleCue(null, null, null, intoBitmap, windowY / videoHeight, 0, 0, windowX / videoWidth, 0, Integer.MIN_VALUE, -3.4028235E38f, widthFraction, heightFraction, false, -16777216, Integer.MIN_VALUE, 0.0f);
                        }
                        // Cleared after every end segment, cue or not, so each display set starts
                        // empty.
                        state.planeWidth = 0;
                        state.planeHeight = 0;
                        state.windowX = 0;
                        state.windowY = 0;
                        state.bitmapWidth = 0;
                        state.bitmapHeight = 0;
                        bitmapData.reset(0);
                        state.colorsSet = false;
                        break;
                    }
                // Jumps to the segment's end whatever the case read, so unknown types and rejected
                // bodies are skipped whole.
                buffer.setPosition(segmentEnd);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        return new FixedCuesSubtitle(Collections.unmodifiableList(cues));
    }
}
