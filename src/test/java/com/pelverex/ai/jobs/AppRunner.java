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

    /**
     * Takes the app's servers out of reach until closed: the proxy setting points at a server that
     * answers 404 to every request (rule tests of the failure paths).
     */
    public static AutoCloseable serversOutOfReach() throws java.io.IOException {
        String http = System.getProperty("http.proxyPort"), https = System.getProperty("https.proxyPort");
        com.sun.net.httpserver.HttpServer none = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        none.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        none.start();
        System.setProperty("http.proxyPort", String.valueOf(none.getAddress().getPort()));
        System.setProperty("https.proxyPort", String.valueOf(none.getAddress().getPort()));
        return () -> {
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
            none.stop(0);
        };
    }

    /** Waits for App's background start-up: the App-HeavyInit threads, also those of earlier cases' Apps. */
    public static void joinAppInit() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("App-HeavyInit".equals(thread.getName())) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // the class entry also keeps this runner's sandbox apart from plain Robolectric tests'
        // (a configuration's equality ignores the packages it does not acquire)
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // Kotlin's own classes stay outside the sandbox, but not the app's class in its package
        // (kotlin.reflect.d_2, which holds an android Context): Robolectric's "kotlin." is narrowed
        // to the standard library's class and package names
        builder.packagesToNotAcquire.remove("kotlin.");
        for (char c = 'A'; c <= 'Z'; c++) {
            builder.doNotAcquirePackage("kotlin." + c).doNotAcquirePackage("kotlin.reflect." + c);
        }
        builder.doNotAcquirePackage("kotlin._").doNotAcquirePackage("kotlin.reflect.jvm.");
        for (String sub : new String[]{"annotation", "collections", "comparisons", "concurrent", "contracts", "coroutines",
                "enums", "experimental", "internal", "io", "jdk7", "js", "jvm", "math", "properties", "random", "ranges",
                "sequences", "streams", "system", "text", "time"}) {
            builder.doNotAcquirePackage("kotlin." + sub + ".");
        }
        return builder
                .doNotAcquireClass(StandInServer.class.getName())
                .doNotAcquirePackage("standin.server")
                .doNotAcquirePackage("com.google.gson")
                // Robolectric keys its cached sandboxes by a configuration equality that leaves
                // out the packages above; a class makes this configuration differ from a plain
                // runner's, so no sandbox of a plain-runner test (with its own server) is reused
                .doNotAcquireClass("standin.server.StandInServer")
                .build();
    }
}
