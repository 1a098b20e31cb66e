/*
 * Allocator through ObjectStreamClass.newInstance(Class, int) with the constructor id of Object
 * (Android's serialization path).
 */
package sytafen.com.google.gson.internal;

import com.google.gson.internal.UnsafeAllocator;

import java.lang.reflect.Method;

public final class ObjectStreamClassAllocator extends UnsafeAllocator {
    public final Method newInstance;
    /**
     * Passed unchanged to every newInstance call; nothing here computes or checks it, so it must
     * be resolved before the allocator is built.
     */
    public final int constructorId;

    public ObjectStreamClassAllocator(Method newInstance, int constructorId) {
        this.newInstance = newInstance;
        this.constructorId = constructorId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> c) throws Exception {
        // Static call (null receiver) with the requested class and the stored id; an exception
        // thrown inside the target arrives wrapped in InvocationTargetException, and the result is
        // cast unchecked to T.
        return (T) newInstance.invoke(null, c, constructorId);
    }
}
