/*
 * Downloads one HTTP resource on a background thread and reports a result code on the main thread.
 * Mode 0 collects the body as UTF-8 text for a TermsDownloadListener, mode 1 writes it to a
 * private app file for a StringListener, and other modes report GENERAL_ERROR. runDownload
 * connects and copies the stream, then closeStreams cancels the task and finishDownload posts the
 * callback, so every run ends by posting one callback. resultCode starts at "000" and handleError
 * keeps only the first error recorded.
 */
package app.sytalin;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.FirmwareInfo;
import smartlink.appliance.Logger;
import app.discovery.FirmwareUpdater;

public class FileDownloadTask extends AsyncTask {
	private HttpURLConnection connection;
	private String resultCode = "000";
	private int mode = 0;
	private String uriString = null;
	private InputStream inputStream = null;
	private BufferedInputStream bufferedInput = null;
	private String xmlResult = new String();
	private FileOutputStream fileOutput = null;
	private String fileName = "";
	private TermsDownloadListener listener = null;
	private StringListener firmwareListener = null;
	/**
	 * Bound to the main looper, so finishDownload's callbacks run on the UI thread whatever thread
	 * runDownload is on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity = null;

	public FileDownloadTask(FirmwareInfo info,
							StringListener listener,
							Activity activity,
							int mode) {
		if (info != null) {
			uriString = info.getUrl();
			fileName = info.getFileName();
		}
		firmwareListener = listener;
		this.activity = activity;
		this.mode = mode;
	}

	/**
	 * The path is prefixed with the firmware path of the current base URL here (it may be set
	 * after FirmwareUpdater loaded), but setUriString replaces the whole URI without the prefix.
	 */
	public FileDownloadTask(String uriString, TermsDownloadListener listener, Activity activity, int mode) {
		// Built once here, so a later change to HttpApiClient.baseUrl does not affect this task;
		// e.g. "t.xml" becomes baseUrl + "vu/t.xml".
		this.uriString = HttpApiClient.baseUrl + "vu/" + uriString;
		this.listener = listener;
		this.activity = activity;
		this.mode = mode;
	}

	private void closeStreams() throws IOException {

		if(fileOutput != null) {
			fileOutput.flush();
			fileOutput.close();
		}

		if(bufferedInput != null) {
			bufferedInput.close();
		}

		// Cancelling here means AsyncTask calls onCancelled instead of onPostExecute, so results
		// reach callers only through finishDownload.
		cancel(true);

		finishDownload();

	}

	private void connectHttp() throws IOException {

		if(Logger.debugEnabled) {
			Logger.debug(getClass(), "connectHttp start.  mUriString:" + uriString);
		}

		URL url = new URL(uriString);
		connection = (HttpURLConnection) url.openConnection();
		connection.setAllowUserInteraction(false);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestMethod("GET");
		connection.setReadTimeout(30000);
		connection.setConnectTimeout(30000);
		int responseCode = connection.getResponseCode();
		// A not-found status records the status code itself in mode 0 and BIN_DOWNLOAD_ERROR
		// otherwise; any other non-200 status cancels without a code, leaving runDownload's
		// fallback to set one.
		if(responseCode == ErrorCodes.FILE_NOT_FOUND_RESPONSE) {
			if(Logger.infoEnabled) {
				Logger.info(getClass(), "connectHttp  Download file couldn't find.  responseCode:" + responseCode);
			}
			handleError(String.valueOf(responseCode), ErrorCodes.BIN_DOWNLOAD_ERROR);
			cancel(true);
			return;
		}
		if(responseCode != 200) {
			if(Logger.warnEnabled) {
				Logger.warn(getClass(), "connectHttp failed.  responseCode:" + responseCode);
			}
			cancel(true);
			return;
		}
		inputStream = connection.getInputStream();
		bufferedInput = new BufferedInputStream(inputStream, 1024);
		if(mode == 1) {
			// The target file is opened only in mode 1 and only after a 200 response, so failed
			// connections create no file.
			fileOutput = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
	}

	private void handleError(String xmlModeErrorCode, String binModeErrorCode) {
		if(Logger.debugEnabled) {
			Logger.debug(getClass(), "doAfterException  xmlModeErrorCode:" + xmlModeErrorCode + ", binModeErrorCode:" + binModeErrorCode);
		}
		// The first recorded error wins: once resultCode leaves "000" later calls change nothing,
		// e.g. a timeout followed by the fallback in runDownload keeps the timeout code.
		if(!resultCode.equals("000")) return;
		if(mode == 0) {
			resultCode = xmlModeErrorCode;
			xmlResult = "";
		} else {
			resultCode = binModeErrorCode;
			// Any mode other than 0 deletes the partly written file so no truncated download
			// remains.
			activity.deleteFile(fileName);
		}
	}

	private void downloadBin() throws IOException {

		if (Logger.debugEnabled) Logger.debug(getClass(), "downloadBin start.");

		byte[] buffer = new byte[1024];
		// Copies in 1024-byte chunks until read returns -1, checking for cancellation after each
		// write.
		do {
			int readLength = bufferedInput.read(buffer);
			if (readLength != -1) {
				fileOutput.write(buffer, 0, readLength);
			} else return;
		} while (!isCancelled());

	}

	protected Boolean runDownload(String... params) {

		boolean success = false;
		boolean connected = true;

		try {
			connectHttp();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			cancel(true);
			connected = false;
		} catch (SocketTimeoutException e1) {
			e1.printStackTrace();
			cancel(true);
			// Only a timeout gets its own code here; an IllegalArgumentException or other
			// IOException falls through to the generic download error below.
			handleError(ErrorCodes.TIMEOUT_ERROR, ErrorCodes.BIN_DOWNLOAD_ERROR);
			connected = false;
		} catch (IOException e) {
			e.printStackTrace();
			cancel(true);
			connected = false;
		}

		if(bufferedInput != null && !isCancelled()) {
			try {
				if(mode == 0) {
					downloadXml();
				} else {
					downloadBin();
				}
				success = connected;
			} catch (IOException e) {
				e.printStackTrace();
				handleError(ErrorCodes.XML_DOWNLOAD_ERROR, ErrorCodes.GENERAL_ERROR);
			}
		} else {
			if(Logger.warnEnabled) {
				Logger.warn(getClass(), "doInBackground error.  mBufferedInputStream:" + bufferedInput + ", isCancelled:" + isCancelled());
			}
			// Also reached after any failed connection; because handleError keeps the first code,
			// this only fills in a code when none was recorded, e.g. a non-200 status other than
			// not-found.
			handleError(ErrorCodes.XML_DOWNLOAD_ERROR, ErrorCodes.BIN_DOWNLOAD_ERROR);
			success = connected;
		}



		try {
			// Runs on every path, closing the file and input and triggering the single posted
			// callback.
			closeStreams();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}

	protected void onResult(Boolean result) {}

	protected void onProgress(Void... values) {}

	private void downloadXml() throws IOException {
		if(Logger.debugEnabled) {
			Logger.debug(getClass(), "downloadXml start.");
		}
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while(true) {
			int readLength = bufferedInput.read(buffer);
			if(readLength == -1) break;
			outStream.write(buffer, 0, readLength);
			if(isCancelled()) {
				xmlResult = "";
				return;
			}
		}
		// Decoding once after the whole body is buffered keeps multi-byte UTF-8 characters that
		// straddle two 1024-byte reads intact.
		xmlResult = outStream.toString("UTF-8");
	}

	private void finishDownload() {
		if(Logger.debugEnabled) {
			Logger.debug(getClass(), "finishDownload start.");
		}
		if(mode == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onResult(xmlResult, resultCode);
				}
			});
		} else if(mode == 1) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					firmwareListener.accept(resultCode);
				}
			});
		} else {
			if(Logger.warnEnabled) {
				Logger.warn(getClass(), "finishDownload  mMode is incorrect mode.  mMode:" + mode);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// For an unknown mode the code is forced to GENERAL_ERROR on the main thread,
					// and the result goes to whichever listener is set, text listener first.
					resultCode = ErrorCodes.GENERAL_ERROR;
					if (listener != null) {
							listener.onResult("", resultCode);
						} else if (firmwareListener != null) {
							firmwareListener.accept(resultCode);
						} else if (Logger.errorEnabled) {
							Logger.error(getClass(), "finishDownload  mSettingListener and mFirmwareListener are null.");
						}
				}
			});
		}
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		// The cast needs execute to be given an actual String[] array, otherwise a
		// ClassCastException is thrown.
		return runDownload((String[])objects);
	}

	@Override
	protected void onPostExecute(Object o) { onResult((Boolean)o); }

	@Override
	protected void onPreExecute() {}

	@Override
	protected void onProgressUpdate(Object[] objects) {
		onProgress((Void[]) objects);
	}

	public void setUriString(String uriString) {
		// Replaces the full URL, so it must be set before the task executes, as connectHttp reads
		// it then.
		this.uriString = uriString;
	}

}
