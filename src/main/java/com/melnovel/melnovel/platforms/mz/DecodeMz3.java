/*
 * Decoder that declares the pressure phases as an enum, from IDLE to FINISHED; its decode override
 * does nothing.
 */
package com.melnovel.melnovel.platforms.mz;

import base.DecodeBase;

import com.melnovel.melnovel.core.interfaces.DecodeInterface;

public class DecodeMz3 extends DecodeBase {

    public enum PressureState {IDLE, INCREASING, STABILIZING, GATHERING, DECOMPRESSING, FINISHED}
    @Override
    public final void decode(DecodeInterface callback) {
    }
}
