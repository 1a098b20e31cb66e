/*
 * Supplies each calling thread its own Random from a kind-0 PerThreadHolder, so threads never
 * share one instance.
 */
package app.util.local;

import G3.h;

import java.util.Random;

public final class ThreadSafeRandom extends RandomSource {
    public final PerThreadHolder storage = new PerThreadHolder(0);

    @Override
    public final Random getRandom() {
        Object implStorageObj = storage.get();
        h.d(implStorageObj, "implStorage.get()");
        return (Random) implStorageObj;
    }
}
