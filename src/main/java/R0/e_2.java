/*
 * Project audio attributes (ExoPlayer's AudioAttributes in the project's form): a content type, b
 * flags, c usage, d allowed capture policy (API 29+), e spatialization behavior (API 32+).
 */
package R0;

public final class e_2 {

    public final int a;
    public final int b;
    public final int c;
    public final int d;
    public final int e;

    public e_2(int contentType, int flags, int usage, int allowedCapturePolicy, int spatializationBehavior) {
        a = contentType;
        b = flags;
        c = usage;
        d = allowedCapturePolicy;
        e = spatializationBehavior;
    }
}
