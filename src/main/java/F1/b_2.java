package F1;

import C1.h;
import C1.i_2;

import P1.E_2;
import P1.u_2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.Inflater;

public final class b_2 extends h {

    public final u_2 m;
    public final u_2 n;
    public Inflater p;
    public final a_2 o;

    public b_2() {
        super();
        m = new u_2();
        n = new u_2();
        o = new a_2();
    }

    @Override
    public final i_2 b(int offset, byte[] src, boolean reset) {
        u_2 buffer = this.m;
        buffer.B(offset, src);
        // zlib-compressed input is inflated first
        if (buffer.a() > 0 && buffer.c() == 120) {
            if (p == null) {
                p = new Inflater();
            }
            Inflater inflater = this.p;
            u_2 deflated = this.n;
            if (E_2.G(buffer, deflated, inflater)) {
                byte[] der = deflated.a;
                buffer.B(deflated.c, der);
            }
        }
        a_2 state = this.o;
        state.d = 0;
        state.e = 0;
        state.f = 0;
        state.g = 0;
        state.h = 0;
        state.i = 0;
        u_2 bitmapData = state.a;
        bitmapData.A(0);
        state.c = false;
        ArrayList cues = new ArrayList();
        while (buffer.a() >= 3) {
            int position = buffer.c;
            int segmentType = buffer.s();
            C1.c_2 cue = null;
            int segmentLength = buffer.x();
            int segmentEnd = buffer.b + segmentLength;
            if (segmentEnd > position) {
                buffer.D(position);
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
                        buffer.E(2);
                        Arrays.fill(colorsB, 0);
                        int entryCount = segmentLength / 5;
                        for (int j = 0; j < entryCount; j++) {
                            int index = buffer.s();
                            int y = buffer.s();
                            int vu = buffer.s();
                            double d = y;
                            int vv = buffer.s();
                            double crOffset = vu - 128;
                            int alpha = buffer.s();
                            double cbOffset = vv - 128;
                            int rawRed = (int) ((1.402 * crOffset) + d);
                            int r = E_2.i(rawRed, 0, 255);
                            int g = E_2.i((int) ((d - (0.34414d * cbOffset)) - (crOffset * 0.71414d)), 0, 255);
                            int b = E_2.i((int) ((cbOffset * 1.772d) + d), 0, 255);
                            colorsB[index] = b | (alpha << 24) | (r << 16) | (g << 8);
                        }
                        state.c = true;
                        break;
                    // run-length encoded bitmap data, possibly split over several segments
                    case 21:
                        if (segmentLength < 4) {
                            break;
                        }
                        buffer.E(3);
                        boolean isFirstFragment = (buffer.s() & 128) != 0;
                        int remaining = segmentLength - 4;
                        if (isFirstFragment) {
                            if (remaining < 7) {
                                break;
                            }
                            int objectLength = buffer.u();
                            if (objectLength < 4) {
                                break;
                            }
                            state.h = buffer.x();
                            state.i = buffer.x();
                            bitmapData.A(objectLength - 4);
                            remaining = segmentLength - 11;
                        }
                        int writePos = bitmapData.b;
                        int limit = bitmapData.c;
                        if (writePos < limit && remaining > 0) {
                            int min = Math.min(remaining, limit - writePos);
                            buffer.d(writePos, min, bitmapData.a);
                            bitmapData.D(writePos + min);
                        }
                        break;
                    // video size and window position
                    case 22:
                        if (segmentLength < 19) {
                            break;
                        }
                        state.d = buffer.x();
                        state.e = buffer.x();
                        buffer.E(11);
                        state.f = buffer.x();
                        state.g = buffer.x();
                        break;
                    // end segment: build a cue from the collected bitmap, then reset the state
                    case 128:
                        if (state.d != 0 && state.e != 0 && state.h != 0 && state.i != 0 && bitmapData.c != 0 && bitmapData.b == bitmapData.c && state.c) {
                            bitmapData.D(0);
                            int pixelCount = state.h * state.i;
                            int[] pixels = new int[pixelCount];
                            int pixelIndex = 0;
                            while (pixelIndex < pixelCount) {
                                int colorIndex = bitmapData.s();
                                if (colorIndex != 0) {
                                    pixels[pixelIndex] = colorsB[colorIndex];
                                    pixelIndex++;
                                } else {
                                    int runFlags = bitmapData.s();
                                    if (runFlags != 0) {
                                        int runLength = (runFlags & 64) == 0 ? runFlags & 63 : ((runFlags & 63) << 8) | bitmapData.s();
                                        int runColor = (runFlags & 128) == 0 ? 0 : colorsB[bitmapData.s()];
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
                        bitmapData.A(0);
                        state.c = false;
                        break;
                    }
                buffer.D(segmentEnd);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        return new c_2(Collections.unmodifiableList(cues));
    }
}
