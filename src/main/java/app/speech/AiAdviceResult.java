/*
 * Outcome of an AI consultation request: the advice text, the failure reason (null on success),
 * the last HTTP code and how many attempts were made.
 */
package app.speech;

import com.pelverex.ai.service.AiFailureReason;

public final class AiAdviceResult {
    public final String content;
    public final AiFailureReason reason;
    public final int httpCode;
    public final int attempts;

    public AiAdviceResult(String content, AiFailureReason reason, int httpCode, int attempts) {
        this.content = content;
        this.reason = reason;
        this.httpCode = httpCode;
        this.attempts = attempts;
    }

    /** No failure and some text. */
    public boolean isSuccess() {
        return reason == null && content != null && !content.isEmpty();
    }
}
