/*
 * Decodes one notification frame held in cache by its third byte, sets cmdType to match, and
 * passes a map of strings to the DecodeInterface. Every emitted map carries checkCode and check,
 * plus the fields for its frame kind: a message, an ack, live pressure progress, a final result or
 * error, or a battery level. A frame too short for its kind returns without calling the callback.
 * An unknown command byte emits the base map without setting cmdType.
 */
package com.melnovel.melnovel.platforms.xm;

import base.DecodeBase;

import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.tools.ByteTool;

import java.util.HashMap;

public class DecodeCmdXm extends DecodeBase {
    public DecodeCmdXm(byte[] data) {
        this.cache = data;
    }

    @Override
    public final void decode(DecodeInterface decodeInterface) {
        // The command byte at index 2 must exist before any branch can be chosen.
        if (this.cache.length < 3) {
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("checkCode", "14");
        hashMap.put("check", "");
        // The five matched values are all positive, so the signed byte compares directly without
        // masking.
        byte command = this.cache[2];
        if (command != 16) {
            if (command != 42) {
                if (command != 80) {
                    if (command != 48) {
                        if (command != 49) {
                            decodeInterface.onDecoded(hashMap);
                            return;
                        }
                        if (this.cache.length < 4) {
                            return;
                        }
                        this.cmdType = CmdType.battery;
                        hashMap.put("battery", String.format("", Byte.valueOf(this.cache[3])));
                        decodeInterface.onDecoded(hashMap);
                        return;
                    }
                    byte[] result = this.cache;
                    if (result.length < 15) {
                        return;
                    }
                    // A nonzero byte 14 replaces the pressure fields with the InfoXm error fields.
                    byte errorCode = result[14];
                    if (errorCode != 0) {
                        this.cmdType = CmdType.error;
                        hashMap.putAll(InfoXm.toErrorMap(errorCode));
                        decodeInterface.onDecoded(hashMap);
                        return;
                    }
                    this.cmdType = CmdType.result;
                    // Systolic comes from bytes 3 and 4 and diastolic from bytes 5 and 6, while
                    // pulse and heartAnomaly are fixed at 0.
                    hashMap.put("systolic", String.valueOf(ByteTool.highLow(result[3], result[4])));
                    byte[] pressures = this.cache;
                    hashMap.put("diastolic", String.valueOf(ByteTool.highLow(pressures[5], pressures[6])));
                    hashMap.put("pulse", "0");
                    hashMap.put("heartAnomaly", "0");
                    decodeInterface.onDecoded(hashMap);
                    return;
                }
            } else {
                this.cmdType = CmdType.ack;
                decodeInterface.onDecoded(hashMap);
                return;
            }
            // cmdType is set before the length check, so a short progress frame still changes it
            // even though nothing is emitted.
            this.cmdType = CmdType.countDown;
            byte[] progress = this.cache;
            if (progress.length < 6) {
                return;
            }
            hashMap.put("press", String.valueOf(ByteTool.highLow(progress[3], progress[4])));
            hashMap.put("heart", String.valueOf((int) this.cache[5]));
        } else {
            this.cmdType = CmdType.message;
            hashMap.put("desc", "");
        }
        decodeInterface.onDecoded(hashMap);
    }
}
