/*
 * One state of a decoder state machine (driven by StateRunner over a shared DecodeBase).
 */
package statemachine;

import base.DecodeBase;

public interface BackClickListener {
    /** 进入状态 */
    void enter(DecodeBase decodeBase);

    /** 每次更新 */
    void execute(DecodeBase decodeBase);

    /** 是否切换到下一状态 */
    boolean shouldTransition(DecodeBase decodeBase);

    BackClickListener nextState(DecodeBase decodeBase);

    String name();
}
