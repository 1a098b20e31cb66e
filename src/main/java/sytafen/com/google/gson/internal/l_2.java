/*
 * Allocator through ObjectStreamClass.newInstance(Class, int) with the constructor id of Object
 * (Android's serialization path).
 */
package sytafen.com.google.gson.internal;

import java.lang.reflect.Method;

public final class l_2 extends UnsafeAllocator {
    public final Method a;
    public final int b;

    public l_2(Method newInstance, int constructorId) {
        this.a = newInstance;
        this.b = constructorId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> c) throws Exception {
        return (T) a.invoke(null, c, b);
    }
}
