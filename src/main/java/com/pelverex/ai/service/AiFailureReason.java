/*
 * Each reason pairs a user-facing message with a retryable flag. AiAdviceClient reads the flag for
 * transport exceptions, and its shouldRetry never retries TIMEOUT whatever the flag says.
 */
package com.pelverex.ai.service;

/**
 * AI 请求失败原因
 */
public enum AiFailureReason {
    NO_NETWORK("网络未连接，请检查网络后重试", true),
    CONNECT_TIMEOUT("网络连接超时，请检查网络后重试", true),
    TIMEOUT("AI 医生响应超时，请稍后重试", false),
    SERVER_BUSY("AI 医生暂时繁忙，请稍后重试", true),
    EMPTY("AI 未返回有效内容，请重试", true),
    INVALID("AI 服务返回异常，请稍后重试", false),
    BIZ("AI 服务暂时不可用，请稍后重试", false),
    UNKNOWN("AI 问诊获取失败，请重试", true);

    public final String message;
    public final boolean retryable;

    AiFailureReason(String m, boolean r) {
        message = m;
        retryable = r;
    }
}
