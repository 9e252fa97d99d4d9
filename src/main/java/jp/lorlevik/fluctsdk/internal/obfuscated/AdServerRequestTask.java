/*
 * Runs one ad server HTTP request in the background and reports the outcome to a listener.
 * doInBackground adds a User-Agent header and, unless skipAdvertisingId is set, the advertising
 * id. It then executes the request and packs the response or the thrown exception into a Result,
 * along with any advertising info read. onPostExecute sends that Result to onSuccess for status
 * 200 and to onFailure otherwise. If no listener is set by then, the result is dropped.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.logevent.LorlevikAsyncTask;

public class AdServerRequestTask extends LorlevikAsyncTask<Void, Void, AdServerRequestTask.Result> {

	/**
	 * Wraps possibly-null advertising info, so listeners always get a non-null holder. getInfo is
	 * null when the id was skipped, was unavailable, or the request failed before it was read.
	 */
	public static class AdvertisingInfoHolder {
		private final AdvertisingInfo info;

		AdvertisingInfoHolder(AdvertisingInfo info) {
			this.info = info;
		}

		public AdvertisingInfo getInfo() {
			return info;
		}
	}

	/**
	 * Results built by doInBackground set exactly one of response and error. response is set when
	 * the HTTP call completes; error is set on any exception.
	 */
	static class Result {
		private final HttpResponse response;
		private final Exception error;

		Exception getError() {
			return error;
		}

		private final AdvertisingInfoHolder advertisingInfoHolder;

		Result(HttpResponse response, Exception error, AdvertisingInfoHolder advertisingInfoHolder) {
			this.response = response;
			this.error = error;
			this.advertisingInfoHolder = advertisingInfoHolder;
		}

		AdvertisingInfoHolder getAdvertisingInfoHolder() {
			return advertisingInfoHolder;
		}

		HttpResponse getResponse() {
			return response;
		}
	}

	public interface Listener {
		void onSuccess(HttpResponse httpResponse, AdvertisingInfoHolder advertisingInfoHolder);

		void onFailure(@Nullable HttpResponse httpResponse, @Nullable Exception error, @Nullable AdvertisingInfoHolder advertisingInfoHolder);
	}

	final HttpRequest request;

	/**
	 * Held weakly so a pending request does not keep the context alive. If it has been collected,
	 * the advertising id step is skipped.
	 */
	private final WeakReference<Context> contextRef;
	private final boolean skipAdvertisingId;

	private Listener listener;

	private static final String logTag = "c";


	public AdServerRequestTask(Context context, HttpRequest request, boolean skipAdvertisingId) {
		super(Feature.AD_SERVER_REQUEST);
		contextRef = new WeakReference<>(context);
		this.request = request;
		this.skipAdvertisingId = skipAdvertisingId;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected AdServerRequestTask.Result doInBackground(Void... params) {
		Exception error;
		AdvertisingInfo advertisingInfo = null;
		try {
			Context context = contextRef.get();
			// The process-wide user agent is initialised here, on the background thread, before it
			// is read into the header.
			DeviceInfoUtils.initUserAgentDefault(context);
			HttpRequest.Builder requestBuilder = new HttpRequest.Builder(request);
			requestBuilder.addHeader("User-Agent", DeviceInfoUtils.getUserAgent());
			// ifa and lmt go onto the copied request, not the stored one. lmt is "1" when
			// limit-ad-tracking is on and "0" otherwise.
			if (!skipAdvertisingId && context != null ) {
				advertisingInfo = new AdvertisingInfoProvider().getAdvertisingInfo(context);
				if (advertisingInfo != null) {
					requestBuilder
							.addQueryParam("ifa", advertisingInfo.getAdvertisingId())
							.addQueryParam("lmt", (advertisingInfo.isLmt() ? "1" : "0"));
				}
			}

			HttpClient httpClient = new HttpClient();

			HttpRequest httpRequest = requestBuilder.build();
			LorlevikInternalLog.d(logTag, "url: " + httpRequest.getUrl());

			HttpResponse response = httpClient.execute(httpRequest);

			LorlevikInternalLog.dLarge(logTag, response.getBody());

			// A non-200 response still returns here as a Result with no error. The status is
			// judged only in onPostExecute.
			return new Result(response, null, new AdvertisingInfoHolder(advertisingInfo));
		} catch (Exception e) {
			error = e;
		}
		return new Result(null, error, new AdvertisingInfoHolder(advertisingInfo));
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Result result) {
		if (listener == null) {
			return;
		}

		// Only status 200 counts as success. A 204 or 500 goes to onFailure with the response and
		// a null error. A network exception gives a null response and the exception.
		if (result.response != null && result.response.getStatusCode() == 200) {
			listener.onSuccess(result.getResponse(), result.getAdvertisingInfoHolder());
		} else {
			listener.onFailure(result.getResponse(), result.getError(), result.getAdvertisingInfoHolder());
		}
	}
}
