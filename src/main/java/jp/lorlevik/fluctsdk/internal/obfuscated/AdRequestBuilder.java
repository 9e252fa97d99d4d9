/*
 * Builds the ad server request task for one ad unit. createTask copies a base request and appends
 * device, app and network query parameters. It adds user targeting only when the child-directed
 * settings do not mark the user as a child, then wraps the built request in an
 * AdServerRequestTask. The same child flag becomes the task's skipAdvertisingId, so child requests
 * also leave out the advertising id. addTargeting is the step that adds the optional targeting
 * fields.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.SupportedMime;
import jp.lorlevik.fluctsdk.shared.targeting.CustomKvStringifier;

public abstract class AdRequestBuilder {

	protected AdServerRequestTask createTask(
			Context context,
			HttpRequest baseRequest,
			MediaId mediaId,
			LorlevikAdRequestTargeting targeting) {
		// Parameters go onto a builder seeded from baseRequest, so the base request's own settings
		// are kept. "adcount" is always "1". mcc and mnc can be empty strings when the device
		// reports no operator.
		HttpRequest.Builder requestBuilder = new HttpRequest.Builder(baseRequest)
				.addQueryParam("G", mediaId.getGroupId())
				.addQueryParam("u", mediaId.getUnitId())
				.addQueryParam("os", "Android")
				.addQueryParam("sv", "9.8.4")
				.addQueryParam("osv", Build.VERSION.RELEASE)
				.addQueryParam("dm", Build.MODEL)
				.addQueryParam("bundle", context.getPackageName())
				.addQueryParam("ns", DeviceInfoUtils.getActiveNetworkType(context))
				.addQueryParam("loc", Locale.getDefault().toString())
				.addQueryParam("make", Build.MANUFACTURER)
				.addQueryParam("hwv", Build.PRODUCT)
				.addQueryParam("apv", DeviceInfoUtils.getAppVersionName(context))
				.addQueryParam("mcc", DeviceInfoUtils.getMobileCountryCode(context))
				.addQueryParam("mnc", DeviceInfoUtils.getMobileNetworkCode(context))
				.addQueryParam("lorlevik_uid", DeviceInfoUtils.getOrCreateInstallId(context))
				.addQueryParam("adcount", "1")
				.addQueryParam("mimes", SupportedMime.getDlvParam());

		// maxAdContentRating stays null when targeting is null, so no "rate" parameter is sent in
		// that case.
		MaxAdContentRating maxAdContentRating = null;
		boolean isChild = false;
		if (targeting != null) {
			isChild = ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs());
			// For a child, yob, gender, ppid and custom key-values are all withheld. If any of
			// them were set, a warning is logged so the drop is visible.
			if (!isChild) {
				addTargeting(requestBuilder, targeting);
			} else if (LorlevikAdRequestTargeting.isTargetingInfoDefined(targeting)) {
				LorlevikInternalLog.w("AdServerClientFactory", "Targeting info is ignored reason IBA disabled.");
			}
			// child and underage are sent on every request as "true"/"false" strings, whatever the
			// targeting holds. With null targeting, both default to "false" below.
			requestBuilder
					.addQueryParam("child", isChild ? "true" : "false")
					.addQueryParam("underage", targeting.isUnderAgeOfConsent() ? "true" : "false");
			maxAdContentRating = ChildDirectedConfigs.getRequiredMaxAdContentRating(targeting.getChildDirectedConfigs());
		} else {
			requestBuilder
					.addQueryParam("child", "false")
					.addQueryParam("underage", "false");
		}
		if (maxAdContentRating != null) {
			requestBuilder.addQueryParam("rate", maxAdContentRating.label);
		}

		// isChild is passed as the task's skipAdvertisingId flag, so child-directed requests go
		// out without ifa and lmt.
		return new AdServerRequestTask(context, requestBuilder.build(), isChild);
	}

	/*package*/
	void addTargeting(HttpRequest.Builder requestBuilder, LorlevikAdRequestTargeting targeting) {
		// Each targeting field is optional and is added only when present. kv is omitted when the
		// stringifier returns null.
		if (targeting.getYOB() != null) {
			requestBuilder.addQueryParam("yob", targeting.getYOB());
		}
		if (isGenderSpecified(targeting.getGender())) {
			requestBuilder.addQueryParam("gender", targeting.getGender().getVal());
		}
		if (targeting.getPublisherProvidedId() != null) {
			requestBuilder.addQueryParam("ppid", targeting.getPublisherProvidedId());
		}
		final String kv = new CustomKvStringifier(targeting).stringify();
		if (kv != null) {
			requestBuilder.addQueryParam("kv", kv);
		}
	}

	/**
	 * Only MALE and FEMALE count as specified. Null or any other value leaves the gender parameter
	 * out.
	 */
	public static boolean isGenderSpecified(LorlevikAdRequestTargeting.LorlevikGender gender) {
		return gender == LorlevikAdRequestTargeting.LorlevikGender.MALE ||
				gender == LorlevikAdRequestTargeting.LorlevikGender.FEMALE;
	}
}
