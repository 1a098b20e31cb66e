/*
 * Stand-in for the RTSP module's RtspMediaPeriod lambdas posted to the period's handler
 * (ExoPlayer's RTSP module is not served here): code 1 runs after the extractor ended its tracks,
 * code 0 after a sample queue's format changed; both let the period try to finish preparing.
 */
package rtsp;

import y1.RtspMediaPeriod;

public final class PeriodTask implements Runnable {

    public final RtspMediaPeriod period;
    public final int code;

    public PeriodTask(RtspMediaPeriod period, int code) {
        this.period = period;
        this.code = code;
    }

    @Override
    public void run() {
        period.maybeFinishPrepare();
    }
}
