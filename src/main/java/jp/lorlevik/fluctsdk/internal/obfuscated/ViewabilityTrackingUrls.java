/*
 * Holds the viewable, not-viewable and undetermined tracking URLs read from a VAST
 * ViewabilityTracking element. The constructor collects the valid text of each matching tag into
 * the three lists. merge combines another instance's lists into this one and returns this for
 * chaining.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
<!ELEMENT ViewabilityTracking (Viewable*, NotViewable*, ViewUndetermined*)>
 */
public class ViewabilityTrackingUrls {
	public List<String> viewable = new ArrayList<>();
	public List<String> notViewable = new ArrayList<>();
	public List<String> viewUndetermined = new ArrayList<>();

	public ViewabilityTrackingUrls(@NonNull Element viewabilityTracking) {
		collectTexts(viewabilityTracking, "Viewable", viewable);
		collectTexts(viewabilityTracking, "NotViewable", notViewable);
		collectTexts(viewabilityTracking, "ViewUndetermined", viewUndetermined);
	}

	/**
	 * Each list is replaced by the result of mergeLists over the current and appended lists, and
	 * the appended instance is not changed.
	 */
	public ViewabilityTrackingUrls merge(@NonNull ViewabilityTrackingUrls appended) {
		Utils<String> mergeUtils = new Utils<>();
		
		viewable = mergeUtils.mergeLists(viewable, appended.viewable);
		notViewable = mergeUtils.mergeLists(notViewable, appended.notViewable);
		viewUndetermined = mergeUtils.mergeLists(viewUndetermined, appended.viewUndetermined);
		
		return this;
	}

	private void collectTexts(@NonNull Element eventsTag, @NonNull String tagName, @NonNull List<String> store) {
		// getElementsByTagName matches descendants at any depth, in document order. Text that
		// fails TextValidator is dropped.
		NodeList trackingList = eventsTag.getElementsByTagName(tagName);
		for (int i = 0; i < trackingList.getLength(); i++) {
			Node node = trackingList.item(i);
			String text = node.getTextContent();
			if (TextValidator.isValid(text)) {
				store.add(text);
			}
		}
	}
}
