package com.pelverex.ai.jobs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.server.StandInServer;

/**
 * Robolectric's runner with a default uncaught-exception handler set before the first App starts:
 * App wraps the handler it finds in its CrashHandler, which ends the process when it finds none.
 * Exceptions of background threads are kept in {@link #uncaught} instead. It starts the stand-in
 * server (stubs/server) once a JVM, outside the sandbox, and keeps its package and Gson (the type
 * of its state) out of the sandbox, so that tests and device stand-ins reach the one running server.
 */
public class AppRunner extends RobolectricTestRunner {
    public static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        StandInServer.start();
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.server")
                .doNotAcquirePackage("com.google.gson")
                .build();
    }
}
