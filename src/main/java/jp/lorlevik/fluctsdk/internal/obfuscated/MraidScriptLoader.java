/*
 * Reads the bundled raw MRAID script resource as UTF-8 and substitutes an initial value into it.
 * Every "%@" in the template is replaced by initVal, and loadDefaultScript passes "{}". Any read
 * failure is rethrown as a RuntimeException.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import jp.lorlevik.fluctsdk.R;

public class MraidScriptLoader {

	private final Context context;

	public String loadDefaultScript() {
		return loadScript("{}");
	}

	public String loadScript(String initVal) {
		String mraidTemplate;
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			BufferedInputStream in = new BufferedInputStream(context.getResources()
					.openRawResource(R.raw.fluctsdk_mraid));
			try {
				int c;
				// Reads one byte at a time through the buffer. The finally block closes the stream
				// even if reading fails.
				while ((c = in.read()) != -1) {
					b.write((byte) c);
				}
			} finally {
				in.close();
			}
			mraidTemplate = b.toString("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return mraidTemplate.replace("%@", initVal);
	}

	public MraidScriptLoader(Context context) {
		this.context = context;
	}
}
