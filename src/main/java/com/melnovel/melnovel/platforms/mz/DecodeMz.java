/*
 * Decoder for the Mz platform whose decode override returns at once without touching the callback.
 */
package com.melnovel.melnovel.platforms.mz;

import base.DecodeBase;

import com.melnovel.melnovel.core.interfaces.DecodeInterface;

public class DecodeMz extends DecodeBase {

    @Override
    public final void decode(DecodeInterface callback) {
    }


}
