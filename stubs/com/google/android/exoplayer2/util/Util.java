// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.Util (ExoPlayer is not served by a
// reachable Maven registry). Only the members extractor.ConstantBitrateSeekMap uses.
package com.google.android.exoplayer2.util;

import java.math.BigInteger;

public final class Util {
    private Util() {
    }

    /** value * multiplier / divisor without overflowing the intermediate product. */
    public static long scaleLargeTimestamp(long value, long multiplier, long divisor) {
        // This result is exact; the library scales through a double unless one factor divides the
        // other.
        return BigInteger.valueOf(value).multiply(BigInteger.valueOf(multiplier))
                .divide(BigInteger.valueOf(divisor)).longValue();
    }

    /** value limited to the range [min, max]. */
    public static long constrainValue(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
