/*
 * Creates an instance of a class without running any of its constructors (gson's allocator, in
 * the project's relocated copy). WorkerHolder kind 18 picks the first way the platform allows.
 */
package sytafen.com.google.gson.internal;

public abstract class UnsafeAllocator {
    public abstract <T> T newInstance(Class<T> c) throws Exception;
}
