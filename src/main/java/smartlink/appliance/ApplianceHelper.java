/*
 * Static helpers for appliance data: conversions between bytes, hex text and decimal text, dotted
 * version parsing and comparison, a property frame turned into a code-keyed map, full-width
 * digits, and checks on the current user and network. The version checks share one path:
 * parseVersion turns text into three ints with -1 marking any unusable part, hasUnsetPart detects
 * that marker, and isNewerVersion and isZeroVersion compare values only after that check.
 */
package smartlink.appliance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.discovery.SytalinFrame;
import app.discovery.Frame;
import app.sytalin.SettingApi;

import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

public abstract class ApplianceHelper {

	/**
	 * %02x treats a negative byte as unsigned, so the pair reads as one unsigned 16-bit value from
	 * 0 to 65535; for example 0x01 and 0x2C give "012c" and then "300".
	 */
	public static String combineBytesToDecimal(final byte highByte, final byte lowByte) {
		String hex = String.format("%02x", Byte.valueOf(highByte)) + String.format("%02x", Byte.valueOf(lowByte));
		return String.valueOf(Integer.parseInt(hex, 16));
	}

	/**
	 * Reads two hex digits per byte, so an odd trailing character is dropped; "0A1B" gives {0x0A,
	 * 0x1B}, while null input or any non-hex pair gives null.
	 */
	public static byte[] hexStringToBytes(final String value) {
		if (value != null) {
			byte[] byteData = new byte[value.length() / 2];
			try {
				for(int i = 0; i < byteData.length; i++) {
					byteData[i] = (byte)Integer.parseInt(value.substring(i * 2, (i + 1) * 2), 16);
				}
				return byteData;
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String byteToHex(final byte value) {
		return Integer.toHexString(value);
	}

	/**
	 * Masking with 0xFF makes negative bytes read as 80 to FF, and single digits get a leading
	 * zero, so each byte yields exactly two uppercase characters; an empty array gives "".
	 */
	public static String bytesToHex(final byte[] value) {
		StringBuffer sb = new StringBuffer();
		for (byte data : value) { 
			String string = Integer.toHexString(data & 0xFF).toUpperCase();
			if(string.length() == 1) {
				sb.append("0");
			}
			sb.append(string);
		}

		return sb.toString();
	}

	/**
	 * Compares the parts from the most significant, so target "1.3.0" against base "1.2.3" returns
	 * true at the second part; equal versions, an older target, or any malformed version give
	 * false.
	 */
	public static boolean isNewerVersion(final String baseVersion, final String checkTargetVersion) {

		if(Logger.debugEnabled) {
			Logger.debug(ApplianceHelper.class, "checkNewerStandardVersion  baseVersion:" + baseVersion + ", checkTargetVersion:" + checkTargetVersion);
		}

		int[] baseVersionBuffer = parseVersion(baseVersion);
		int[] checkTargetVersionBuffer = parseVersion(checkTargetVersion);

		if(hasUnsetPart(baseVersionBuffer) || hasUnsetPart(checkTargetVersionBuffer)) {
			return false;
		}

		for(int i = 0; i < checkTargetVersionBuffer.length; i++) {

			if(checkTargetVersionBuffer[i] > baseVersionBuffer[i]) {
				return true;
			} else if(checkTargetVersionBuffer[i] < baseVersionBuffer[i]) {
				return false;
			}
		}

		return false;
	}

	public static boolean isAirConditionerOrCleaner(final String applianceType) {

		if(applianceType == null) {
			return false;
		}

		if(applianceType.equals("AIR_CON") || applianceType.equals("AIR_CLEANER")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasUnsetPart(final int[] version) {

		for(int i = 0; i < version.length; i++) {
			if(version[i] == -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Never returns null: null input or a frame without properties yields an empty map.
	 */
	public static HashMap parseSytalinProperties(final byte[] sytalinProperty) {

		HashMap map = new HashMap();

		if(sytalinProperty == null) {
			if(Logger.warnEnabled) {
				Logger.warn(ApplianceHelper.class, "convertSytalinPropertyToMap  sytalinProperty is null.");
			}
			return map;
		}

		SytalinFrame sytalinPropertyFrame = Frame.parse(sytalinProperty);

		if (sytalinPropertyFrame != null && sytalinPropertyFrame.properties != null) {
			int length = sytalinPropertyFrame.properties.length;
			for (int i = 0; i < length; i++) {
				// Keys are uppercase hex of the unsigned code without zero padding, so code 0x0A
				// becomes "A"; a repeated code keeps the data of its last occurrence.
				String eprop = Integer.toHexString(sytalinPropertyFrame.properties[i].code & 0xFF).toUpperCase();
				map.put(eprop, sytalinPropertyFrame.properties[i].data);
			}
		} else {
			if(Logger.warnEnabled) {
				Logger.warn(ApplianceHelper.class, "convertSytalinPropertyToMap  sytalinPropertyFrame.properties is null.");
			}
		}

		return map;
	}
	/**
	 * Each ASCII digit is shifted into the full-width block starting at U+FF10, so '5' becomes
	 * U+FF15; other characters are copied unchanged.
	 */
	public static String toFullWidthDigits(String strVal) {
		if (strVal == null) {
			throw new IllegalArgumentException();
		}
		final StringBuffer sb = new StringBuffer(strVal);
		for (int i = 0; i < strVal.length(); i++) {
			int c = strVal.charAt(i);
			if ('0' <= c && c <= '9') {
				c -= '0';
				c += 0xFF10;
				sb.setCharAt(i, (char) c);
			}
		}
		return sb.toString();
	}

	/**
	 * A malformed version counts as zero, so null, "" and "1.2" return true, as does "0.0.0".
	 */
	public static boolean isZeroVersion(final String standardVersion) {

		if(Logger.debugEnabled) {
			Logger.debug(ApplianceHelper.class, "is0Version  version:" + standardVersion);
		}

		int[] versionBuffer = parseVersion(standardVersion);

		if(hasUnsetPart(versionBuffer)) {
			return true;
		}

		for(int i = 0; i < versionBuffer.length; i++) {
			if(versionBuffer[i] != 0) {
				return false;
			}
		}

		return true;
	}

	public static boolean hasActiveSetting() {
		SettingApi.UserInfo userInfo = AppModel.getInstance().getUserInfo();
		return (userInfo != null) && userInfo.isOwner();
	}

	public static boolean isNotConnected(BaseActivity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = (ni != null) ? ni.isConnected() : false;

		return !isConnected;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifi != null) {
			return wifi.isConnected();
		}
		return false;
	}

	private static int parseIntOrDefault(final String numeric,  final int defaultValue) {
		int parsedValue;
		// The pattern also matches the empty string and over-long digit runs; parseInt then
		// throws, and the catch maps those to the default, so "" and "99999999999" both give
		// defaultValue.
		Pattern p = Pattern.compile("^[0-9]*$");
		try {
			if((numeric != null) && p.matcher(numeric).find()) {
				parsedValue = Integer.parseInt(numeric);
			} else {
				parsedValue = defaultValue;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			parsedValue = defaultValue;
		}
		return parsedValue;
	}

	public static int[] parseVersion(final String version) {
		int[] versionParts = {-1, -1, -1};

		String[] versionStringBuffer = null;
		try {
			versionStringBuffer = version.split("\\.", -1);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return versionParts;
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
			return versionParts;
		}

		if ((versionStringBuffer == null) || (versionStringBuffer.length != 3)) {
			return versionParts;
		}

		for (int i = 0; i < versionStringBuffer.length; i++) {
			versionParts[i] = parseIntOrDefault(versionStringBuffer[i], -1);
		}
		return versionParts;
	}
}
