/*
 * Builds a request task for the fullscreen video endpoint from a slot and its targeting, and
 * leaves the task building itself to AdRequestBuilder.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.shared.MediaId;

/**
 * Builds the ad server request of a fullscreen video ad unit.
 */
public class AdapterFactory extends AdRequestBuilder {
    /** The ad server's fullscreen video endpoint; a setting so it can point at a local server. */
    public static String baseUrl = "https://sdk.adserver.example/v1/fullscreen";

    public AdServerRequestTask createRequestTask(Context context, MediaId mediaId,
            LorlevikAdRequestTargeting targeting) {
        // baseUrl is read on every call, so changing it affects only requests built afterwards;
        // this request carries no query parameters.
        return createTask(context, new HttpRequest.Builder(baseUrl).build(), mediaId, targeting);
    }
}
