/*
 * Event listener that receives a content string together with a status string.
 */
package app.sytalin;

import java.util.EventListener;

public interface TermsDownloadListener extends EventListener {
    void onResult(String content, String status);
}
