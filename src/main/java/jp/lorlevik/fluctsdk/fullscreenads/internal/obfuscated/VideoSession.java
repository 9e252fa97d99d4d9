/*
 * Declares the operations a video ad player calls to report its lifecycle and playback to ad
 * measurement, along with the listener and state types an implementation uses. OmsdkVideoSession
 * implements it with one SessionState that moves from ReadyState through StartedState to
 * DestroyedState. An ErrorListener receives the name returned by a state's toString() when a call
 * arrives in the wrong state.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal.obfuscated;

import android.view.View;

import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;

import com.iab.omid.library.fluctjp.adsession.AdEvents;
import com.iab.omid.library.fluctjp.adsession.AdSession;
import com.iab.omid.library.fluctjp.adsession.ErrorType;
import com.iab.omid.library.fluctjp.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.fluctjp.adsession.media.MediaEvents;

public interface VideoSession {

	void addErrorListener(ErrorListener errorListener);

	void removeErrorListener(ErrorListener errorListener);

	/**
	 * OmsdkVideoSession allows this only once, from the ready state, and its notify and add
	 * methods depend on it having run.
	 */
	void start();


	void finishSession();

	void notifyError(ErrorType errorType, String message);

	void notifyError(ErrorType errorType, ErrorContainer errorContainer);

	void finishWithResourceLoadError();


	void notifyLoaded(boolean skippable);

	void notifyStartToPlay(float volume);

	void notifyPlayerResume();

	void notifyPlayerPauseByUserInteraction();

	void notifyPlayerSkipped();

	void notifyPlayerFirstQuartile();

	void notifyPlayerMidpoint();

	void notifyPlayerThirdQuartile();

	void notifyPlayerComplete();

	void notifyPlayerEnterFullscreen();

	void notifyPlayerExitFullscreen();

	void notifyPlayerMute();

	void notifyPlayerUnmute();

	void notifyClickthroughInteraction();

	void notifyImpressionOccurred();


	void addObstructionView(View view);

	void addFriendlyObstructionView(View view, FriendlyObstructionPurpose obstructionPurpose);


	/**
	 * OmsdkVideoSession passes a state name such as "ReadyToStart", "Started" or "Destroyed" as
	 * the message.
	 */
	public static interface ErrorListener {

		public abstract void onError(String message);
	}

	public static abstract class SessionState {
		/**
		 * The private constructor limits subclasses to classes nested inside VideoSession, and the
		 * three states below are the only ones declared.
		 */
		private SessionState() {
		}

		/**
		 * Each state's toString() is the text sent to error listeners, so changing it changes what
		 * listeners receive.
		 */
		@Override
		public abstract String toString();

		static class DestroyedState extends SessionState {
			@Override
			public String toString() {
				return "Destroyed";
			}
		}

		static class ReadyState extends SessionState {
			@Override
			public String toString() {
				return "ReadyToStart";
			}
		}

		/**
		 * Holds the objects built in OmsdkVideoSession.start(). All fields are final and live only
		 * as long as this state object, which finishSession() replaces.
		 */
		static class StartedState extends SessionState {
			final AdSession adSession;

			final MediaEvents videoEvents;

			/**
			 * Tracking events read from the native session at start; finishWithResourceLoadError
			 * sends them.
			 */
			final List<String> notExecutedEvents;

			final AdEvents mediaEvents;

			/**
			 * duration and skipOffset are whole numbers converted to float in
			 * OmsdkVideoSession.start().
			 */
			final float duration;

			final float skipOffset;

			StartedState(
					AdSession adSession, List<String> notExecutedEvents,
					AdEvents mediaEvents, MediaEvents videoEvents,
					float duration, float skipOffset) {
				this.adSession = adSession;
				this.notExecutedEvents = notExecutedEvents;
				this.mediaEvents = mediaEvents;
				this.videoEvents = videoEvents;
				this.duration = duration;
				this.skipOffset = skipOffset;
			}

			@Override
			public String toString() {
				return "Started";
			}
		}
	}
}
