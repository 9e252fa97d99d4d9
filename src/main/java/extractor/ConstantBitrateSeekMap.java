/*
 * Maps playback time to byte offsets for a stream whose frames all have the same size, so any time
 * can be reached by arithmetic alone. The constructor derives the frame count and duration once
 * from the input length. getSeekPoints converts a time to a frame index, then to a byte offset and
 * back to the frame's exact time.
 */
package extractor;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.util.Util;

final class ConstantBitrateSeekMap implements SeekMap {

    private final ChunkIndex header;

    private final int bitrate;

    private final long frameCount;

    private final long durationUs;

    private final long firstFrameOffset;


    public ConstantBitrateSeekMap(ChunkIndex header, int bitrate, long firstFrameOffset, long inputLength) {
        this.header = header;
        this.bitrate = bitrate;
        this.firstFrameOffset = firstFrameOffset;
        // Integer division drops any trailing partial frame after the first frame offset.
        this.frameCount = (inputLength - firstFrameOffset) / header.frameSize;
        this.durationUs = scaleToDuration(frameCount);
    }

    private long scaleToDuration(long l) {
        // Computes l * bitrate * 1,000,000 / timescale in microseconds, so frame index and time
        // convert both ways.
        return Util.scaleLargeTimestamp(l * bitrate, 1000000L, header.timescale);
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public SeekMap.SeekPoints getSeekPoints(long timeUs) {
        // Example: timeUs 2,000,000, timescale 44,100 and bitrate 1,152 give 76, which is passed
        // to Util.constrainValue with 0 and frameCount - 1.
        long frameIndex = Util.constrainValue((timeUs * header.timescale) / (bitrate * 1000000L), 0L, frameCount - 1);
        long seekPosition = firstFrameOffset + (header.frameSize * frameIndex);
        long seekTimeUs = scaleToDuration(frameIndex);
        SeekPoint firstSeekPoint = new SeekPoint(seekTimeUs, seekPosition);
        // With the example above, frame 76 maps back to about 1,985,306 µs, which is before
        // 2,000,000, so frame 77 is added as a second point bracketing the target. At the last
        // frame no later point exists.
        if (seekTimeUs >= timeUs || frameIndex == frameCount - 1) {
            return new SeekMap.SeekPoints(firstSeekPoint);
        } else {
            long secondSeekPosition = firstFrameOffset + (header.frameSize * (frameIndex + 1));
            long secondSeekTimeUs = scaleToDuration(frameIndex + 1);
            SeekPoint secondSeekPoint = new SeekPoint(secondSeekTimeUs, secondSeekPosition);
            return new SeekMap.SeekPoints(firstSeekPoint, secondSeekPoint);
        }
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }
}
