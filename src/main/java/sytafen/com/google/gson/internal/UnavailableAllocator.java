/*
 * Allocator used when the platform offers no way to skip constructors: every call fails.
 */
package sytafen.com.google.gson.internal;

import com.google.gson.internal.UnsafeAllocator;

public final class UnavailableAllocator extends UnsafeAllocator {
    @Override
    public <T> T newInstance(Class<T> c) {
        throw new UnsupportedOperationException("Cannot allocate " + c);
    }
}
