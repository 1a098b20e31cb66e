/*
 * Checks AiAdviceClient.shouldRetry on its decision alone. A retryable reason is retried only
 * while a later attempt remains: attempt 0 of 2 yes, 1 of 2 no. INVALID with the flag false and
 * TIMEOUT are not retried, and NO_NETWORK is not retried when the context argument is null.
 */
package com.pelverex.ai.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** When a failed advice request is tried again. */
public class AiAdviceClientTest {

    @Test
    public void retryableReasonIsRetriedUntilTheLastAttempt() {
        assertTrue(AiAdviceClient.shouldRetry(AiFailureReason.CONNECT_TIMEOUT, true, null, 0, 2));
        assertFalse(AiAdviceClient.shouldRetry(AiFailureReason.CONNECT_TIMEOUT, true, null, 1, 2));
    }

    @Test
    public void nonRetryableAndTimeoutAreNeverRetried() {
        assertFalse(AiAdviceClient.shouldRetry(AiFailureReason.INVALID, false, null, 0, 3));
        assertFalse(AiAdviceClient.shouldRetry(AiFailureReason.TIMEOUT, true, null, 0, 3));
    }

    @Test
    public void noNetworkIsNotRetriedWithoutAContext() {
        assertFalse(AiAdviceClient.shouldRetry(AiFailureReason.NO_NETWORK, true, null, 0, 3));
    }
}
