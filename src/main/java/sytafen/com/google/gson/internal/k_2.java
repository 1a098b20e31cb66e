/*
 * Allocator through sun.misc.Unsafe.allocateInstance: alloc is that method, unsafe the instance.
 */
package sytafen.com.google.gson.internal;

import java.lang.reflect.Method;

public final class k_2 extends UnsafeAllocator {
    public final Method a;
    public final Object b;

    public k_2(Method allocateInstance, Object unsafe) {
        this.a = allocateInstance;
        this.b = unsafe;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> c) throws Exception {
        return (T) a.invoke(b, c);
    }
}
