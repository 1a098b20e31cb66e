/*
 * Told when emoji metadata loading ends: b once it succeeded, a when it failed.
 */
package androidx.emoji2.text;

public abstract class g {
    public void a() {
    }

    public void b() {
    }
}
