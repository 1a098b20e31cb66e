/*
 * Final state of a run. On entry it sets level to 6 and sends a command. While ready is set,
 * execute clears it and dispatches an end payload with codeIndex 2 for the primary group and 3
 * otherwise; without ready it dispatches the noRes error. It always returns to StateMzIdle.
 */
package com.melnovel.melnovel.platforms.mz.states;

import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.models.ErrorObj;
import com.melnovel.melnovel.platforms.ky.CheckMapHelper;

import base.DecodeBase;

import java.util.HashMap;

import statemachine.BackClickListener;

public class StateMzJian implements BackClickListener {

    public StateMzIdle idle;
    @Override
    public void enter(DecodeBase decodeBase) {
        StateMzData stateMzData = (StateMzData) decodeBase;
        stateMzData.level = 6;
        stateMzData.sendCommand();
    }

    @Override
    public boolean shouldTransition(DecodeBase decodeBase) {
        StateMzData stateMzData = (StateMzData) decodeBase;
        // Returns false while ready is set, so execute gets to consume the flag; once ready is
        // false the step ends.
        if (stateMzData.ready) {
            return false;
        }
        return true;
    }

    @Override
    public void execute(DecodeBase decodeBase) {
        StateMzData stateMzData = (StateMzData) decodeBase;
        HashMap<String, Object> payload = new HashMap<>();
        LocalCheckEnum pd = LocalCheckEnum.Pd;
        CheckMapHelper.fillMap(pd, payload, "check", "checkCode");
        if (stateMzData.ready) {
            stateMzData.ready = false;
            int index = stateMzData.primary ? 2 : 3;
            payload.put("codeIndex", String.valueOf(index));
            stateMzData.cmdType = CmdType.end;
            stateMzData.dispatch(payload);
        } else {
            payload.putAll(ErrorObj.noRes.toMap());
            stateMzData.dispatch(payload);
        }
    }

    @Override
    public BackClickListener nextState(DecodeBase decodeBase) {
        StateMzData stateMzData = (StateMzData) decodeBase;
        return idle;
    }

    @Override
    public String name() {
        return "";
    }
}
