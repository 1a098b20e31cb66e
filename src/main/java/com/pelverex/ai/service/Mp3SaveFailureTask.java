/*
 * Forwards to a RecorderCallback, with its behaviour set by the constructor used. The one-argument
 * form sets mode 1 and reports an MP3 save failure as a transcribe error. The progress form sets
 * mode 0.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.RecorderCallback;

public final class Mp3SaveFailureTask implements Runnable {
    public final int mode;
    public final RecorderCallback target;

    /**
     * Mode 1 falls to the default branch, which sends the save-failure message.
     */
    public Mp3SaveFailureTask(RecorderCallback target) {
        this.mode = 1;
        this.target = target;
    }

    public Mp3SaveFailureTask(RecorderCallback target, long transferred, long total) {
        this.mode = 0;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.getClass();
                return;
            default:
                this.target.onTranscribeError("保存MP3文件失败");
                return;
        }
    }
}
