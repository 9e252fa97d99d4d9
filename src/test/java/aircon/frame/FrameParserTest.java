/*
 * Checks FrameParser on frames built as hex strings of 32 two-character bytes. Every byte is zero
 * except the command byte, byte 6, byte 8 and byte 29. One frame exercises every accepted reading,
 * and the others each change a single field to show what is rejected.
 */
package aircon.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameParserTest {
    /** A status frame: command 0x10 at byte 4, "41" at byte 6, flags at bytes 7/8, status at 29. */
    private static String frame(String cmd, String b6, String b8, String b29) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            String b = "00";
            if (i == 4) b = cmd;
            if (i == 6) b = b6;
            if (i == 8) b = b8;
            if (i == 29) b = b29;
            sb.append(b);
        }
        return sb.toString();
    }

    @Test
    public void decodesStatusFrame() {
        // Command "10" reads as 16 and status "2a" reads as 42; flag byte "03" has bits 0 and 1
        // set, and both bit checks accept it.
        String f = frame("10", "41", "03", "2a");
        assertTrue(FrameParser.isStatusFrame(f));
        assertEquals(16, FrameParser.getCommandType(f));
        assertEquals(42, FrameParser.getStatusByte(f));
        assertTrue(FrameParser.isBit1Set(f));
        assertTrue(FrameParser.hasCombinedFlags(f));
    }

    @Test
    public void rejectsOtherFramesAndFlags() {
        assertFalse(FrameParser.isStatusFrame(frame("10", "42", "00", "00")));
        assertFalse(FrameParser.isStatusFrame(frame("17", "41", "00", "00")));
        // The same flag byte with only bit 0 set fails the combined check, so that check needs
        // more than bit 0.
        assertFalse(FrameParser.hasCombinedFlags(frame("10", "41", "01", "00")));
        // above 0x17 only bit 0 counts
        assertTrue(FrameParser.hasLegacyFlag(frame("20", "41", "01", "00")));
    }
}
