/*
 * Opening state of the measurement sequence. On entry it sends a command to the device, and each
 * execute parses incoming data into the shared StateMzData. Once level is no longer 6 it routes to
 * StateMzFail if any of the three first-frame readings is below -50, and to StateMzJia otherwise.
 */
package com.melnovel.melnovel.platforms.mz.states;

import com.melnovel.melnovel.core.abstracts.Device;

import base.DecodeBase;

import statemachine.BackClickListener;

public class StateMzBoxing implements BackClickListener {
    public StateMzFail fail;
    public StateMzJia jia;

    @Override
    public boolean shouldTransition(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        // Returns true only when level differs from 6, the value that reset() and
        // StateMzIdle.enter() set.
        if (value.level != 6) {
            return true;
        }
        return false;
    }

    @Override
    public void execute(DecodeBase decodeBase) {
        ((StateMzData) decodeBase).parse();
    }

    @Override
    public void enter(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        Device device = value.device;
        if (null != device) {
            byte[] cmd = value.extended ? new byte[]{} : new byte[]{};
            device.send(cmd, value.extended);
        }
    }

    @Override
    public BackClickListener nextState(DecodeBase decodeBase) {
        StateMzData stateMzData = (StateMzData) decodeBase;
        float valueA = stateMzData.valueA;
        float valueB = stateMzData.valueB;
        float valueC = stateMzData.valueC;
        // One channel under -50 is enough; for example, readings of 10, -60 and 20 go to fail.
        if (valueA < -50.0f || valueB < -50.0f || valueC < -50.0f) {
            return fail;
        }
        return jia;
    }

    @Override
    public String name() {
        return "波形数据(开关)";
    }
}
