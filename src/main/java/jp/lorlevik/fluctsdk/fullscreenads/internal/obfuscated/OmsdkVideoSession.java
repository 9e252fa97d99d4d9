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

import u8.g_2;
import u8.h_2;
import u8.i_2;
import u8.j_2;

/**
 * State machine Ready → Started → Destroyed. Every notification except start() acts only in
 * Started; otherwise it logs and tells listeners the current state name.
 */
public class OmsdkVideoSession implements VideoSession {
	private final List<ErrorListener> listeners = new ArrayList<>();

	private final LogWriter logWriter;

	private final VastAd adSource;

	private final LorlevikOpenMeasurement.NativeAdSession session;

	private final AdEventTracker tracker;

	private final SessionFactory sessionFactory;

	/**
	 * start() requires exactly this state, so a session starts at most once and never restarts
	 * after finishSession().
	 */
	SessionState state = new SessionState.ReadyState();

	/**
	 * The default factory forwards each call straight to the measurement library's static
	 * creators.
	 */
	OmsdkVideoSession(
			VastAd vastAd, LorlevikOpenMeasurement.NativeAdSession nativeAdSession,
			LogWriter logWriter, AdEventTracker adEventTracker) {
		this(vastAd, nativeAdSession, logWriter, adEventTracker, new SessionFactory() {
			@Override
			public u8.a_2 createMediaEvents(u8.b_2 adSession) {
				return u8.a_2.a(adSession);
			}

			@Override
			public v8.e_2 createVideoEvents(
					float skipOffset, boolean autoPlay, v8.d_2 position) {
				return v8.e_2.c(skipOffset, autoPlay, position);
			}

			@Override
			public v8.e_2 createLoadEvent(
					boolean autoPlay, v8.d_2 position) {
				return v8.e_2.b(autoPlay, position);
			}

			@Override
			public v8.b_2 createVideoEvents(u8.b_2 adSession) {
				return v8.b_2.e(adSession);
			}

			@Override
			public u8.c_2 createAdSessionContext(
					u8.f_2 creativeType,
					i_2 impressionType,
					j_2 firstOwner, j_2 secondOwner, boolean flag) {
				return u8.c_2.a(creativeType, impressionType, firstOwner, secondOwner, flag);
			}

			@Override
			public u8.b_2 createAdSession(u8.c_2 sessionContext, u8.d_2 adSessionContext) {
				return u8.b_2.b(sessionContext, adSessionContext);
			}
		});
	}

	private static SessionState.StartedState createStartedState(
			u8.b_2 adSession, LorlevikOpenMeasurement.NativeAdSession nativeAdSession,
			u8.a_2 mediaEvents, v8.b_2 videoEvents,
			float duration, float skipOffset) {
		// The not-executed verification events are captured once, at start.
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
		// A second start() or a start after finishSession() is reported, not turned into another
		// session.
		if (!(this.state instanceof SessionState.ReadyState)) {
			this.reportUnexpectedState();
			return;
		}
		SessionFactory sessionFactory = this.sessionFactory;
		u8.b_2 adSession = sessionFactory.createAdSession(
				sessionFactory.createAdSessionContext(
						u8.f_2.VIDEO, i_2.BEGIN_TO_RENDER, j_2.NATIVE,
						j_2.NATIVE, false),
				this.session.getAdSessionContext());
		SessionState.StartedState started = OmsdkVideoSession.createStartedState(
				adSession, this.session,
				sessionFactory.createMediaEvents(adSession),
				sessionFactory.createVideoEvents(adSession),
				this.adSource.creative.linear.duration.intValue(),
				this.adSource.creative.linear.skipoffset.intValue());
		// The state becomes Started before f() runs. If f() throws, the session still counts as
		// started, and finishSession() will call d().
		this.state = started;
		adSession.f();
	}

	@Override
	public void finishSession() {
		// The finally block leaves the state Destroyed even when d() throws. A repeated call only
		// logs, so d() is never called twice.
		try {
			if (this.state instanceof SessionState.StartedState) {
				this.logWriter.debug("VideoOmsdkSession", "Finishing session...");
				((SessionState.StartedState)this.state).adSession.d();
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
	public void notifyError(g_2 errorType, String message) {
		this.logWriter.debug("VideoOmsdkSession", "Error raised.");
		SessionState sessionState = this.state;
		u8.b_2 adSession = null;
		if (sessionState instanceof SessionState.StartedState) {
			adSession = ((SessionState.StartedState)sessionState).adSession;
		}
		// Without a started session the error is only logged at error level and is not passed to
		// any session.
		if (adSession != null) {
			adSession.c(errorType, message);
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
	public void notifyError(g_2 errorType, ErrorContainer errorContainer) {
		// For example, code 900 with message "x" becomes "900: x".
		this.notifyError(
				errorType, String.format(
						Locale.ROOT, "%d: %s",
						errorContainer.errorCode.value, errorContainer.message));
	}

	@Override
	public void finishWithResourceLoadError() {
		this.logWriter.debug(
				"VideoOmsdkSession", "Finish w/ ERROR_DURING_RESOURCE_LOAD.");
		final MacroKeyValue macroKeyValue = new MacroKeyValue();
		MacroKeyValue.mergeBasic(macroKeyValue);
		MacroKeyValue.mergeAdVerification(
				macroKeyValue, AdVerificationErrorReason.ERROR_DURING_RESOURCE_LOAD);

		// Outside Started, nothing is sent and the session is not finished. Only the unexpected
		// state is reported.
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
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// skippable ads report their skip offset with the loaded event
				v8.e_2 loadedEvent = skippable
						? OmsdkVideoSession.this.sessionFactory.createVideoEvents(startedState.skipOffset, true, v8.d_2.STANDALONE)
						: OmsdkVideoSession.this.sessionFactory.createLoadEvent(true, v8.d_2.STANDALONE);
				// sendLoadedEvent checks the state again. This passes, since the action already
				// runs in Started.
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
				startedState.videoEvents.l(startedState.duration, volume);
			}
		});
	}

	@Override
	public void notifyPlayerResume() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerResumeByUserInteraction");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.j();
			}
		});
	}

	@Override
	public void notifyPlayerPauseByUserInteraction() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerPauseByUserInteraction");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.h();
			}
		});
	}

	@Override
	public void notifyPlayerSkipped() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerSkipped");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.k();
			}
		});
	}

	@Override
	public void notifyPlayerFirstQuartile() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerFirstQuartile");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.f();
			}
		});
	}

	@Override
	public void notifyPlayerMidpoint() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerMidpoint");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.g();
			}
		});
	}

	@Override
	public void notifyPlayerThirdQuartile() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerThirdQuartile");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.m();
			}
		});
	}


	@Override
	public void notifyPlayerComplete() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerComplete");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.b();
			}
		});
	}

	@Override
	public void notifyPlayerEnterFullscreen() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerEnterFullscreen");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// Each fullscreen change sends two values through i(), in this order. Exit sends
				// NORMAL then COLLAPSED.
				startedState.videoEvents.i(v8.c_2.EXPANDED);
				startedState.videoEvents.i(v8.c_2.FULLSCREEN);
			}
		});
	}

	@Override
	public void notifyPlayerExitFullscreen() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerExitFullscreen");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.i(v8.c_2.NORMAL);
				startedState.videoEvents.i(v8.c_2.COLLAPSED);
			}
		});
	}

	@Override
	public void notifyPlayerMute() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerMute");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				// Mute and unmute send fixed 0.0 and 1.0 rather than the player's volume. Only
				// notifyStartToPlay passes the caller's volume.
				startedState.videoEvents.n(0.0f);
			}
		});
	}

	@Override
	public void notifyPlayerUnmute() {
		this.logWriter.debug("VideoOmsdkSession", "notifyPlayerUnmute");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.n(1.0f);
			}
		});
	}

	@Override
	public void notifyClickthroughInteraction() {
		this.logWriter.debug("VideoOmsdkSession", "notifyClickthroughInteraction");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.videoEvents.a(v8.a_2.CLICK);
			}
		});
	}

	@Override
	public void notifyImpressionOccurred() {
		this.logWriter.debug("VideoOmsdkSession", "notifyImpressionOccurred");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.mediaEvents.b();
			}
		});
	}

	@Override
	public void addObstructionView(final View view) {
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.adSession.e(view);
			}
		});
	}

	@Override
	public void addFriendlyObstructionView(
			final View view, final h_2 obstructionPurpose) {
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.adSession.a(view, obstructionPurpose, null);
			}
		});
	}

	private void sendLoadedEvent(final v8.e_2 loadedEvent) {
		this.logWriter.debug("VideoOmsdkSession", "notifyLoaded");
		this.runIfStarted(new SessionAction() {
			@Override
			public void run(SessionState.StartedState startedState) {
				startedState.mediaEvents.c(loadedEvent);
			}
		});
	}

	private void runIfStarted(SessionAction sessionAction) {
		// The state is read once, so the type check and the cast see the same object.
		SessionState sessionState = this.state;
		if (sessionState instanceof SessionState.StartedState) {
			sessionAction.run((SessionState.StartedState)sessionState);
		}
		else {
			this.reportUnexpectedState();
		}
	}

	/**
	 * Called only when the state is not Started, so notifyError always takes its log-only branch.
	 * Listeners get "ReadyToStart" before start() and "Destroyed" after finishSession().
	 */
	private void reportUnexpectedState() {
		this.notifyError(g_2.GENERIC, this.state.toString());
		for (int i = 0; i < this.listeners.size(); ++i) {
			this.listeners.get(i).onError(this.state.toString());
		}
	}

	private interface SessionAction {
		public void run(SessionState.StartedState startedState);
	}

	/**
	 * Wraps the library's static creators so that the second constructor can take a replacement
	 * for session and event creation.
	 */
	interface SessionFactory {
		public u8.b_2 createAdSession(
				u8.c_2 sessionContext, u8.d_2 adSessionContext);

		public u8.a_2 createMediaEvents(u8.b_2 adSession);

		public u8.c_2 createAdSessionContext(
				u8.f_2 creativeType,
				i_2 impressionType,
				j_2 firstOwner, j_2 secondOwner, boolean flag);

		public v8.b_2 createVideoEvents(u8.b_2 adSession);

		public v8.e_2 createVideoEvents(
				float skipOffset, boolean autoPlay, v8.d_2 position);

		public v8.e_2 createLoadEvent(boolean autoPlay, v8.d_2 position);
	}
}
