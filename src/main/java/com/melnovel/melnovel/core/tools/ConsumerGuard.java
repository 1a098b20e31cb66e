/*
 * Holds the state of an event rate limiter: a lock, the consumer, a fixed limit of 2, a counter
 * starting at 0 and a flag. The constructor always sets enabled to true.
 */
package com.melnovel.melnovel.core.tools;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

/**
 * 防频控制器：锁 + 事件发送 + 防频限制
 */
public final class ConsumerGuard {

    public final ReentrantLock lock = new ReentrantLock();
    public final BiConsumer consumer;
    public final int limit = 2;
    public final boolean enabled;
    public int counter = 0;
    public boolean data=false;

    public ConsumerGuard(BiConsumer consumer) {
        enabled = true;
        this.consumer = consumer;
    }

}
