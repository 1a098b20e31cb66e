/*
 * Stand-in for the YC BT SDK's AIData (not served by any registry here): the SDK's ECG analysis,
 * reached through its singleton a(). Without the SDK's algorithm nothing is analysed: samples pass
 * through makeValue unchanged, and the RR interval and HRV stay 0 (no beat found).
 */
package com.yucheng.ycbtsdk.core;

public class AIData {
    private static final AIData INSTANCE = new AIData();

    private AIData() {
    }

    public static AIData a() {
        return INSTANCE;
    }

    public void initHeart(int sampleRate, boolean flag) {
    }

    public void initAIData() {
    }

    public int makeValue(int rawSample) {
        return rawSample;
    }

    public float getRri() {
        return 0f;
    }

    public float getHrv() {
        return 0f;
    }
}
