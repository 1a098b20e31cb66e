/*
 * Mutable holder for an SCO enabled flag and a retry counter that starts at 0.
 */
package com.pelverex.ai.service;

public final class ScoState {
    public boolean enabled;
    public int retryCount = 0;
}
