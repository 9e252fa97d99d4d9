package extractor;

import i4.v0_2;

import x2.b0_2;
import x2.c0_2;

final class ConstantBitrateSeekMap implements b0_2 {

    private final ChunkIndex header;

    private final int bitrate;

    private final long frameCount;

    private final long durationUs;

    private final long firstFrameOffset;


    public ConstantBitrateSeekMap(ChunkIndex header, int bitrate, long firstFrameOffset, long inputLength) {
        this.header = header;
        this.bitrate = bitrate;
        this.firstFrameOffset = firstFrameOffset;
        // Integer division drops a trailing partial frame: 10,000 bytes, offset 400 and frame size
        // 1,000 give 9 frames. A frame size of zero throws.
        this.frameCount = (inputLength - firstFrameOffset) / header.frameSize;
        this.durationUs = scaleToDuration(frameCount);
    }

    private long scaleToDuration(long l) {
        return v0_2.D0(l * bitrate, 1000000L, header.timescale);
    }

    @Override
    public boolean d() {
        return true;
    }

    @Override
    public b0_2.a_2 h(long timeUs) {
        // Example: timeUs 2,000,000, timescale 44,100 and bitrate 1,152 give 76, which is passed
        // to v0_2.q with 0 and frameCount - 1.
        long frameIndex = v0_2.q((timeUs * header.timescale) / (bitrate * 1000000L), 0L, frameCount - 1);
        long seekPosition = firstFrameOffset + (header.frameSize * frameIndex);
        long seekTimeUs = scaleToDuration(frameIndex);
        c0_2 firstSeekPoint = new c0_2(seekTimeUs, seekPosition);
        // A second, later point is added only when the first point lies before timeUs and another
        // frame follows.
        if (seekTimeUs >= timeUs || frameIndex == frameCount - 1) {
            return new b0_2.a_2(firstSeekPoint);
        } else {
            long secondSeekPosition = firstFrameOffset + (header.frameSize * (frameIndex + 1));
            long secondSeekTimeUs = scaleToDuration(frameIndex + 1);
            c0_2 secondSeekPoint = new c0_2(secondSeekTimeUs, secondSeekPosition);
            return new b0_2.a_2(firstSeekPoint, secondSeekPoint);
        }
    }

    @Override
    public long i() {
        return durationUs;
    }
}
