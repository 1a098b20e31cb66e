/*
 * Holds a fixed pool of three worker threads; constructing it first calls
 * ServiceLifecycleUtil.getInstance(), then creates the pool.
 */
package com.pelverex.ai.service;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorHolder {
    public static ExecutorHolder instance;
    public final ExecutorService executor;

    public ExecutorHolder() {
        new Gson();
        ServiceLifecycleUtil.getInstance();
        executor = Executors.newFixedThreadPool(3);
    }
}
