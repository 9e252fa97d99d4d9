/*
 * A Titled whose title is HttpApiClient.baseUrl, read again on every call.
 */
package app.resources;

import app.sytalin.HttpApiClient;
import app.ui.Titled;

public class CloudServerConfig implements Titled {
    @Override
    public String getTitle() {
        return HttpApiClient.baseUrl;
    }
}
