/*
 * Drives a state machine over a shared DecodeBase. The constructor enters the start state. Each
 * update call ticks the current state and moves to the next one when the current state asks for
 * it.
 */
package com.melnovel.melnovel.core.tools;

import com.melnovel.melnovel.platforms.mz.states.StateMzIdle;

public final class StateRunner {
    public final base.DecodeBase decodeBase;
    public final Object lock = new Object();
    public statemachine.BackClickListener state;
    public long stateEnterTime = 0;

    public StateRunner(base.DecodeBase decodeBase, StateMzIdle start, statemachine.StateCallback hexListAdapter) {
        this.decodeBase = decodeBase;
        this.state = start;

        // Both the runner and the DecodeBase record the same entry time, so states can measure
        // time spent in the current state.
        long now = System.currentTimeMillis();
        stateEnterTime = now;
        decodeBase.enterTime = now;

        state.enter(decodeBase);
        System.out.println("[进入状态] -> " + (("IDLE")));
    }

    // 状态调度核心
    public final void update() {
        // Ticking and switching state happen under one lock, so concurrent update calls never
        // interleave a transition.
        synchronized (lock) {
            state.execute(this.decodeBase);

            long now = System.currentTimeMillis();

            // 状态切换
            if (now - this.stateEnterTime >= 0L && this.state.shouldTransition(this.decodeBase)) {
                statemachine.BackClickListener nextState = this.state.nextState(this.decodeBase);
                // A null or unchanged next state leaves the state and its entry time as they are,
                // so the state keeps ticking and is asked again on the next update.
                if (nextState == null || nextState == this.state) {
                    return;
                }
                this.state = nextState;
                long newNow = System.currentTimeMillis();
                this.stateEnterTime = newNow;
                this.decodeBase.enterTime = newNow;
                this.state.enter(this.decodeBase);
                System.out.println("[进入状态] -> " + (nextState.name()));
            }
        }
    }
}
