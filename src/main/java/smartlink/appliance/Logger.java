/*
 * Thin wrapper over android.util.Log that tags each message with the simple name of the given
 * class; the public static flags are for callers to test, because the methods themselves log
 * unconditionally.
 */
package smartlink.appliance;

import android.util.Log;

/**
 * Logger クラス
 *
 */
public abstract class Logger {
	public static boolean errorEnabled = true;
	public static boolean warnEnabled = true;
	public static boolean infoEnabled = true;
	public static boolean debugEnabled = false;
	public static boolean traceEnabled = false;
	public static boolean dumpEnabled = false;

	public static String toHex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (byte v : b) {
			// Masking with 255 gives the unsigned value 0 to 255, and single digits get a leading
			// zero: byte -1 gives "ff", byte 10 gives "0a".
			String hex = Integer.toHexString(v & 255);
			if (hex.length() == 1) {
				sb.append("0");
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	public static void debug(Class c, String format) {
		Log.d(c.getSimpleName(), format);
	}

	public static void traceBytes(Class c, byte[] bytes) {
		String hex = toHex(bytes);
		Log.v(c.getSimpleName(), hex);
	}

	public static void error(Class c, String format) {
		Log.e(c.getSimpleName(), format);
	}

	public static void info(Class c, String format) {
		Log.i(c.getSimpleName(), format);
	}

	public static void verbose(Class c, String format) {
		Log.v(c.getSimpleName(), format);
	}

	public static void warn(Class c, String format) {
		Log.w(c.getSimpleName(), format);
	}
}
