/*
 * Supplies each calling thread its own Random from a kind-0 PerThreadHolder, so threads never
 * share one instance.
 */
package app.util.local;

import G3.KotlinChecks;

import java.util.Random;

public final class ThreadSafeRandom extends RandomSource {
    public final PerThreadHolder storage = new PerThreadHolder(0);

    @Override
    public final Random getRandom() {
        Object implStorageObj = storage.get();
        KotlinChecks.checkNotNullExpressionValue(implStorageObj, "implStorage.get()");
        return (Random) implStorageObj;
    }
}
