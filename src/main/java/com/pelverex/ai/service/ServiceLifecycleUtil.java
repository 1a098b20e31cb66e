/*
 * Process-wide singleton created on first use; ExecutorHolder touches it before building its
 * worker pool so that it exists before any push work runs.
 */
package com.pelverex.ai.service;

public final class ServiceLifecycleUtil {
    public static ServiceLifecycleUtil instance;

    private ServiceLifecycleUtil() {
    }

    public static synchronized ServiceLifecycleUtil getInstance() {
        if (instance == null) {
            instance = new ServiceLifecycleUtil();
        }
        return instance;
    }
}
