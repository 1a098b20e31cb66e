/*
 * Turns 16 kHz 16-bit PCM into per-frame cepstral features. computeMfcc pre-emphasizes the samples
 * and cuts 400-sample Hamming-windowed frames every 160 samples. Each frame is zero-padded to 512
 * points for the in-place fft, then reduced through 26 triangular mel filters, a log and a cosine
 * transform to 13 values. The filter bank and cosine table are public static fields, built on the
 * first computeMfcc call and reused by every later call; both depend only on the constants here.
 * initMelFilterBank relies on hzToMel and melToHz being inverses to place the filter edges in Hz.
 */
package app.wake.support;

/**
 * 简化版 MFCC 提取器 —— 纯 Java 实现，无 Native 依赖
 * <p>
 * 输入：16kHz 16bit PCM short[]
 * 输出：float[T][13]  T=帧数，13 个 MFCC 系数（含 0 阶）
 * 参数：帧长 25ms，帧移 10ms，26 个 Mel 滤波器，截断至 13 维
 */
public abstract class MfccExtractor {

    private static final int SAMPLE_RATE   = 16000;
    /**
     * Must be a power of two for fft and no shorter than FRAME_LEN, since each frame is copied
     * into buffers of this length.
     */
    private static final int N_FFT         = 512;   // FFT 长度
    public static final int FRAME_LEN      = Math.round(SAMPLE_RATE * 0.025f); // 400 samples
    public static final int FRAME_SHIFT    = Math.round(SAMPLE_RATE * 0.010f); // 160 samples
    private static final int N_MEL         = 26;    // Mel 滤波器数量
    private static final int N_MFCC        = 13;    // 保留系数数
    private static final float LOW_FREQ    = 0f;
    private static final float HIGH_FREQ   = SAMPLE_RATE / 2f;  // 8000 Hz

    /** 预缓存的 Mel 滤波器组 [N_MEL][N_FFT/2+1] */
    public static float[][] melFilterBank;

    /**
     * 对 16kHz PCM short[] 提取 MFCC
     *
     * @param pcmShort  PCM short[] 数组
     * @return float[T][13]，每帧 13 个系数；若音频过短返回空数组
     */
    public static float[][] computeMfcc(short[] pcmShort) {
        int numSamples = pcmShort.length;

        // --- 应用 Pre-emphasis 滤波器: s'[n] = s[n] - 0.97 * s[n-1] ---
        float[] preemphasized = new float[numSamples];
        if (numSamples > 0) {
            preemphasized[0] = pcmShort[0];
        }
        for (int i = 1; i < numSamples; i++) {
            preemphasized[i] = pcmShort[i] - 0.97f * pcmShort[i - 1];
        }

        // --- 分帧 ---
        int numFrames = (numSamples - FRAME_LEN) / FRAME_SHIFT + 1;
        // Integer division counts only whole frames that fit. For example, 16000 samples give
        // (16000 − 400) / 160 + 1 = 98 frames; the last frame ends at sample 15919, so the
        // remaining 80 samples are dropped.
        if (numSamples < FRAME_LEN || numFrames <= 0) {
            return new float[0][0];
        }

        // --- 加窗（汉明窗）---
        float[][] frames = new float[numFrames][FRAME_LEN];
        for (int f = 0; f < numFrames; f++) {
            int start = f * FRAME_SHIFT;
            for (int t = 0; t < FRAME_LEN; t++) {
                // Hamming weights go from 0.08 at both frame ends to about 1.0 in the middle,
                // tapering the frame edges before the transform.
                double w = 0.54 - 0.46 * Math.cos(2.0 * Math.PI * t / (FRAME_LEN - 1));
                frames[f][t] = (float) (preemphasized[start + t] * w);
            }
        }

        // --- 初始化 Mel 滤波器组（延迟） ---
        initMelFilterBank();

        // --- 逐帧计算 ---
        float[][] mfcc = new float[numFrames][N_MFCC];

        // 预分配 FFT 工作缓冲区
        double[] fftReal = new double[N_FFT];
        double[] fftImag = new double[N_FFT];

        for (int f = 0; f < numFrames; f++) {
            // 零填充到 FFT 长度
            for (int i = 0; i < FRAME_LEN; i++) {
                fftReal[i] = frames[f][i];
                fftImag[i] = 0.0;
            }
            // The buffers are shared across frames and fft overwrites them in place, so bins
            // 400–511 must be re-zeroed each time or the previous frame's output would leak in.
            for (int i = FRAME_LEN; i < N_FFT; i++) {
                fftReal[i] = 0.0;
                fftImag[i] = 0.0;
            }

            // 计算 FFT
            fft(fftReal, fftImag);

            // 计算功率谱（只取 N_FFT/2+1 个频点）
            int half = N_FFT / 2 + 1;
            float[] power = new float[half];
            // Only bins 0 to 256 are kept, because for real input the upper half mirrors the
            // lower. Power is |X|² divided by 512.
            for (int i = 0; i < half; i++) {
                double re = fftReal[i];
                double im = fftImag[i];
                power[i] = (float) ((re * re + im * im) / N_FFT);
            }

            // 应用 Mel 滤波器组
            float[] melEnergy = new float[N_MEL];
            for (int m = 0; m < N_MEL; m++) {
                float sum = 0f;
                for (int i = 0; i < half; i++) {
                    sum += power[i] * melFilterBank[m][i];
                }
                // The floor keeps Math.log finite when a filter collects no energy, such as on a
                // silent frame, instead of giving −Infinity.
                melEnergy[m] = Math.max(sum, 1e-10f); // log 下界
            }

            // 取对数
            float[] logMel = new float[N_MEL];
            for (int m = 0; m < N_MEL; m++) {
                logMel[m] = (float) Math.log(melEnergy[m]);
            }

            // --- DCT 变换 -> MFCC 系数 0~12 ---
            float[] mfccFrame = new float[N_MFCC];
            // 预计算 DCT 基础矩阵第一次调用时
            if (dctTable == null || dctTable.length < N_MFCC * N_MEL) {
                // Filled once into the static field: entry k*26+n holds cos((n+0.5)·k·π/26), so
                // row 0 is all ones and coefficient 0 is the scaled sum of log energies.
                dctTable = new double[N_MFCC * N_MEL];
                for (int k = 0; k < N_MFCC; k++) {
                    for (int n = 0; n < N_MEL; n++) {
                        double val = Math.cos((n + 0.5) * (k * Math.PI) / N_MEL);
                        dctTable[k * N_MEL + n] = val;
                    }
                }
            }
            for (int k = 0; k < N_MFCC; k++) {
                double sumDct = 0.0;
                for (int n = 0; n < N_MEL; n++) {
                    sumDct += logMel[n] * dctTable[k * N_MEL + n];
                }
                mfccFrame[k] = (float) (sumDct * Math.sqrt(2.0 / N_MEL));
            }
            mfcc[f] = mfccFrame;
        }

        return mfcc;
    }

    // ========== 内部方法 ==========

    public static double[] dctTable;

    /** 初始化 Mel 滤波器组 */
    private static void initMelFilterBank() {
        if (melFilterBank != null) return;

        double lowMel = hzToMel(LOW_FREQ);
        double highMel = hzToMel(HIGH_FREQ);
        // 27 equal steps of about 105.2 mel give 28 points from 0 to hzToMel(8000) ≈ 2840 mel.
        // Filter m spans points m to m+2 and peaks at m+1, so neighbouring triangles overlap by
        // half.
        double melStep = (highMel - lowMel) / (N_MEL + 1);

        // Mel 边界
        double[] melBounds = new double[N_MEL + 2];
        for (int i = 0; i < melBounds.length; i++) {
            melBounds[i] = lowMel + i * melStep;
        }

        // 转为 FFT 频点边界
        double[] hzBounds = new double[melBounds.length];
        for (int i = 0; i < hzBounds.length; i++) {
            hzBounds[i] = melToHz(melBounds[i]);
        }

        int fftFreqs = N_FFT / 2 + 1;
        double[] fftFreqHz = new double[fftFreqs];
        for (int i = 0; i < fftFreqs; i++) {
            fftFreqHz[i] = (double) i * SAMPLE_RATE / N_FFT;
        }

        melFilterBank = new float[N_MEL][fftFreqs];

        for (int m = 0; m < N_MEL; m++) {
            double leftEdge = hzBounds[m];
            double center = hzBounds[m + 1];
            double rightEdge = hzBounds[m + 2];

            for (int i = 0; i < fftFreqs; i++) {
                double freq = fftFreqHz[i];
                // Weight is 0 at or beyond either edge and rises linearly to 1 at the centre, then
                // falls back. Bins are 31.25 Hz apart, so narrow low filters may catch few bins.
                if (freq <= leftEdge || freq >= rightEdge) {
                    melFilterBank[m][i] = 0f;
                } else if (freq <= center) {
                    melFilterBank[m][i] = (float) ((freq - leftEdge) / (center - leftEdge));
                } else {
                    melFilterBank[m][i] = (float) ((rightEdge - freq) / (rightEdge - center));
                }
            }
        }
    }

    /** Hz 转 Mel */
    private static double hzToMel(double hz) {
        return 2595.0 * Math.log10(1.0 + hz / 700.0);
    }

    /** Mel 转 Hz */
    private static double melToHz(double mel) {
        return 700.0 * (Math.pow(10.0, mel / 2595.0) - 1.0);
    }

    /**
     * 简单的 Cooley-Tukey FFT（迭代式）
     * 输入/输出为 inout 数组，长度必须为 2 的幂
     */
    private static void fft(double[] real, double[] imag) {
        int n = real.length;
        // 位反转重排
        int j = 0;
        // j holds the bit-reversed value of i, and swapping only when i < j exchanges each pair
        // once. The while loop increments j in reversed bit order by clearing its high set bits
        // and setting the first clear one.
        for (int i = 0; i < n; i++) {
            if (i < j) {
                double temp = real[i]; real[i] = real[j]; real[j] = temp;
                temp = imag[i]; imag[i] = imag[j]; imag[j] = temp;
            }
            int k = n >> 1;
            while (k >= 1 && j >= k) {
                j -= k;
                k >>= 1;
            }
            j += k;
        }
        // 蝴蝶运算
        for (int len = 1; len < n; len <<= 1) {
            for (int i = 0; i < n; i += len << 1) {
                for (int p = 0; p < len; p++) {
                    double angle = -Math.PI * p / len;
                    double wr = Math.cos(angle);
                    double wi = Math.sin(angle);
                    int ai = i + p;
                    int bi = ai + len;
                    double tr = wr * real[bi] - wi * imag[bi];
                    double ti = wr * imag[bi] + wi * real[bi];
                    real[bi] = real[ai] - tr;
                    imag[bi] = imag[ai] - ti;
                    real[ai] += tr;
                    imag[ai] += ti;
                }
            }
        }
    }
}
