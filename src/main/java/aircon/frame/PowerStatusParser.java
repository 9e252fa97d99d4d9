/*
 * Logs whether the byte at index 1 of a hex-string frame equals 1, using extractHexByte, which
 * maps byte index n to characters 2n and 2n+1.
 */
package aircon.frame;

import smartlink.appliance.Logger;

/**
 * やさしさON OFF情報
 */
public abstract class PowerStatusParser {
	private static final Class<?> logTag = PowerStatusParser.class.getClass();
	
	public static void printPowerStatus(String frame) {
		if (frame.isEmpty()) return;
		
		// No debugEnabled guard comes before this line, so a frame under four characters, or one
		// with non-hex text here, throws even when logging is off.
		String b = extractHexByte(frame, 1);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xF6:1byte目("+"0x"+b+")");
        int v;
        v = Integer.parseInt(b, 16);
        if (v == 1) {
        	if (Logger.debugEnabled) Logger.debug(logTag, "やさしさON("+v+")");
        } else {
        	if (Logger.debugEnabled) Logger.debug(logTag, "やさしさOFF("+v+")");
        }
	}
	
	private static String extractHexByte(final String f, int byteIndex) {
		int startIndex = byteIndex * 2;
		int endIndex = startIndex + 2;
		return f.substring(startIndex, endIndex);
	}
}
