/*
 * Adapter that forwards a decoded value to DecodeTmd.complete, together with a result map and a
 * follow-up callback held in untyped fields.
 */
package com.melnovel.melnovel.platforms.tmd;

import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.pelverex.ai.Marker;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 内部解码包装方法
 */
public final class DecodeCallback implements DecodeInterface, Marker {
    public final Object tmd;
    public final Serializable map;
    public final Object callback;

    public DecodeCallback(Object tmd, Serializable map, Object callback) {
        this.tmd = tmd;
        this.map = map;
        this.callback = callback;
    }

    /**
     * The casts throw ClassCastException unless tmd is a DecodeTmd, map a HashMap and callback a
     * DecodeInterface.
     */
    @Override
    public void onDecode(Object object) {
        ((DecodeTmd) tmd).complete((HashMap) map, (DecodeInterface) callback, object);
    }
}
