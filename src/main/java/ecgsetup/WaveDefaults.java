/*
 * Settings an ECG wave starts from; the SDK keeps a fresh set whenever its state is reset.
 */
package ecgsetup;

public final class WaveDefaults {
    /** Samples per second of the ECG the SDK is set up for (initHeart(250, ...)). */
    public final int sampleRate = 250;

    public static WaveDefaults create() {
        return new WaveDefaults();
    }
}
