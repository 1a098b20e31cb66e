/*
 * Runnable run against the SpeakingPracticeActivity of its owning callback. Type 0 ends a
 * recognition round by clearing listening and recognizerPaused. It then discards buffered speech
 * while a reply is awaited, sends the buffer if anything was heard, and otherwise prompts a tap to
 * continue or to reconnect. Any other type clears pendingNetworkResume and restores the listening
 * prompt.
 */
package com.pelverex.ai;

import com.pelverex.ai.util.AppUtils;

/**
 * {@link SpeakingPracticeActivity} 内的两个 Runnable：
 *   <ul>
 *     <li>type 0 — 识别结束后的收尾（清空缓冲 / 发送语音内容 / 提示继续或联网）</li>
 *     <li>其余 — 恢复聆听状态提示</li>
 *   </ul>
 */
public final class SpeakingPracticeTask2 implements Runnable {

    public final int type;
    public final SpeakingPracticeCallback owner;

    public SpeakingPracticeTask2(SpeakingPracticeCallback owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                SpeakingPracticeActivity it = owner.activity;
                it.listening = false;
                // recognizerPaused is read before it is reset, so a paused round that heard
                // nothing sets no prompt.
                boolean resume = it.recognizerPaused;
                it.recognizerPaused = false;
                // 等待回复期间丢弃本轮识别内容。
                if (it.awaitingReply) {
                    it.speechBuffer.setLength(0);
                    it.firstSpeechTime = 0L;
                    break;
                }
                int len = it.speechBuffer.length();
                if (len > 0) {
                    it.flushSpeechInput();
                } else if (!resume) {
                    // A pending network resume counts as no network. Once set, every empty round
                    // repeats the prompt and calls ensureNetworkConnected again until the other
                    // type clears the flag.
                    boolean networkOk = !it.pendingNetworkResume
                            && AppUtils.isNetworkAvailable(it);
                    if (!networkOk) {
                        it.pendingNetworkResume = true;
                        AppUtils.ensureNetworkConnected(it);
                        it.setStatus("网络未连接，请联网后轻触继续");
                    } else {
                        it.setStatus("轻触这里继续对话");
                    }
                }
                break;
            }
            default: {
                SpeakingPracticeActivity it = owner.activity;
                it.pendingNetworkResume = false;
                it.setStatus("正在听…说完自动发送");
                break;
            }
        }
    }
}
