/*
 * Holds two immutable values read from a constant-bitrate stream header, for use by code in the
 * same package.
 */
package extractor;

/**
 * Header of a constant-bitrate stream: bytes per frame and the time scale of its samples.
 */
final class ChunkIndex {
    final int frameSize;
    final int timescale;

    ChunkIndex(int frameSize, int timescale) {
        this.frameSize = frameSize;
        this.timescale = timescale;
    }
}
