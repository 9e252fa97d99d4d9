/*
 * Decodes four one-byte room settings from a hex-string frame into labels for debug logging, and
 * returns two two-byte values as integers. Every field is cut by extractHexField and then parsed
 * base 16; extractHexField widens the field to two bytes only for indexes 43 and 45. In
 * printRoomInfo, each value goes through a switch whose default logs the raw hex.
 */
package aircon.frame;

import smartlink.appliance.Logger;

public abstract class RoomInfoDecoder {
	private static final Class<?> logTag = RoomInfoDecoder.class.getClass();
	
	public static void printRoomInfo(String f) {
		// Returning here when logging is off also skips all parsing, so a malformed frame throws
		// only while debug logging is on.
		if (!Logger.debugEnabled) return;
		
		if (f.isEmpty()) return;
		
		// Byte indexes here are zero-based, while the log texts count from one. So index 16 is
		// logged as byte 17 and is read from characters 32 and 33.
		int start = 16;
		String roomOperationMode = extractHexField(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xF9:17byte目:"+"(0x"+roomOperationMode+")");
        int v = Integer.parseInt(roomOperationMode, 16);
		String modeText;
		switch (v) {
			case 0: modeText = "初期値"; break;
			case 1: modeText = "暖房"; break;
			case 2: modeText = "冷房"; break;
			case 3: modeText = "送風（冷房）"; break;
			case 4: modeText = "除湿"; break;
			default:
				modeText = roomOperationMode;
		}
		if (Logger.debugEnabled) Logger.debug(logTag, "エコ自動運転中の運転モード:"+modeText);
		
		start = 20;
		String roomShapeHex = extractHexField(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xF9:21byte目:"+"(0x"+roomShapeHex+")");
        v = Integer.parseInt(roomShapeHex, 16);
		String roomShapeText;
		switch (v) {
			case 0: roomShapeText = "正方形"; break;
			case 1: roomShapeText = "タテ長"; break;
			case 2: roomShapeText = "ヨコ長"; break;
			default:
				roomShapeText = roomShapeHex;
		}
		if (Logger.debugEnabled) Logger.debug(logTag, "部屋形状:"+roomShapeText);
		
		start = 21;
		String sensorPositionHex = extractHexField(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xF9:22byte目:" + "(0x"+sensorPositionHex+")/据付位置 0：中央、1：左、2：右");
        v = Integer.parseInt(sensorPositionHex, 16);
        String sensorPositionText;
        switch (v) {
        case 0: sensorPositionText = "中央"; break;
        case 1: sensorPositionText = "左"; break;
        case 2: sensorPositionText = "右"; break;
        default: sensorPositionText = sensorPositionHex;
        }
		if (Logger.debugEnabled) Logger.debug(logTag, "据付位置:"+sensorPositionText);
		
		// Index 28 is the furthest field read here, so the frame needs at least 58 characters.
		start = 28;
		String seasonHex = extractHexField(f, start);
		if (Logger.debugEnabled) Logger.debug(logTag, "0xF9:29byte目::(0x"+seasonHex+")");
		if (Logger.debugEnabled) Logger.debug(logTag, "(0x00：季節なし、0x01：春、0x02：夏、0x03：秋、0x04：冬、0x05：梅雨)");
        v = Integer.parseInt(seasonHex, 16);
        String seasonText;
        switch (v) {
        case 0: seasonText = "季節なし"; break;
        case 1: seasonText = "春"; break;
        case 2: seasonText = "夏"; break;
        case 3: seasonText = "秋"; break;
        case 4: seasonText = "冬"; break;
        case 5: seasonText = "梅雨"; break;
        default: seasonText = seasonHex;
        }
		if (Logger.debugEnabled) Logger.debug(logTag, "エアコン季節判定情報:"+seasonText);
	}
	
	/**
	 * Reads two bytes at index 43, characters 86 to 89, giving a value from 0 to 65535; for
	 * example "012C" returns 300.
	 */
	public static int readFieldAt43(String f) {
		int byteIndex = 43;
		String st = extractHexField(f, byteIndex);
		return Integer.parseInt(st, 16);
	}
	
	/**
	 * Reads characters 90 to 93, so the frame needs at least 94 characters.
	 */
	public static int readFieldAt45(String f) {
		int byteIndex = 45;
		String st = extractHexField(f, byteIndex);
		return Integer.parseInt(st, 16);
	}
	
	private static String extractHexField(final String f, int byteIndex) {
		int startIndex = byteIndex * 2;
		int byteSize = 1;
		if (byteIndex == 43) byteSize = 2;
		if (byteIndex == 45) byteSize = 2;
		int endIndex = startIndex + (byteSize*2);
		return f.substring(startIndex, endIndex);
	}
}
