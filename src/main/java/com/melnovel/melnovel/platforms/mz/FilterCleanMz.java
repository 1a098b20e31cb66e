/*
 * Holds a reference to a three-level ring-buffer grid and offers two static helpers: a mean over a
 * float array and a plain-text report that lays out six values under left- and right-hand column
 * headings.
 */
package com.melnovel.melnovel.platforms.mz;

import java.util.Date;

public final class FilterCleanMz {

  public final StaticMz.RingBuffer[][][] buffers;

  public FilterCleanMz(StaticMz.RingBuffer[][][] buffers) {
    // Only the reference is stored, so this object and its caller see the same buffers.
    this.buffers = buffers;
  }

  /**
   * Returns the arithmetic mean of the values, or 0 for an empty array.
   */
  public static float average(float[] data) {
    if (data.length == 0) return 0;
    // Despite its name, this accumulates the sum; for {1, 2, 3} it reaches 6, and the method
    // returns 6 / 3 = 2.
    float count = 0;
    for (float v : data) {
      count += v;
    }
    return count / data.length;
  }


  public static StringBuilder buildReport(float valueA, float valueB, float valueC, float valueD, float valueE, float valueF) {
    // Only the String.format pieces turn %% into a single %; the header strings are appended
    // unformatted and keep their % characters. Both formatted rows print the same six values to
    // three decimals.
    return new StringBuilder(512).append("%#用户名：家庭版\n" + "%#备注：没有备注输入框\n" + "%#文件存盘时间").append(new Date()).append("\n" + "%%左手寸\t左手关\t左手尺\t右手寸\t右手关\t右手尺\n").append(String.format("%%贴片平均值:%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\n", valueA, valueB, valueC, valueD, valueE, valueF)).append(String.format("%%克力:%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\n", valueA, valueB, valueC, valueD, valueE, valueF));
  }
}
