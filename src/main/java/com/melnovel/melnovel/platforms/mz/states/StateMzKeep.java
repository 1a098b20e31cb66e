/*
 * Holding state for one level. On entry it enables sample recording, restarts the timer and sends
 * a command. Once ready is set and 15 s have passed, it stops recording and raises level by one.
 * It then goes back to StateMzJia, or to StateMzJian when level reaches 6.
 */
package com.melnovel.melnovel.platforms.mz.states;

import com.melnovel.melnovel.core.abstracts.Device;

import base.DecodeBase;

import statemachine.BackClickListener;

public class StateMzKeep implements BackClickListener {
    public StateMzJia jia;
    public StateMzJian jian;

    @Override
    public void enter(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        value.active = true;
        value.startTime = System.currentTimeMillis();
        // 发送命令
        Device device = value.device;
        if (null != device) {
            boolean extended = value.extended;
            byte[] cmd = extended ? new byte[]{} : new byte[]{};
            device.send(cmd, extended);
        }
    }

    @Override
    public boolean shouldTransition(DecodeBase decodeBase) {
        boolean flag = true;
        StateMzData value = (StateMzData) decodeBase;
        if (value.ready) {
            // This check changes state by raising level and clearing active, so nextState must run
            // after it to see the new level; for example, level 5 becomes 6 and routes to jian.
            flag = System.currentTimeMillis() - value.startTime >= 15000;
            if (flag) {
                value.active = false;
                value.level += 1;
            }
        }
        return flag;
    }

    @Override
    public void execute(DecodeBase decodeBase) {
        StateMzData value = (StateMzData) decodeBase;
        value.parse();
    }

    @Override
    public BackClickListener nextState(DecodeBase decodeBase) {
        StateMzData stateMzData = (StateMzData) decodeBase;
        // Without ready, no next state is returned, although shouldTransition reports true in that
        // case.
        if (!stateMzData.ready) {
            return null;
        }
        int level = stateMzData.level;
        if (level >= 6) {
            return jian;
        }
        return jia;
    }

    @Override
    public String name() {
        return "";
    }
}
