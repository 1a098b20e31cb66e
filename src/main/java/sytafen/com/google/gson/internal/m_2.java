/*
 * Allocator through ObjectInputStream.newInstance(Class, Class), instantiating with Object's
 * constructor (older Android releases).
 */
package sytafen.com.google.gson.internal;

import java.lang.reflect.Method;

public final class m_2 extends UnsafeAllocator {
    public final Method a;

    public m_2(Method newInstance) {
        this.a = newInstance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> c) throws Exception {
        return (T) a.invoke(null, c, Object.class);
    }
}
