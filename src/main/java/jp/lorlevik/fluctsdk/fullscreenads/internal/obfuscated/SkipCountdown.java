/*
 * Shows a countdown of whole seconds until an ad can be skipped, inside a container that is hidden
 * once the skip time is reached. show() must be called once before update() has any effect.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal.obfuscated;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

public class SkipCountdown {
	private final FrameLayout container;
	private final TextView label;

	boolean started = false;

	public SkipCountdown(FrameLayout frameLayout, TextView textView) {
		this.container = frameLayout;
		this.label = textView;
	}

	public void show() {
		// The label must already be a child of the container, and show() may run only once;
		// breaking either rule throws.
		if (this.container.indexOfChild(this.label) < 0) {
			throw new IllegalArgumentException("Anomaly pattern detected");
		}
		if (this.started) {
			throw new IllegalStateException("Anomaly pattern detected");
		}
		this.container.setVisibility(View.VISIBLE);
		this.setLabelText("");
		this.started = true;
	}

	public void update(long position, long skipTime) {
		if (position < 0 || skipTime < 0) {
			throw new IllegalArgumentException("Anomaly pattern detected");
		}
		// Calls made before show() are ignored, although negative arguments still throw.
		if (!this.started) {
			return;
		}
		long remaining = skipTime - position;
		if (remaining <= 0) {
			// Once the container is hidden, later updates change only the label text and never
			// make the container visible again.
			this.container.setVisibility(View.GONE);
		} else {
			// Divides by 1000 and rounds up. With millisecond inputs, skipTime 5000 and position
			// 3200 give remaining 1800 and the label "2".
			this.setLabelText(String.format(Locale.ROOT, "%d", (int)Math.ceil((double)remaining / 1000.0)));
		}
	}

	private void setLabelText(String text) {
		// setText is skipped when the text is unchanged, so repeated updates within the same
		// second do not touch the view.
		if (this.label.getText().equals(text)) {
			return;
		}
		this.label.setText((CharSequence)text);
	}
}
