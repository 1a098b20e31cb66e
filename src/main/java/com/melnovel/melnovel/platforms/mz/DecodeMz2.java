/*
 * Decoder subclass that holds a fixed, read-only list of six float values and one shared
 * single-thread executor; its decode override returns without touching the callback.
 */
package com.melnovel.melnovel.platforms.mz;

import base.DecodeBase;

import com.melnovel.melnovel.core.interfaces.DecodeInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DecodeMz2 extends DecodeBase {


    /**
     * Wrapped as unmodifiable, so calls that add or set values throw
     * UnsupportedOperationException.
     */
    private static final List<Float> callData = Collections.unmodifiableList(Arrays.asList(70f, 95f, 125f, 150f, 175f, 200f));
    /**
     * Static, so every instance shares one worker thread that runs tasks in the order they are
     * submitted.
     */
    private static final ExecutorService computeExecutor = Executors.newSingleThreadExecutor();

    @Override
    public final void decode(DecodeInterface callback) {
    }

    public static class FrameData {
        private FrameData() {
        }
    }

}
