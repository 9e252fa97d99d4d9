/*
 * Builds JavaScript statements that call window.mraidbridge, for a caller to evaluate in the ad's
 * web view. Each method only concatenates its arguments into one statement; nothing here runs the
 * script.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

public class MraidBridgeCommands {

	private final DensityConverter valueFormatter;

	public String getNotifyReadyJs() {
		return "window.mraidbridge.notifyReadyEvent();";
	}

	/**
	 * The position is always reported with x and y of 0. Floats print in Java's default form, e.g.
	 * 320 and 50 give "setDefaultPosition(0,0,320.0,50.0);".
	 */
	public String getSetDefaultPositionJs(float width, float height) {
		return "window.mraidbridge.setDefaultPosition(" +
				0 + "," +
				0 + "," +
				width + "," +
				height + ");";
	}

	public String getSetCurrentPositionJs(float width, float height) {
		return "window.mraidbridge.setCurrentPosition(" +
				0 + "," +
				0 + "," +
				width + "," +
				height + ");";
	}

	public String getSetStateJs(String state) {
		return "window.mraidbridge.setState('" + state + "');";
	}

	/**
	 * Exposure is a percentage from 0 to 100 inclusive. A value such as 101 or -1 throws before
	 * any script is built.
	 */
	public String getSetExposureJs(int viewabilityExposure) {
		if (viewabilityExposure < 0 || 100 < viewabilityExposure) {
			throw new IllegalArgumentException("Invalid viewability value detected.");
		}

		return "window.mraidbridge.setExposure(" + viewabilityExposure + ");";
	}

	public String getNativeCallCompleteJs(String nativeCallbackUrl) {
		return "window.mraidbridge.nativeCallComplete('" + nativeCallbackUrl + "');";
	}

	/**
	 * The four string arguments are each wrapped in single quotes as given. mraid2 becomes an
	 * unquoted true or false.
	 */
	public String getSetEnvJs(
			String version, String Sdk, String appId,
			String ifa, boolean mraid2) {
		return "window.mraidbridge.setEnv(" +
				"'" + version + "'" + "," +
				"'" + Sdk + "'" + "," +
				"'" + appId + "'" + "," +
				"'" + ifa + "'" + "," +
				(mraid2 ? "true" : "false") + ");";
	}

	public String getSetScreenSizeJs(ScreenSize size) {
		// The screen size goes through pxToDp, while position and max size are passed as given.
		return "window.mraidbridge.setScreenSize(" +
				valueFormatter.pxToDp(size.width) + "," +
				valueFormatter.pxToDp(size.height) + ");";
	}

	public String getSetIsViewableJs(boolean isViewable) {
		return "window.mraidbridge.setIsViewable(" + (isViewable ? "true" : "false") + ");";
	}

	public MraidBridgeCommands(DensityConverter valueFormatter) {
		this.valueFormatter = valueFormatter;
	}

	/**
	 * Unlike the position calls, the arguments here are separated by ", " with a space.
	 */
	public String getSetMaxSizeJs(float width, float height) {
		return "window.mraidbridge.setMaxSize(" + width + ", " + height + ");";
	}
}
