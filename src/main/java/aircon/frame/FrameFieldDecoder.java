/*
 * Pulls fixed-position fields from a frame held as a hex string, two characters per byte, to log
 * them or return them. Every public method cuts its field through extractHexField and parses it
 * base 16, so a frame that is too short throws StringIndexOutOfBoundsException and non-hex text
 * throws NumberFormatException.
 */
package aircon.frame;

import java.math.BigInteger;

import smartlink.appliance.Logger;

/**
 * やさしさON OFF情報
 */
public abstract class FrameFieldDecoder {
	private static final Class<?> logTag = FrameFieldDecoder.class.getClass();
	
	public static void printPowerStatus(String f) {
		if (!Logger.debugEnabled) return;
		
		if (f.isEmpty()) return;
		
		String b = extractHexField(f, 0);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xF6:1byte目("+"0x"+b+")");
        int v;
        v = Integer.parseInt(b, 16);
        // Only exactly 1 counts as on; any other value logs the off label.
        if (1 == v) {
        	if (Logger.debugEnabled) Logger.debug(logTag, "やさしさON("+v+")");
        } else {
        	if (Logger.debugEnabled) Logger.debug(logTag, "やさしさOFF("+v+")");
        }
	}
	
	public static BigInteger readBigIntegerField(String f) {
		int byteIndex = 1;
		String st = extractHexField(f, byteIndex);
		return new BigInteger(st, 16);
	}
	
	public static int readIntField(String f) {
		int byteIndex = 13;
		String st = extractHexField(f, byteIndex);
		return Integer.parseInt(st, 16);
	}
	
	private static String extractHexField(final String f, int byteIndex) {
		int startIndex = byteIndex * 2;
		int byteSize = 1;
		// Index 13 is the only two-byte field here, and it spans characters 26 to 29.
		if (byteIndex == 13) byteSize = 2;
		int endIndex = startIndex + (byteSize*2);
		return f.substring(startIndex, endIndex);
	}
}
