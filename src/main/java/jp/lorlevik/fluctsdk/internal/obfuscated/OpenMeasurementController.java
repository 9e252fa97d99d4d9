/*
 * Sets up the Open Measurement SDK and turns a VAST ad's verification entries into a native ad
 * session. initialize activates the SDK and then loads the bundled OM script resource; the
 * loader's callback stores the partner name. Only when activation and a successful load are both
 * in place can createSession build a session. createSession fires tracking-only verifications at
 * once through the AdEventTracker, and passes the rest as script resources and tracking URLs in
 * the returned session. All SDK and extraction calls go through Dependencies, so tests can
 * substitute them.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import com.iab.omid.library.fluctjp.Omid;
import com.iab.omid.library.fluctjp.adsession.AdSessionContext;
import com.iab.omid.library.fluctjp.adsession.Partner;
import com.iab.omid.library.fluctjp.adsession.VerificationScriptResource;

import jp.lorlevik.fluctsdk.R;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.omsdk.LorlevikOpenMeasurement;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

/**
 * Open Measurementを操作する人
 */
public class OpenMeasurementController {
	private final Context context;
	private final AdEventTracker tracker;
	private final Partner sdkIdentifier;
	private final LorlevikOpenMeasurement.Callback callback;
	private final Dependencies dependencies;

	/**
	 * Stays null until the OM script load succeeds. Together with the SDK's active flag, it marks
	 * the controller as initialised.
	 */
	String partnerName = null;

	/**
	 * This public constructor wires Dependencies to the real extractor, loader and Omid calls. It
	 * identifies the SDK with a fixed partner name and version.
	 */
	public OpenMeasurementController(Context context, AdEventTracker tracker, LorlevikOpenMeasurement.Callback callback) {
		this(
				new Dependencies() {
					@Override
					public List<VerificationTracker> extractVerifications(VastAd vastAd) {
						VerificationExtractor extractor = new VerificationExtractor(vastAd);
						return extractor.extract();
					}

					@Override
					public OmSdkLoader createOmSdkLoader(Context context, int resId, OmSdkLoader.LoadCallback callback) {
						return new OmSdkLoader(context, resId, callback);
					}

					@NonNull
					@Override
					public AdSessionContext createAdSession(@NonNull Partner sdkIdentifier, @NonNull String partnerName, @NonNull List<VerificationScriptResource> verificationResources) {
						return AdSessionContext.createNativeAdSessionContext(sdkIdentifier, partnerName, verificationResources, null, null);
					}

					@Override
					public void activateOmSdk(@NonNull Context context) {
						Omid.activate(context);
					}

					@Override
					public boolean isActivated() {
						return Omid.isActive();
					}
				},
				context,
				tracker,
				Partner.createPartner("Fluctjp", "9.8.4"),
				callback
		);
	}

	@VisibleForTesting
	OpenMeasurementController(Dependencies dependencies, Context context, AdEventTracker tracker, Partner sdkIdentifier, LorlevikOpenMeasurement.Callback callback) {
		this.dependencies = dependencies;
		this.context = context;
		this.tracker = tracker;
		this.sdkIdentifier = sdkIdentifier;
		this.callback = callback;
	}

	@Nullable
	public LorlevikOpenMeasurement.NativeAdSession createSession(@NonNull VastAd vastAd) {
		List<VerificationTracker> verifications = dependencies.extractVerifications(vastAd);
		// An ad with no verifications returns null before the initialisation check, so this case
		// works even if initialize never finished.
		if (verifications.size() < 1) {
			return null;  // 検証リソースがない場合はOpen Measurement SDKによる計測を行わない
		}

		// Otherwise, both SDK activation and a successful script load are required. Calling
		// createSession before initialize has reported success throws.
		if (!dependencies.isActivated() || partnerName == null) {
			throw new IllegalStateException("Not initialized.");
		}

		List<VerificationScriptResource> resources = new ArrayList<>();
		List<String> trackingUrls = new ArrayList<>();
		for (int i = 0; i < verifications.size(); i++) {
			VerificationTracker tracker = verifications.get(i);
			// Tracking-only entries are not part of the session. Their URLs are sent immediately,
			// with the basic macros plus that entry's verification params. The loop variable
			// shadows the tracker field, which is why the field is reached through this.tracker.
			if (tracker.isTrackingOnly()) {
				// Open Measurement SDKを利用しない証明リソースの場合
				MacroKeyValue params = new MacroKeyValue();
				MacroKeyValue.mergeBasic(params);
				MacroKeyValue.mergeAdVerification(params, tracker.getParams());
				this.tracker.sendTrackingEvents(tracker.getTrackingUrls(), params);
			} else {
				resources.add(tracker.getResource());
				trackingUrls.addAll(tracker.getTrackingUrls());
			}
		}
		// If every verification was tracking-only, the session is still created, with an empty
		// resource list.
		AdSessionContext adSession = dependencies.createAdSession(sdkIdentifier, partnerName, resources);
		return new LorlevikOpenMeasurement.NativeAdSession(adSession, trackingUrls);
	}

	public void initialize() {
		// Repeated calls are harmless: once active with a partner name, it reports success at once
		// without reloading.
		if (dependencies.isActivated() && partnerName != null) {
			callback.onInitializeResult(null);
			return;
		}

		try {
			dependencies.activateOmSdk(context);
		} catch (IllegalArgumentException e) {
			callback.onInitializeResult(new IllegalArgumentException(e));
			return;
		}
		// Activation can return without throwing yet leave the SDK inactive, so that case is
		// reported as a failure too.
		if (!dependencies.isActivated()) {
			callback.onInitializeResult(new IllegalStateException("Activation failed."));
			return;
		}

		OmSdkLoader loader = dependencies.createOmSdkLoader(
				context,
				R.raw.fluctsdk_omsdk_v1_1_3_19,
				new OmSdkLoader.LoadCallback() {
					@Override
					public void onResult(@NonNull OmSdkLoader.LoadResult result) {
						// partnerName is set only on a successful load. After a load error,
						// createSession keeps throwing until a later initialize succeeds.
						if (result instanceof OmSdkLoader.LoadResult.LoadError) {
							callback.onInitializeResult(new IllegalStateException(((OmSdkLoader.LoadResult.LoadError) result).reason));
						} else {
							partnerName = ((OmSdkLoader.LoadResult.LoadSuccess) result).partnerName;
							callback.onInitializeResult(null);
						}
					}
				}
		);
		loader.load();
	}

	// internal
	interface Dependencies {
		// VastAd EXTRACT
		@NonNull
		List<VerificationTracker> extractVerifications(@NonNull VastAd vastAd);

		// Open Measurement SDK LOAD
		@NonNull
		OmSdkLoader createOmSdkLoader(@NonNull Context context, int resourceId, @NonNull OmSdkLoader.LoadCallback callback);

		// Open Measurement SDK
		//   ACTIVATE
		void activateOmSdk(@NonNull Context context);

		//   IS_ACTIVATED
		boolean isActivated();

		//   CREATE_SESSION
		@NonNull
		AdSessionContext createAdSession(@NonNull Partner sdkIdentifier, @NonNull String partnerName, @NonNull List<VerificationScriptResource> verificationResources);
	}
}
