/*
 * Waiting state that clears the shared measurement fields on entry. It stays until ready is set,
 * then hands over to whichever state was passed to the constructor.
 */
package com.melnovel.melnovel.platforms.mz.states;

import base.DecodeBase;

import statemachine.BackClickListener;

public class StateMzIdle implements BackClickListener {
    public final BackClickListener next;

    public StateMzIdle(BackClickListener next) {
        this.next = next;
    }


    @Override
    public boolean shouldTransition(DecodeBase base) {
        return base.ready;
    }

    @Override
    public void execute(DecodeBase base) {
    }

    @Override
    public BackClickListener nextState(DecodeBase base) {
        return next;
    }

    @Override
    public void enter(DecodeBase base) {
        StateMzData stateData = (StateMzData) base;
        stateData.ready = false;
        // Records when waiting began. Level 6 with active false means parse() stores no samples
        // while idle.
        stateData.idleSince = System.currentTimeMillis();
        System.out.println("");
        stateData.active = false;
        stateData.primary = true;
        stateData.level = 6;
        stateData.valueA = 0;
        stateData.valueB = 0;
        stateData.valueC = 0;
    }

    @Override
    public String name() {
        return "IDLE";
    }
}
