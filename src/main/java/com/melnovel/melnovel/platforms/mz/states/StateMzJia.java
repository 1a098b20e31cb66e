/*
 * Pressure step for one level. On entry it compares the mean of the three readings divided by 45
 * with the level's threshold, sends a command only when the mean is below it, and starts a 6 s
 * timer. It ends when the mean exceeds the threshold, going to StateMzKeep. Otherwise it ends
 * after 6 s, going to StateMzIdle, once execute has sent a command and a warning message.
 */
package com.melnovel.melnovel.platforms.mz.states;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.CmdType;

import base.DecodeBase;

import java.util.HashMap;

import statemachine.BackClickListener;

public class StateMzJia implements BackClickListener {
    public StateMzKeep keep;
    public StateMzIdle idle;

    @Override
    public void enter(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        float sum = 0;
        sum += value.valueA / 45.0f;
        sum += value.valueB / 45.0f;
        sum += value.valueC / 45.0f;
        float avg = sum / 3.0f;
        // Level is capped at 5 to stay inside the six thresholds. For example, readings of 3600,
        // 3600 and 3600 give a mean of 80, above level 0's 75.
        float threshold = value.thresholds.get(Math.min(value.level, 5));
        if (avg < threshold) {
            Device device = value.device;
            if (null != device) {
                boolean signal = value.extended ? true : false;
                byte[] cmd = signal ? new byte[]{} : new byte[]{};
                device.send(cmd, signal);
            }
        }
        value.startTime = System.currentTimeMillis();
    }

    @Override
    public boolean shouldTransition(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        float sum = 0;
        sum += value.valueA / 45.0f;
        sum += value.valueB / 45.0f;
        sum += value.valueC / 45.0f;
        float avg = sum / 3.0f;
        float threshold = value.thresholds.get(Math.min(value.level, 5));
        // A mean equal to the threshold does not count as above it, so then only the 6 s timeout
        // ends the step.
        if (avg > threshold || System.currentTimeMillis() - value.startTime >= 6000) {
            return true;
        }
        return false;
    }

    @Override
    public void execute(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        value.parse();
        if (System.currentTimeMillis() - value.startTime >= 6000) {
            value.sendCommand();
            // 通知
            HashMap<String, Object> payload = new HashMap<>();
            value.cmdType = CmdType.message;
            payload.put("code", "");
            payload.put("desc", "");
            payload.put("suggestion","请确保设备在佩戴状态或检测气囊和探头是否漏气! ");
            value.dispatch(payload);
        }
    }

    @Override
    public BackClickListener nextState(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        // The timeout is checked again here, so a mean above the threshold still leads to idle if
        // 6 s have also passed.
        if (System.currentTimeMillis() - value.startTime >= 6000) {
            return idle;
        }
        return keep;
    }

    @Override
    public String name() {
        return "";
    }
}
