/*
 * Told when emoji metadata loading ends: onLoaded once it succeeded, onFailed when it failed.
 */
package androidx.emoji2.text;

public abstract class MetadataLoadCallback {
    public void onFailed() {
    }

    public void onLoaded() {
    }
}
