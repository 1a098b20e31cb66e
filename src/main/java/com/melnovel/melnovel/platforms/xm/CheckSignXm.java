/*
 * Signs outgoing frames by attaching a CRC-16 computed with the MODBUS model, and reports signing
 * as always enabled.
 */
package com.melnovel.melnovel.platforms.xm;

import base.CheckSign;

import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.core.tools.Crc16Calculator;
import com.melnovel.melnovel.core.tools.CrcModel;

public class CheckSignXm extends CheckSign {
    public CheckSignXm() {
        Object crc16Calculator = Crc16Calculator.INSTANCE;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final byte[] sign(byte[] bytes) {
        // The CRC covers the whole input array before the two are combined by zipBytes.
        return ByteTool.zipBytes(bytes, ByteTool.int2Bytes(Crc16Calculator.calculate(bytes, CrcModel.MODBUS), true));
    }
}
