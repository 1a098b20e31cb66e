/*
 * Builds the result map from fixed payload offsets 5 to 9 of the decoder's current payload, so
 * that payload must hold at least 10 bytes or indexing throws.
 */
package com.melnovel.melnovel.platforms.tmd;

import com.melnovel.melnovel.core.tools.ByteTool;

import java.util.HashMap;

class DecodeTmd$2 extends HashMap<String, String> {
    public DecodeTmd$2(DecodeTmd tmd) {
        this.put("systolic", String.valueOf(ByteTool.highLow(tmd.cache[6], tmd.cache[5])));
        this.put("diastolic", String.valueOf(tmd.cache[7] & 0xFF));
        this.put("pulse", String.valueOf(tmd.cache[8] & 0xFF));
        // The signed byte is compared to 1, so only exactly 1 gives true.
        this.put("heartAnomaly", String.valueOf(1 == tmd.cache[9]));
    }
}
