package com.pelverex.ai.jobs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner with a default uncaught-exception handler set before the first App starts:
 * App wraps the handler it finds in its CrashHandler, which ends the process when it finds none.
 * Exceptions of background threads are kept in {@link #uncaught} instead.
 */
public class AppRunner extends RobolectricTestRunner {
    public static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
