package F1;

import C1.h;
import C1.i_2;


import android.graphics.Bitmap;

import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.Inflater;

public final class b_2 extends h {

    public final ParsableByteArray m;
    public final ParsableByteArray n;
    public Inflater p;
    public final a_2 o;

    public b_2() {
        super();
        m = new ParsableByteArray();
        n = new ParsableByteArray();
        o = new a_2();
    }

    @Override
    public final i_2 b(int offset, byte[] src, boolean reset) {
        ParsableByteArray buffer = this.m;
        buffer.reset(src, offset);
        // zlib-compressed input is inflated first
        if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 120) {
            if (p == null) {
                p = new Inflater();
            }
            Inflater inflater = this.p;
            ParsableByteArray deflated = this.n;
            if (Util.inflate(buffer, deflated, inflater)) {
                byte[] der = deflated.getData();
                buffer.reset(der, deflated.limit());
            }
        }
        a_2 state = this.o;
        state.d = 0;
        state.e = 0;
        state.f = 0;
        state.g = 0;
        state.h = 0;
        state.i = 0;
        ParsableByteArray bitmapData = state.a;
        bitmapData.reset(0);
        state.c = false;
        ArrayList cues = new ArrayList();
        while (buffer.bytesLeft() >= 3) {
            int position = buffer.limit();
            int segmentType = buffer.readUnsignedByte();
            C1.c_2 cue = null;
            int segmentLength = buffer.readUnsignedShort();
            int segmentEnd = buffer.getPosition() + segmentLength;
            if (segmentEnd > position) {
                buffer.setPosition(position);
            } else {
                int[] colorsB = state.b;
                switch (segmentType) {
                    default:
                        break;
                    // palette: YCbCr entries converted to ARGB
                    case 20:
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
                            int rawRed = (int) ((1.402 * crOffset) + d);
                            int r = Util.constrainValue(rawRed, 0, 255);
                            int g = Util.constrainValue((int) ((d - (0.34414d * cbOffset)) - (crOffset * 0.71414d)), 0, 255);
                            int b = Util.constrainValue((int) ((cbOffset * 1.772d) + d), 0, 255);
                            colorsB[index] = b | (alpha << 24) | (r << 16) | (g << 8);
                        }
                        state.c = true;
                        break;
                    // run-length encoded bitmap data, possibly split over several segments
                    case 21:
                        if (segmentLength < 4) {
                            break;
                        }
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
                            state.h = buffer.readUnsignedShort();
                            state.i = buffer.readUnsignedShort();
                            bitmapData.reset(objectLength - 4);
                            remaining = segmentLength - 11;
                        }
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
                        if (segmentLength < 19) {
                            break;
                        }
                        state.d = buffer.readUnsignedShort();
                        state.e = buffer.readUnsignedShort();
                        buffer.skipBytes(11);
                        state.f = buffer.readUnsignedShort();
                        state.g = buffer.readUnsignedShort();
                        break;
                    // end segment: build a cue from the collected bitmap, then reset the state
                    case 128:
                        if (state.d != 0 && state.e != 0 && state.h != 0 && state.i != 0 && bitmapData.limit() != 0 && bitmapData.getPosition() == bitmapData.limit() && state.c) {
                            bitmapData.setPosition(0);
                            int pixelCount = state.h * state.i;
                            int[] pixels = new int[pixelCount];
                            int pixelIndex = 0;
                            while (pixelIndex < pixelCount) {
                                int colorIndex = bitmapData.readUnsignedByte();
                                if (colorIndex != 0) {
                                    pixels[pixelIndex] = colorsB[colorIndex];
                                    pixelIndex++;
                                } else {
                                    int runFlags = bitmapData.readUnsignedByte();
                                    if (runFlags != 0) {
                                        int runLength = (runFlags & 64) == 0 ? runFlags & 63 : ((runFlags & 63) << 8) | bitmapData.readUnsignedByte();
                                        int runColor = (runFlags & 128) == 0 ? 0 : colorsB[bitmapData.readUnsignedByte()];
                                        int runEnd = Math.min(runLength + pixelIndex, pixelCount);
                                        Arrays.fill(pixels, pixelIndex, runEnd, runColor);
                                        pixelIndex += runLength;
                                    }
                                }
                            }
                            Bitmap intoBitmap = Bitmap.createBitmap(pixels, state.h, state.i, Bitmap.Config.ARGB_8888);
                            float windowX = state.f;
                            float videoWidth = state.d;
                            float windowY = state.g;
                            float videoHeight = state.e;
                            float widthFraction = state.h / videoWidth;
                            float heightFraction = state.i / videoHeight;
                            cue = new C1.c_2(null, null, null, intoBitmap, windowY / videoHeight, 0, 0, windowX / videoWidth, 0, Integer.MIN_VALUE, -3.4028235E38f, widthFraction, heightFraction, false, -16777216, Integer.MIN_VALUE, 0.0f);
                        }
                        state.d = 0;
                        state.e = 0;
                        state.f = 0;
                        state.g = 0;
                        state.h = 0;
                        state.i = 0;
                        bitmapData.reset(0);
                        state.c = false;
                        break;
                    }
                buffer.setPosition(segmentEnd);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        return new c_2(Collections.unmodifiableList(cues));
    }
}
