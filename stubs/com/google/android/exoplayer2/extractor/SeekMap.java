// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.SeekMap (ExoPlayer is not
// served by a reachable Maven registry). Only the members extractor.ConstantBitrateSeekMap uses.
package com.google.android.exoplayer2.extractor;

public interface SeekMap {
    boolean isSeekable();

    SeekPoints getSeekPoints(long timeUs);

    long getDurationUs();

    /** One seek point, or two around the requested time. */
    final class SeekPoints {
        public final SeekPoint first;
        public final SeekPoint second;

        public SeekPoints(SeekPoint point) {
            this(point, point);
        }

        public SeekPoints(SeekPoint first, SeekPoint second) {
            this.first = first;
            this.second = second;
        }
    }
}
