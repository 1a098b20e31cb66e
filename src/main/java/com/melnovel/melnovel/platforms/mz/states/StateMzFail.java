/*
 * Reset-error state. On entry it clears ready and sends a command, each execute dispatches a
 * message payload carrying a fixed reset-error text in desc and suggestion, and it always moves
 * straight on to StateMzIdle.
 */
package com.melnovel.melnovel.platforms.mz.states;

import com.melnovel.melnovel.core.enums.CmdType;

import base.DecodeBase;

import java.util.HashMap;

import statemachine.BackClickListener;

public class StateMzFail implements BackClickListener {
    public StateMzIdle idle;
    @Override
    public void enter(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        // Clears ready before the command goes out, so a flag left over from the earlier stage is
        // not carried forward.
        value.ready = false;
        value.sendCommand();
    }

    @Override
    public boolean shouldTransition(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        return true;
    }

    @Override
    public BackClickListener nextState(DecodeBase decodeBase) {
        StateMzData stateMzData = (StateMzData) decodeBase;
        return idle;
    }

    @Override
    public void execute(DecodeBase decodeBase) {
        StateMzData stateMzData = (StateMzData) decodeBase;
        HashMap<String, Object> payload = new HashMap<>();
        stateMzData.cmdType = CmdType.message;
        payload.put("code", "");
        payload.put("desc", "检测到设备复位状态异常! 请确保设备在未佩戴或气囊未受力状态. 点击下方复位按钮进行复位!");
        payload.put("suggestion","检测到设备复位状态异常! 请确保设备在未佩戴或气囊未受力状态. 点击下方复位按钮进行复位!");
        stateMzData.dispatch(payload);
    }

    @Override
    public String name() {
        return "";
    }
}
