/*
 * Allocator through ObjectInputStream.newInstance(Class, Class), instantiating with Object's
 * constructor (older Android releases).
 */
package sytafen.com.google.gson.internal;

import com.google.gson.internal.UnsafeAllocator;

import java.lang.reflect.Method;

public final class ObjectInputStreamAllocator extends UnsafeAllocator {
    /**
     * Reflective handle, called statically with (class, Object.class); the constructor stores it
     * as given and never checks its signature.
     */
    public final Method newInstance;

    public ObjectInputStreamAllocator(Method newInstance) {
        this.newInstance = newInstance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> c) throws Exception {
        // Null receiver means a static call; passing Object.class picks the constructor that runs.
        // A failure inside the target arrives wrapped in InvocationTargetException.
        return (T) newInstance.invoke(null, c, Object.class);
    }
}
