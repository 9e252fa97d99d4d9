/*
 * Builds a request task for the bid endpoint from a slot and a slot size, and sends the size as
 * query parameters.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import jp.lorlevik.fluctsdk.shared.MediaId;

/**
 * Builds the ad server request that asks for the bids of one slot size.
 */
public class ApiRequestFactory extends AdRequestBuilder {
    /** The ad server's bid endpoint; a setting so it can point at a local server. */
    public static String baseUrl = "https://sdk.adserver.example/v1/bids";

    /**
     * Height comes before width in the arguments, and both are plain strings, so swapped arguments
     * still build a request.
     */
    public AdServerRequestTask createRequestTask(Context context, MediaId mediaId, String height, String width) {
        HttpRequest request = new HttpRequest.Builder(baseUrl)
                .addQueryParam("h", height)
                .addQueryParam("w", width)
                .build();
        // A bid request carries no targeting, unlike the fullscreen request.
        return createTask(context, request, mediaId, null);
    }
}
