/*
 * Turns the fields of a settings frame, held as a hex string with two characters per byte, into
 * labelled debug log lines, and exposes raw hex for bytes 16 and 17. printSettings walks eleven
 * one-byte fields in index order through extractHexByte, parses each one base 16 and maps most of
 * them to labels, falling back to the raw hex for unknown codes. The same public extractHexByte
 * serves both readers, which return the text unparsed.
 */
package aircon.frame;

import smartlink.appliance.Logger;

public abstract class SettingsFrameDecoder {
	private static final Class<?> logTag = SettingsFrameDecoder.class.getClass();
	
	/**
	 * Maps codes 0x41 to 0x44 to mode labels and any other code to a catch-all label, then appends
	 * v after it.
	 */
	private static String describeMode(int v) {
		String modeText;
		switch (v) {
			case 0x41: modeText = "自動"; break;
			case 0x42: modeText = "冷房"; break;
			case 0x43: modeText = "暖房"; break;
			case 0x44: modeText = "除湿"; break;
			default:
				modeText = "その他";
		}
		return modeText + "(0x" + v + ")";
	}
	
	public static void printSettings(String f) {
		// Returning before the frame is touched means a malformed frame causes no exception while
		// debug logging is off.
		if (!Logger.debugEnabled) return;
		
		if (f.isEmpty()) return;
		
		// Byte index 16 is characters 32 and 33; the log texts count bytes from one, so it appears
		// as byte 17.
		int start = 16;
		String wagaOnOffHex = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:17byte目("+"0x"+wagaOnOffHex+")");
        int v;
        v = Integer.parseInt(wagaOnOffHex, 16);
        // Starting from the raw hex means values other than 0 and 1 are logged as they are, not as
        // a label.
        String wagaKaryuText = wagaOnOffHex;
        if (v == 0) {
        	wagaKaryuText = "OFF";
        } else if (v == 1) {
        	wagaKaryuText = "ON";
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "わが家流アプリ設定情報:"+wagaKaryuText);
        
        start = 17;
		String daihyouKaijyo = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:18byte目("+"0x"+daihyouKaijyo+")");
        v = Integer.parseInt(daihyouKaijyo, 16);
        String daihyouKaijyoText = daihyouKaijyo;
        if (v == 0) {
        	daihyouKaijyoText = "通常";
        } else if (v == 1) {
        	daihyouKaijyoText = "我が家流解除";
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "わが家流一時解除情報:"+daihyouKaijyoText);
        
        start = 18;
		String speedHex = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:19byte目:スピード("+speedHex+")");
        v = Integer.parseInt(speedHex, 16);
        String speedText = speedHex;
        if (v == 0) {
        	speedText = "OFF";
        } else if (v == 1) {
        	speedText = "ON";
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "スピード:"+speedText);
        
        start = 23;
		String patrolHex = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:24byte目:パトロール("+patrolHex+")");
        v = Integer.parseInt(patrolHex, 16);
        // The value 255 gets its own error label; values other than 0, 1, 2 and 255 fall through
        // to the raw hex.
        String patrolText = "OFF";
        if (v == 0) {
        	patrolText = "OFF";
        } else if (v == 1) {
        	patrolText = "内部パトロール";
        } else if (v == 2) {
        	patrolText = "お部屋パトロール";
        } else if (v == 255) {
        	patrolText = "その他(エラー)";
        } else {
        	patrolText = patrolHex;
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "パトロール:"+patrolText);
        
        start = 26;
		String sendan = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:27byte目:0.5℃刻みの設定温度("+"0x"+sendan+")");
        v = Integer.parseInt(sendan, 16);
        // The byte holds the temperature in half-degree steps, so 0x33 (51) becomes 25.5.
        float f1 = ((float)v) / ((float)2);
        if (Logger.debugEnabled) Logger.debug(logTag, "0.5℃刻みの設定温度:"+f1+"("+v+")");
        
        start = 39;
		String sa = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:40byte目:AIoT用運転モード詳細("+"0x"+sa+")");
        v = Integer.parseInt(sa, 16);
        describeMode(v);
        // This line logs the raw hex, not a label.
        if (Logger.debugEnabled) Logger.debug(logTag, "AIoT用運転モード詳細:"+sa);
        
        start = 41;
		String sb = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:42byte目:やさしさ("+"0x"+sb+")");
        v = Integer.parseInt(sb, 16);
        String sbDesc = sb;
        if (v == 0) {
        	sbDesc = "通常";
        } else if (v == 1) {
        	sbDesc = "やさしさ";
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "やさしさ:"+sbDesc);
        
        start = 42;
		String oy = extractHexByte(f, start);
		if (oy != null) {
	        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:43byte目:おやすみ（本体）("+"0x"+oy+")");
		}
        v = Integer.parseInt(oy, 16);
        String oyDesc = oy;
        if (v == 0) {
        	oyDesc = "切";
        } else if (v == 1) {
        	oyDesc = "入";
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "おやすみ（本体）:"+oyDesc);
        
        start = 43;
		String oyIot = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:44byte目:おやすみ（IOT）("+"0x"+oyIot+")");
        v = Integer.parseInt(oyIot, 16);
        String oyIotDesc = oyIot;
        if (v == 0) {
        	oyIotDesc = "切";
        } else if (v == 1) {
        	oyIotDesc = "入";
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "おやすみ（IoT）:"+oyIotDesc);
        
        start = 44;
		String op = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:45byte目:お出かけ（本体）("+"0x"+op+")");
        v = Integer.parseInt(op, 16);
        String opDesc = op;
        if (v == 0) {
        	opDesc = "切";
        } else if (v == 1) {
        	opDesc = "入";
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "お出かけ（本体）:"+opDesc);
        
        // Index 45 is the last field, so the frame needs at least 92 characters or substring
        // throws.
        start = 45;
		String opIot = extractHexByte(f, start);
        if (Logger.debugEnabled) Logger.debug(logTag, "0xFA:46byte目:お出かけ（IoT）("+"0x"+opIot+")");
        v = Integer.parseInt(opIot, 16);
        String opIotDesc = opIot;
        if (v == 0) {
        	opIotDesc = "切";
        } else if (v == 1) {
        	opIotDesc = "入";
        }
        if (Logger.debugEnabled) Logger.debug(logTag, "お出かけ（IoT）:"+opIotDesc);
	}
	
	/**
	 * Returns the two hex characters at byte 16 without parsing, so callers get text such as "01",
	 * not a number.
	 */
	public static String readFirstField(String f) {
		int byteIndex = 16;
		return extractHexByte(f, byteIndex);
	}
	
	public static String readSecondField(String f) {
		int byteIndex = 17;
		return extractHexByte(f, byteIndex);
	}
	
	/**
	 * Byte index n maps to characters 2n and 2n+1; a negative index, or one whose two characters
	 * run past the frame end, throws StringIndexOutOfBoundsException.
	 */
	public static String extractHexByte(final String f, int byteIndex) {
		int startIndex = byteIndex * 2;
		int endIndex = startIndex + 2;
		return f.substring(startIndex, endIndex);
	}
}
