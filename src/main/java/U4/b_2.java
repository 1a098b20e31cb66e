/*
 * Project thread factory (OkHttp's Util.threadFactory in the project's form): threads named name,
 * daemon or not as given; kind 0 is the dispatcher's factory.
 */
package U4;

import java.util.concurrent.ThreadFactory;

public final class b_2 implements ThreadFactory {
    public final String name;
    public final boolean daemon;
    public final int kind;

    public b_2(String name, boolean daemon, int kind) {
        this.name = name;
        this.daemon = daemon;
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        return thread;
    }
}
