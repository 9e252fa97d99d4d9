/*
 * Static helpers that gather device and app details for ad requests and hold the process-wide user
 * agent. The user agent is set at most once, by whichever init method runs first, using
 * double-checked locking on a volatile field. Until then, getUserAgent returns a fixed SDK string.
 * Other helpers convert between Bundles and string-list maps, read operator codes, network type
 * and app version, and hash strings. getOrCreateInstallId keeps a persistent install id in
 * SharedPreferences.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DeviceInfoUtils {

	private static volatile String userAgent;

	@NonNull
	public static Bundle toBundle(@NonNull Map<String, List<String>> map) {
		Bundle bundle = new Bundle();
		map.forEach((key, value) -> putList(bundle, key, value));
		return bundle;
	}

	private static void putList(@NonNull Bundle bundle, @NonNull String key, @Nullable List<String> value) {
		bundle.putStringArrayList(
				key,
				new ArrayList<>(value)
		);
	}

	private DeviceInfoUtils() {
	}

	public static String getMobileCountryCode(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator string is the MCC followed by the MNC. For example, "44010" gives "440"
		// here and "10" in getMobileNetworkCode. A string shorter than 3 characters gives "".
		String networkOperator = telephonyManager.getNetworkOperator();
		if (networkOperator.length() < 3) {
			return "";
		}
		return networkOperator.substring(0, 3);
	}

	public static String getMobileNetworkCode(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telephonyManager.getNetworkOperator();
		// Needs more than 3 characters, because the MNC only follows the 3-digit MCC. Exactly
		// "440" gives "".
		if (networkOperator.length() <= 3) {
			return "";
		}
		return networkOperator.substring(3);
	}

	/**
	 * Returns "" when there is no connectivity service, no active network, the network is not
	 * connected, or it has no type name. Otherwise it returns the type name, such as "WIFI".
	 */
	public static String getActiveNetworkType(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		String type = "";
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				String text = activeNetwork.getTypeName();
				if (text != null) {
					type = text;
				}
			}
		}
		return type;
	}

	/**
	 * Returns "" when the package is not found or has no versionName.
	 */
	public static String getAppVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionName = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			String packageVersion = packageInfo.versionName;
			if (packageVersion != null) {
				versionName = packageVersion;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * Returns the lowercase hex digest, 64 characters long, or "" if SHA-256 is unavailable.
	 * "%02x" prints a byte's unsigned value, so a byte of -1 appears as "ff".
	 */
	public static String sha256(String orig) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		digest.update(orig.getBytes());

		StringBuilder res = new StringBuilder();
		for (final byte bite : digest.digest()) {
			res.append(String.format("%02x", bite));
		}
		return res.toString();
	}

	public static void initUserAgentWebView(Context context) {
		// The outer check skips the lock once the value is set. The inner check stops two threads
		// that both passed the first check from setting it twice. Any exception while building the
		// WebView stores the fixed fallback string instead.
		if (userAgent == null) {
			synchronized (DeviceInfoUtils.class) {
				if (userAgent == null) {
					try {
						WebView webView = new WebView(context);
						userAgent = webView.getSettings().getUserAgentString();
					} catch (Exception e) {
						userAgent = "LorlevikSDK.9.8.4";
					}
				}
			}
		}
	}

	/**
	 * Same once-only pattern as initUserAgentWebView, but it reads the default user agent without
	 * creating a WebView. The ad request task uses this one. Whichever init method runs first
	 * fixes the value for the whole process.
	 */
	public static void initUserAgentDefault(Context context) {
		if (userAgent == null) {
			synchronized (DeviceInfoUtils.class) {
				if (userAgent == null) {
					try {
						userAgent = WebSettings.getDefaultUserAgent(context);
					} catch (Exception e) {
						userAgent = "LorlevikSDK.9.8.4";
					}
				}
			}
		}
	}

	public static String getUserAgent() {
		if (userAgent != null) {
			return userAgent;
		}
		return "LorlevikSDK.9.8.4";
	}

	public static boolean isDebugBuild() {
		return false;
	}

	@NonNull
	public static Map<String, List<String>> toMap(@NonNull Bundle bundle) {
		Map<String, List<String>> map = new HashMap<>();
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			map.put(key, new ArrayList<>(bundle.getStringArrayList(key)));
		}
		return map;
	}

	private static String generateUuid() {
		return java.util.UUID.randomUUID().toString();
	}

	/**
	 * Fluct内でIDとして利用する値の発行・保持する
	 * 初回にSDKが呼ばれた際に発行
	 * 2回目以降は第一回に発行したものを返却する
	 */
	public static String getOrCreateInstallId(Context context) {
		final String ADVERTISING_ID_PREF_KEY = "sppid";
		SharedPreferences pref = context.getSharedPreferences("lorlevikSDK", Context.MODE_PRIVATE);

		// The first call stores a random UUID under "sppid", and later calls return that value,
		// across restarts, until app data is cleared. apply writes to disk asynchronously, but the
		// in-memory preferences already hold the id for later reads.
		String id = pref.getString(ADVERTISING_ID_PREF_KEY, null);
		if (id == null) {
			id = generateUuid();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(ADVERTISING_ID_PREF_KEY, id);
			editor.apply();
		}

		return id;
	}
}
