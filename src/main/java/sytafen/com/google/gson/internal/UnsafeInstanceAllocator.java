/*
 * Allocator through sun.misc.Unsafe.allocateInstance: allocateInstance is that method, unsafe the instance.
 */
package sytafen.com.google.gson.internal;

import com.google.gson.internal.UnsafeAllocator;

import java.lang.reflect.Method;

public final class UnsafeInstanceAllocator extends UnsafeAllocator {
    public final Method allocateInstance;
    /**
     * Receiver for allocateInstance, typed as Object so this class needs no compile-time reference
     * to the Unsafe type.
     */
    public final Object unsafe;

    public UnsafeInstanceAllocator(Method allocateInstance, Object unsafe) {
        this.allocateInstance = allocateInstance;
        this.unsafe = unsafe;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> c) throws Exception {
        // Instance call on unsafe, unlike the static calls of the other allocators; the object
        // comes back with default field values and no constructor run, cast unchecked to T.
        return (T) allocateInstance.invoke(unsafe, c);
    }
}
