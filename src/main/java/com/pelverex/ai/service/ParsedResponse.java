/*
 * An AI reply sorted by HexUtil.classifyResponse: the text it carries, the failure reason (null on
 * success) and whether another try may help.
 */
package com.pelverex.ai.service;

public final class ParsedResponse {
    public final String content;
    public final AiFailureReason reason;
    public final boolean retryable;

    public ParsedResponse(String content, AiFailureReason reason, boolean retryable) {
        this.content = content;
        this.reason = reason;
        this.retryable = retryable;
    }
}
