/*
 * Initial bitrate estimates per network type (the player library's default tables) and the
 * country's group index into each of them.
 */
package bandwidth;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Method;

public final class BandwidthEstimates {
    public static final ImmutableList<Long> bitratesWifi = DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_WIFI;
    public static final ImmutableList<Long> bitrates2g = DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_2G;
    public static final ImmutableList<Long> bitrates3g = DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_3G;
    public static final ImmutableList<Long> bitrates4g = DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_4G;
    public static final ImmutableList<Long> bitrates5gNsa = DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_5G_NSA;
    public static final ImmutableList<Long> bitrates5gSa = DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_5G_SA;

    private BandwidthEstimates() {}

    /**
     * Group indices for wifi, 2g, 3g, 4g, 5g NSA and 5g SA of an upper-case ISO country code, as
     * the library's country table assigns them; the middle group 2 for each when the table can't
     * be read.
     */
    public static int[] groupIndices(String country) {
        try {
            Method m = DefaultBandwidthMeter.class.getDeclaredMethod("getInitialBitrateCountryGroupAssignment", String.class);
            m.setAccessible(true);
            int[] groups = (int[]) m.invoke(null, country);
            if (groups != null && groups.length >= 6) return groups;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return new int[] {2, 2, 2, 2, 2, 2};
    }
}
