/*
 * Logs the count of microcontrollers to update and four firmware versions from a hex-string frame,
 * two characters per byte. printFirmwareVersions asks extractVersionField for a one-byte count at
 * index 0 and for four-byte blocks at indexes 1, 5, 9 and 13. formatVersion then renders each
 * block as dotted decimal.
 */
package aircon.frame;

import smartlink.appliance.Logger;

/**
 * アップデート対象マイコン数以下、ファームバージョン情報
 */
public abstract class VersionFrameDecoder {
	private static final Class<?> logTag = VersionFrameDecoder.class.getClass();
	
	public static void printFirmwareVersions(String f) {
		if (!Logger.debugEnabled) return;
		
		if (f.isEmpty()) return;
		
		// The count is logged as raw hex, not converted to decimal.
		int start = 0;
		String microMacroNumberUpdateHex = extractVersionField(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFD:1byte目:"+"(0x"+microMacroNumberUpdateHex+")");
        if (Logger.debugEnabled) Logger.debug(logTag, "アップデート対象マイコン数:" + microMacroNumberUpdateHex);
		
        start = 1;
		String firmwareVersionHex = extractVersionField(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFD:2byte目:"+"(0x"+firmwareVersionHex+")");
        String firmwareVersionText = formatVersion(firmwareVersionHex);
        if (Logger.debugEnabled) Logger.debug(logTag, "第１マイコンVer.:" + firmwareVersionText);
        
        // The blocks are contiguous: each starts four bytes after the previous one (1, 5, 9, 13),
        // and the last ends at character 34, which is the minimum frame length.
        start = 5;
		firmwareVersionHex = extractVersionField(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFD:6byte目:"+"(0x"+firmwareVersionHex+")");
        firmwareVersionText = formatVersion(firmwareVersionHex);
        if (Logger.debugEnabled) Logger.debug(logTag, "第２マイコンVer.:" + firmwareVersionText);
        
        start = 9;
		firmwareVersionHex = extractVersionField(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFD:10byte目:"+"(0x"+firmwareVersionHex+")");
        firmwareVersionText = formatVersion(firmwareVersionHex);
        if (Logger.debugEnabled) Logger.debug(logTag, "第３マイコンVer.:" + firmwareVersionText);
        
        start = 13;
		firmwareVersionHex = extractVersionField(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFD:14byte目:"+"(0x"+firmwareVersionHex+")");
        firmwareVersionText = formatVersion(firmwareVersionHex);
        if (Logger.debugEnabled) Logger.debug(logTag, "第４マイコンVer.:" + firmwareVersionText);
	}
	
	public static String extractVersionField(final String f, int byteIndex) {
		int startIndex = byteIndex * 2;
		int byteSize = 1;
		// Indexes outside this switch keep the one-byte default.
		switch (byteIndex) {
		case 0:
			byteSize = 1;
			break;
		case 1:
		case 5:
		case 9:
		case 13:
			byteSize = 4;
			break;
		}
		int endIndex = startIndex + (byteSize*2);
		return f.substring(startIndex, endIndex);
	}
	
	/**
	 * Splits an eight-character block into one byte, one byte and the remaining characters, each
	 * parsed base 16. For example, "0A0B0102" gives 10, 11 and 0x0102 = 258, so the result is
	 * "10.11.258". Input of four characters or fewer throws.
	 */
	public static String formatVersion(final String f) {
		String major = f.substring(0, 0+2);
		String minor = f.substring(2, 2+2);
		String patch = f.substring(4);
		int major2 = Integer.parseInt(major, 16);
		int minor2 = Integer.parseInt(minor, 16);
		int patch2 = Integer.parseInt(patch, 16);
		return ""+major2+"."+minor2+"."+patch2;
	}
}
