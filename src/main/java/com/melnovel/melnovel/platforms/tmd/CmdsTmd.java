/*
 * Defines the fixed commands for the Tmd platform, each pairing a UUID, a CmdType and a label with
 * a handler. No handler builds a frame itself; each one drives the state object reached through
 * PlatformTmd.instance.decoder.state. The reset and waveform handlers first point that state's
 * decoder at the calling device with an empty payload. This way the calls that follow see this
 * device rather than the bytes and device of an earlier frame.
 */
package com.melnovel.melnovel.platforms.tmd;

import base.DecodeBase;

import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.platforms.mz.StateDecode;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Cmds
 */
class CmdsTmd {

    /**
     * Handlers read PlatformTmd.instance only when they run, not when this list is built, so
     * building the list from PlatformTmd's constructor never meets a null instance.
     */
    public static final List<Cmd> commands = Arrays.asList(
        new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "开始测量(左)",
            (device, parms) -> {
                // true is passed for the left-side start and false for the right-side one,
                // matching the two labels.
                PlatformTmd.instance.decoder.state.switchEngine(true);
            }
        ),
        new Cmd(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"), CmdType.start, "开始测量(右)",
            (device, parms) -> {
                PlatformTmd.instance.decoder.state.switchEngine(false);
            }
        ),
        new Cmd(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"), CmdType.result, "终止测量",
            (device, parms) -> {
                PlatformTmd.instance.decoder.state.buildStates();
            }
        ),
        new Cmd(UUID.fromString("550e8403-e29b-41d4-a716-446655440000"), CmdType.result, "获取结果",
            (device, parms) -> {
                PlatformTmd.instance.decoder.state.dataState.computeResult();
            }
        ),
        new Cmd(UUID.fromString("550e8404-e29b-41d4-a716-446655440000"), CmdType.start, "复位",
                (device, parms) -> {
                    StateDecode state = PlatformTmd.instance.decoder.state;
                    DecodeBase stateDecoder = state.dataState;
                    byte[] empty = new byte[0];
                    // The cast throws ClassCastException if the command is run for a device that
                    // is not a BleDevice.
                    BleDevice bleDevice = (BleDevice) device;
                    stateDecoder.cache = empty;
                    stateDecoder.device = bleDevice;
                    state.sendWaveCommand();
                }
        ),
        new Cmd(UUID.fromString("550e8405-e29b-41d4-a716-446655440000"), CmdType.start, "波形开关",
                (device, parms) -> {
                    StateDecode state = PlatformTmd.instance.decoder.state;
                    DecodeBase stateDecoder = state.dataState;
                    byte[] empty = new byte[0];
                    BleDevice bleDevice = (BleDevice) device;
                    stateDecoder.cache = empty;
                    stateDecoder.device = bleDevice;
                    boolean onOff = parms.on_off;
                    // the waveform switch is only applied while idle
                    if (state.runner.state.name().equals("IDLE")) {
                        state.dataState.waveEnabled = onOff;
                        // This is reached only when the machine's state is named IDLE; in any
                        // other state both the flag and the machine are left untouched and the
                        // request is dropped.
                        state.runner.update();
                    }
                }
        )
    );

}
