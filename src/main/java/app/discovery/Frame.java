/*
 * Adds the property requests discovery sends. Each call returns a new FrameProperty with no data,
 * which SytalinFrame.encode writes as its code followed by a zero length.
 */
package app.discovery;

/**
 * A SYTALIN frame used by discovery, with the property requests the probe sends.
 */
public class Frame extends SytalinFrame {

    /**
     * The tid is sent as bytes two and three of the encoded frame.
     */
    public Frame(short tid) {
        super(tid);
    }

    /** 0x8A: maker code. */
    public FrameProperty makerCodeProperty() {
        return new FrameProperty((byte) 0x8A, null);
    }

    /** 0x8C: product code. */
    public FrameProperty productCodeProperty() {
        return new FrameProperty((byte) 0x8C, null);
    }

    /** 0xF0: base information. */
    public FrameProperty baseInfoProperty() {
        return new FrameProperty((byte) 0xF0, null);
    }

    /** 0xFC: manufacture year. */
    public FrameProperty manufactureYearProperty() {
        return new FrameProperty((byte) 0xFC, null);
    }

    /** 0xFD: firmware versions. */
    public FrameProperty versionProperty() {
        return new FrameProperty((byte) 0xFD, null);
    }
}
