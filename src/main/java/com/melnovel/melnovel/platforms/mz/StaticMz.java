/*
 * Process-wide sample storage: a fixed 2×3×6 grid of ring buffers, each keeping the latest 1280
 * floats, plus three volatile float values. The static block fills every slot when the class
 * loads, so no slot is ever null.
 */
package com.melnovel.melnovel.platforms.mz;

public final class StaticMz {

  public static final RingBuffer[][][] buffers = new RingBuffer[2][3][6];

  public static volatile float valueA = 0.0f;
  public static volatile float valueB = 0.0f;
  public static volatile float valueC = 0.0f;


  static {
    for (int k = 0; k < 2; k++) {
      for (int l = 0; l < 3; l++) {
        for (int m = 0; m < 6; m++) {
          buffers[k][l][m] = new RingBuffer();
        }
      }
    }
  }

  public static final class RingBuffer {
    public volatile int writeIndex = 0;
    public volatile int count = 0;
    public final float[] samples = new float[1280];

    /**
     * Once full, each push overwrites the oldest sample: count stops at 1280 and writeIndex wraps
     * to 0.
     */
    public final void push(float v) {
      samples[writeIndex] = v;
      writeIndex++;
      if (writeIndex == 1280) {
        writeIndex = 0;
      }
      if (count < 1280) {
        count++;
      }
    }

    /** Copies the stored samples, oldest first. */
    public final float[] snapshot() {
      int size = count;
      float[] out = new float[size];
      // Example: with count 1280 and writeIndex 5, start is 5 − 1280 + 1280 = 5, so reads run from
      // 5 to 1279 and then 0 to 4.
      int start = writeIndex - size;
      if (start < 0) {
        start += 1280;
      }
      for (int k = 0; k < size; k++) {
        int idx = start + k;
        // Wraps the index back into 0..1279 for reads that pass the end of the array.
        if (idx >= 1280) {
          idx -= 1280;
        }
        out[k] = samples[idx];
      }
      return out;
    }
  }
}
