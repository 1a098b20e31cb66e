/*
 * Orders file names newest first by comparing the timestamp strings that
 * RecorderActivity.getTimestampForName returns for them. The activity is reached through the
 * callback's activity field.
 */
package com.pelverex.ai;

import java.util.Comparator;

// 按 RecorderActivity 给出的时间戳对文件名降序排列的比较器
public final class RecorderComparator implements Comparator {
    public final int mode;
    /**
     * The source of the RecorderActivity whose getTimestampForName is used for every comparison.
     */
    public final RecorderCallback captureCallback;

    public /* synthetic */ RecorderComparator(RecorderCallback recorderCallback, int i) {
        this.mode = i;
        this.captureCallback = recorderCallback;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int intValue;
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                String str2 = (String) obj2;
                RecorderActivity recorderActivity = captureCallback.activity;
                String timestamp = recorderActivity.getTimestampForName(str);
                // The second name's timestamp is compared against the first's, which reverses
                // natural order. For example, if the first name gives "100" and the second gives
                // "200", the result is positive and the first name sorts after the second. The
                // comparison is lexical, so it matches time order only when the timestamps share
                // one fixed-width format.
                intValue = recorderActivity.getTimestampForName(str2)
                        .compareTo(timestamp);
                return intValue;
            // Mode 1 and the default branch repeat mode 0's comparison exactly.
            case 1:
                String str3 = (String) obj;
                String str4 = (String) obj2;
                RecorderActivity recorderActivity2 = captureCallback.activity;
                String timestamp2 = recorderActivity2.getTimestampForName(str3);
                intValue = recorderActivity2.getTimestampForName(str4)
                        .compareTo(timestamp2);
                return intValue;
            default:
                String str5 = (String) obj;
                String str6 = (String) obj2;
                RecorderActivity recorderActivity3 = captureCallback.activity;
                String timestamp3 = recorderActivity3.getTimestampForName(str5);
                intValue = recorderActivity3.getTimestampForName(str6)
                        .compareTo(timestamp3);
                return intValue;
        }
    }
}
