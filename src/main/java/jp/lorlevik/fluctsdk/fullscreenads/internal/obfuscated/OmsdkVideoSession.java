/*
 * Reports a native video ad's lifecycle and playback to an Open Measurement ad session, guarding
 * every call with the state held in the state field. The session begins in ReadyState. start()
 * builds the configuration, ad session and event objects through SessionFactory, stores them in a
 * StartedState and starts the ad session. finishSession() finishes the ad session and moves to
 * DestroyedState, and no method here returns the state to ReadyState. Every notify and add method
 * goes through runIfStarted, so a call made before start() or after finishing only reports the
 * unexpected state, through notifyError and to each registered ErrorListener.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal.obfuscated;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;
import jp.lorlevik.fluctsdk.shared.omsdk.LorlevikOpenMeasurement;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

import com.iab.omid.library.fluctjp.adsession.AdEvents;
import com.iab.omid.library.fluctjp.adsession.AdSession;
import com.iab.omid.library.fluctjp.adsession.AdSessionConfiguration;
import com.iab.omid.library.fluctjp.adsession.AdSessionContext;
import com.iab.omid.library.fluctjp.adsession.CreativeType;
import com.iab.omid.library.fluctjp.adsession.ErrorType;
import com.iab.omid.library.fluctjp.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.fluctjp.adsession.ImpressionType;
import com.iab.omid.library.fluctjp.adsession.Owner;
import com.iab.omid.library.fluctjp.adsession.media.InteractionType;
import com.iab.omid.library.fluctjp.adsession.media.MediaEvents;
import com.iab.omid.library.fluctjp.adsession.media.PlayerState;
import com.iab.omid.library.fluctjp.adsession.media.Position;
import com.iab.omid.library.fluctjp.adsession.media.VastProperties;

public class OmsdkVideoSession implements VideoSession {
	/**
	 * Listeners are notified in registration order by reportUnexpectedState. A listener added
	 * twice is called twice, and remove() drops only its first copy.
	 */
	private final List<ErrorListener> listeners = new ArrayList<>();

	private final LogWriter logWriter;

	private final VastAd adSource;

	private final LorlevikOpenMeasurement.NativeAdSession session;

	private final AdEventTracker tracker;

	private final SessionFactory sessionFactory;

	/**
	 * Starts as ReadyState, so only the first start() call builds an ad session.
	 */
	SessionState state = new SessionState.ReadyState();

	OmsdkVideoSession(
			VastAd vastAd, LorlevikOpenMeasurement.NativeAdSession nativeAdSession,
			LogWriter logWriter, AdEventTracker adEventTracker) {
		// Default factory, where each method forwards to the matching OMID static factory. The
		// names cross over: createMediaEvents returns AdEvents (impression and loaded events),
		// while createVideoEvents(AdSession) returns MediaEvents (playback events).
		// createVideoEvents with a skip offset builds skippable VastProperties, and
		// createLoadEvent builds non-skippable ones.
		this(vastAd, nativeAdSession, logWriter, adEventTracker, new SessionFactory() {
			@Override
			public AdEvents createMediaEvents(AdSession adSession) {
				return AdEvents.createAdEvents(adSession);
			}

			@Override
			public VastProperties createVideoEvents(
					float skipOffset, boolean autoPlay, Position position) {
				return VastProperties.createVastPropertiesForSkippableMedia(skipOffset, autoPlay, position);
			}

			@Override
			public VastProperties createLoadEvent(
					boolean autoPlay, Position position) {
				return VastProperties.createVastPropertiesForNonSkippableMedia(autoPlay, position);
			}

			@Override
			public MediaEvents createVideoEvents(AdSession adSession) {
				return MediaEvents.createMediaEvents(adSession);
			}

			@Override
			public AdSessionConfiguration createAdSessionContext(
					CreativeType creativeType,
					ImpressionType impressionType,
					Owner firstOwner, Owner secondOwner, boolean flag) {
				return AdSessionConfiguration.createAdSessionConfiguration(creativeType, impressionType, firstOwner, secondOwner, flag);
			}

			@Override
			public AdSession createAdSession(AdSessionConfiguration sessionContext, AdSessionContext adSessionContext) {
				return AdSession.createAdSession(sessionContext, adSessionContext);
			}
		});
	}

	/**
	 * Reads the verification-not-executed tracking events from the native session once, at start
	 * time. finishWithResourceLoadError later sends this stored list.
	 */
	private static SessionState.StartedState createStartedState(
			AdSession adSession, LorlevikOpenMeasurement.NativeAdSession nativeAdSession,
			AdEvents mediaEvents, MediaEvents videoEvents,
			float duration, float skipOffset) {
		return new SessionState.StartedState(
				adSession, nativeAdSession.getVerificationNotExecutedEvents(),
				mediaEvents, videoEvents, duration, skipOffset);
	}

	OmsdkVideoSession(
			VastAd vastAd, LorlevikOpenMeasurement.NativeAdSession nativeAdSession,
			LogWriter logWriter, AdEventTracker adEventTracker,
			SessionFactory sessionFactory) {
		this.adSource = vastAd;
		this.session = nativeAdSession;
		this.logWriter = logWriter;
		this.tracker = adEventTracker;
		this.sessionFactory = sessionFactory;
	}

	@Override
	public void addErrorListener(ErrorListener errorListener) {
		this.listeners.add(errorListener);
	}

	@Override
	public void removeErrorListener(ErrorListener errorListener) {
		this.listeners.remove(errorListener);
	}

	@Override
	public void start() {
		// A second start(), or a start() after finishSession(), reports the state instead of
		// building a new session.
		if (!(this.state instanceof SessionState.ReadyState)) {
			this.reportUnexpectedState();
			return;
		}
		SessionFactory sessionFactory = this.sessionFactory;
		// The configuration uses a VIDEO creative, a BEGIN_TO_RENDER impression, NATIVE for both
		// owners and false for the last flag, and is combined with the native session's context.
		AdSession adSession = sessionFactory.createAdSession(
				sessionFactory.createAdSessionContext(
						CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE,
						Owner.NATIVE, false),
				this.session.getAdSessionContext());
		// intValue() drops any fraction before the value is widened to float, so a duration of
		// 15.6 is stored as 15.0f. If the creative, its linear part, duration or skipoffset is
		// null, this line throws before the state changes, and the session stays Ready.
		SessionState.StartedState started = OmsdkVideoSession.createStartedState(
				adSession, this.session,
				sessionFactory.createMediaEvents(adSession),
				sessionFactory.createVideoEvents(adSession),
				this.adSource.creative.linear.duration.intValue(),
				this.adSource.creative.linear.skipoffset.intValue());
		// The state becomes Started before start() runs. If it throws, the session still counts as
		// started, and finishSession() will call finish().
		this.state = started;
		adSession.start();
	}

	@Override
	public void finishSession() {
		// The finally block leaves the state Destroyed even when finish() throws. A repeated call only
		// logs, so finish() is never called twice.
		try {
			// Calling this before start() also logs "already finished" and moves a Ready session
			// straight to Destroyed, so a later start() is refused.
			if (this.state instanceof SessionState.StartedState) {
				this.logWriter.debug("VideoOmsdkSession", "Finishing session...");
				((SessionState.StartedState)this.state).adSession.finish();
			}
			else {
				this.logWriter.debug("VideoOmsdkSession", "Session already finished.");
			}
		}
		finally {
			this.state = new SessionState.DestroyedState();
		}
	}

	@Override
	public void notifyError(ErrorType errorType, String message) {
		this.logWriter.debug("VideoOmsdkSession", "Error raised.");
		SessionState sessionState = this.state;
		AdSession adSession = null;
		// When the session has started, the error goes to the OMID session and is logged as a
		// warning. In any other state nothing reaches OMID, and the message is logged as an error
		// with an [AdSession not defined] prefix. This method does not go through runIfStarted, so
		// it never calls reportUnexpectedState itself.
		if (sessionState instanceof SessionState.StartedState) {
			adSession = ((SessionState.StartedState)sessionState).adSession;
		}
		if (adSession != null) {
			adSession.error(errorType, message);
			this.logWriter.warn("VideoOmsdkSession", String.format(
					Locale.ROOT, "%s: %s", errorType.toString(), message));
			return;
		}
		this.logWriter.error(
				"VideoOmsdkSession", String.format(
						Locale.ROOT, "[AdSession not defined] %s: %s",
						errorType.toString(), message));
	}

	@Override
	public void notifyError(ErrorType errorType, ErrorContainer errorContainer) {
		// Flattens the container into "code: message"; for example, error code value 3 with
		// message "timeout" becomes "3: timeout".
		this.notifyError(
				errorType, String.format(
						Locale.ROOT, "%d: %s",
						errorContainer.errorCode.value, errorContainer.message));
	}

	@Override
	public void finishWithResourceLoadError() {
		this.logWriter.debug(
				"VideoOmsdkSession", "Finish w/ ERROR_DURING_RESOURCE_LOAD.");
		// The macros are built in every state but are only used when the session has started.
		final MacroKeyValue macroKeyValue = new MacroKeyValue();
		MacroKeyValue.mergeBasic(macroKeyValue);
		MacroKeyValue.mergeAdVerification(
				macroKeyValue, AdVerificationErrorReason.ERROR_DURING_RESOURCE_LOAD);

		// When the session has not started, nothing is sent and the session is not finished; only
		// the unexpected state is reported. When started, the stored events go out before
		// finishSession() moves the state to Destroyed.
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				OmsdkVideoSession.this.tracker.sendTrackingEvents(
						startedState.notExecutedEvents, macroKeyValue);
				OmsdkVideoSession.this.finishSession();
			}
		});
	}

	@Override
	public void notifyLoaded(final boolean skippable) {
		// Passes through runIfStarted twice, here and in sendLoadedEvent. The second check passes
		// because nothing changes the state in between.
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// skippable ads report their skip offset with the loaded event
				VastProperties loadedEvent = skippable
						? OmsdkVideoSession.this.sessionFactory.createVideoEvents(startedState.skipOffset, true, Position.STANDALONE)
						: OmsdkVideoSession.this.sessionFactory.createLoadEvent(true, Position.STANDALONE);
				OmsdkVideoSession.this.sendLoadedEvent(loadedEvent);
			}
		});
	}

	@Override
	public void notifyStartToPlay(final float volume) {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerStarted");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// The duration comes from the VAST linear creative captured in start(), and the
				// volume is the value the player passes in.
				startedState.videoEvents.start(startedState.duration, volume);
			}
		});
	}

	@Override
	public void notifyPlayerResume() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerResumeByUserInteraction");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.resume();
			}
		});
	}

	@Override
	public void notifyPlayerPauseByUserInteraction() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerPauseByUserInteraction");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.pause();
			}
		});
	}

	@Override
	public void notifyPlayerSkipped() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerSkipped");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.skipped();
			}
		});
	}

	@Override
	public void notifyPlayerFirstQuartile() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerFirstQuartile");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.firstQuartile();
			}
		});
	}

	@Override
	public void notifyPlayerMidpoint() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerMidpoint");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.midpoint();
			}
		});
	}

	@Override
	public void notifyPlayerThirdQuartile() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerThirdQuartile");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.thirdQuartile();
			}
		});
	}


	@Override
	public void notifyPlayerComplete() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerComplete");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.complete();
			}
		});
	}

	@Override
	public void notifyPlayerEnterFullscreen() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerEnterFullscreen");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// Each fullscreen change sends two values through playerStateChange(), in this order. Exit sends
				// NORMAL then COLLAPSED.
				startedState.videoEvents.playerStateChange(PlayerState.EXPANDED);
				startedState.videoEvents.playerStateChange(PlayerState.FULLSCREEN);
			}
		});
	}

	@Override
	public void notifyPlayerExitFullscreen() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerExitFullscreen");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.playerStateChange(PlayerState.NORMAL);
				startedState.videoEvents.playerStateChange(PlayerState.COLLAPSED);
			}
		});
	}

	@Override
	public void notifyPlayerMute() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerMute");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// Mute reports 0.0 and unmute reports 1.0, so after unmute the session reports
				// full volume whatever the player's actual level.
				startedState.videoEvents.volumeChange(0.0f);
			}
		});
	}

	@Override
	public void notifyPlayerUnmute() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerUnmute");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.volumeChange(1.0f);
			}
		});
	}

	@Override
	public void notifyClickthroughInteraction() {
		this.logWriter.debug("VideoOmsdkSession", "notifyClickthroughInteraction");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.adUserInteraction(InteractionType.CLICK);
			}
		});
	}

	@Override
	public void notifyImpressionOccurred() {
		this.logWriter.debug("VideoOmsdkSession", "notifyImpressionOccurred");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.mediaEvents.impressionOccurred();
			}
		});
	}

	@Override
	public void addObstructionView(final View view) {
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// Registers the view as the OMID session's ad view, not as an obstruction;
				// addFriendlyObstructionView is the method that declares obstructions.
				startedState.adSession.registerAdView(view);
			}
		});
	}

	@Override
	public void addFriendlyObstructionView(
			final View view, final FriendlyObstructionPurpose obstructionPurpose) {
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// Passes null as the detailed reason, so only the purpose describes the
				// obstruction.
				startedState.adSession.addFriendlyObstruction(view, obstructionPurpose, null);
			}
		});
	}

	private void sendLoadedEvent(final VastProperties loadedEvent) {
		this.logWriter.debug("VideoOmsdkSession", "notifyLoaded");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// loaded() belongs to AdEvents, which is held in the mediaEvents field.
				startedState.mediaEvents.loaded(loadedEvent);
			}
		});
	}

	/**
	 * Gate used by every notify and add method: it runs the action with the current StartedState,
	 * or else reports the unexpected state and skips the action. The state is read once into a
	 * local, so the action receives the same object that passed the check.
	 */
	private void runIfStarted(SessionAction sessionAction) {
		SessionState sessionState = this.state;
		if (sessionState instanceof SessionState.StartedState) {
			sessionAction.run((SessionState.StartedState)sessionState);
		}
		else {
			this.reportUnexpectedState();
		}
	}

	private void reportUnexpectedState() {
		// Goes through notifyError first. That reaches OMID only when the session has already
		// started, as with a second start(); otherwise the message is logged as an error.
		// Listeners then receive the state's name: "ReadyToStart", "Started" or "Destroyed".
		this.notifyError(ErrorType.GENERIC, this.state.toString());
		for (int i = 0; i < this.listeners.size(); ++i) {
			this.listeners.get(i).onError(this.state.toString());
		}
	}

	/**
	 * Lets each public method hand its OMID call to runIfStarted as one object.
	 */
	private interface SessionAction {
		public void run(SessionState.StartedState startedState);
	}

	/**
	 * Separates object creation from the session, so the second constructor can take other
	 * instances; the first constructor's anonymous class is the OMID-backed version.
	 */
	interface SessionFactory {
		public AdSession createAdSession(
				AdSessionConfiguration sessionContext, AdSessionContext adSessionContext);

		public AdEvents createMediaEvents(AdSession adSession);

		public AdSessionConfiguration createAdSessionContext(
				CreativeType creativeType,
				ImpressionType impressionType,
				Owner firstOwner, Owner secondOwner, boolean flag);

		public MediaEvents createVideoEvents(AdSession adSession);

		public VastProperties createVideoEvents(
				float skipOffset, boolean autoPlay, Position position);

		public VastProperties createLoadEvent(boolean autoPlay, Position position);
	}
}
