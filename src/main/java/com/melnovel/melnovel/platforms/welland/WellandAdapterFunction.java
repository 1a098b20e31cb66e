/*
 * Acts as a Function whose behaviour is chosen by kind. Kind 0 asks the ICBleBridge target to turn
 * a BluetoothGattCharacteristic into a device record. Any other kind takes a map entry holding a
 * Mat and sums its values in groups of four into a profile. It then finds a peak near each end of
 * that profile and returns how many profile values in a slice near the end peak exceed 0.018. In
 * that mode the target must be a MatCollector, which keeps the profile Mat tracked.
 */
package com.melnovel.melnovel.platforms.welland;

import android.bluetooth.BluetoothGattCharacteristic;

import com.google.common.util.concurrent.a_2;


import app.util.MatCollector;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

import org.opencv.core.Mat;
import org.opencv.core.Size;

public final class WellandAdapterFunction implements Function {
    public final int kind;

    /**
     * The target is an ICBleBridge for kind 0 and a MatCollector for any other kind; a mismatch
     * throws ClassCastException inside apply.
     */
    public final Object target;

    public WellandAdapterFunction(Object object, int kind) {
        this.kind = kind;
        this.target = object;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return ((ICBleBridge) this.target).toDeviceRecord((BluetoothGattCharacteristic) obj);
            default: {
                Map.Entry entry = (Map.Entry) obj;
                String key = (String) entry.getKey();
                Mat source = (Mat) entry.getValue();
                Mat summed;
                // The local collector tracks the intermediate Mat only for this block; summed is
                // tracked below by the target instead, because it is still read after the block
                // ends.
                try (MatCollector matCollector = new MatCollector()) {
                    Mat converted = a_2.toDoubleMat(source);
                    matCollector.track(converted);
                    converted.copyTo(converted);
                    int count = (int) converted.total();
                    double[] values = new double[count];
                    converted.get(0, 0, values);
                    // For example, 10 values give 2 groups, and values 8 and 9 are dropped.
                    int groups = count / 4;
                    double[] groupSums = new double[groups];
                    // Sum every four consecutive values into one entry; a short last group is left out
                    for (int index = 0; index + 3 < count; index += 4) {
                        groupSums[index / 4] = values[index] + values[index + 1] + values[index + 2] + values[index + 3];
                    }
                    summed = new Mat(new Size(groups, 1.0d), converted.type());
                    summed.put(0, 0, groupSums);
                }
                ((MatCollector) this.target).track(summed);
                int size = (int) summed.total();
                double[] profile = new double[size];
                summed.get(0, 0, profile);
                // Both peaks start at 0, so only a positive window sum can become a peak; with
                // all-zero data start stays 0 and end stays size - 1.
                double endPeak = 0.0d;
                double startPeak = 0.0d;
                int start = 0;
                // Strongest three-value window in the first half, stopping once it drops below half the peak
                for (int index = 1; index < size / 2; index++) {
                    double sum = profile[index - 1] + profile[index] + profile[index + 1];
                    if (sum > startPeak) {
                        start = index;
                        startPeak = sum;
                    } else if (sum < startPeak / 2.0d) {
                        break;
                    }
                }
                int end = size - 1;
                // Same search from the back, at least 20 values after the start peak
                for (int index = size - 2; index > start + 20; index--) {
                    double sum = profile[index - 1] + profile[index] + profile[index + 1];
                    if (sum > endPeak) {
                        end = index;
                        endPeak = sum;
                    } else if (sum < endPeak / 2.0d) {
                        break;
                    }
                }
                // With size 100, start 10 and end 90, rangeEnd is max(50, 65) = 65 and rangeStart
                // is 88; after the swap below the slice runs from 65 to 88, which is 23 values.
                int rangeEnd = Math.max((start + end) / 2, end - size / 4);
                int rangeStart = end - 2;
                int length = Array.getLength(profile);
                // Negative bounds count back from the end of the profile, which happens when the
                // profile has fewer than three entries.
                if (rangeEnd < 0) {
                    rangeEnd += length;
                }
                if (rangeStart < 0) {
                    rangeStart += length;
                }
                double[] range;
                if (rangeEnd != length) {
                    if (rangeEnd <= rangeStart) {
                        int swap = rangeStart;
                        rangeStart = rangeEnd;
                        rangeEnd = swap;
                    }
                    // An end past the array is clipped to its length, and a start that is also
                    // past it gives an empty slice.
                    if (rangeEnd > length) {
                        if (rangeStart >= length) {
                            range = new double[0];
                        } else {
                            range = Arrays.copyOfRange(profile, rangeStart, length);
                        }
                    } else {
                        length = rangeEnd;
                        range = Arrays.copyOfRange(profile, rangeStart, length);
                    }
                } else {
                    range = new double[0];
                }
                // The count is returned boxed as the Function result.
                int hits = 0;
                for (double value : range) {
                    if (value > 0.018d) {
                        hits++;
                    }
                }
                return hits;
            }
        }
    }
}
