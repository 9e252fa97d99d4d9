/*
 * Downloads the terms version XML and parses the version number in it. fetchVersion stores the
 * callback and starts a FileDownloadTask with this object as its listener. onResult receives the
 * content and status, parses the content when the status is "000", and calls onSuccess or onError.
 * A successful parse replaces versionInfo, which stays null until then. fetchVersion must come
 * first because onResult uses the stored callback.
 */
package app.sytalin;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import jp.co.welrirel.hms.smartlink.activity.BaseActivity;
import smartlink.appliance.Logger;
import smartlink.appliance.XmlTreeParser;

public class TermsVersionChecker implements TermsDownloadListener {

    public static final String VERSION_URL = HttpApiClient.baseUrl + "terms/version.xml";

    private TermsVersionCallback callback;
    private VersionInfo versionInfo;

    public TermsVersionChecker() {
        this.callback = null;
        this.versionInfo = null;
    }

    /**
     * Returns false on a parser exception, a null root or a missing terms element. Text such as
     * "\"2.5\"" loses its quotes and splits into major 2 and minor 5. A non-numeric part is
     * logged, leaves 0.0 and still returns true. When several version tags appear, the last one
     * wins, and unknown tags are only logged.
     */
    private boolean parseVersion(String xml) {
        XmlTreeParser.XmlNode root;
        try {
            root = XmlTreeParser.parseXml(xml);
        } catch (XmlPullParserException cause) {
            cause.printStackTrace();
            return false;
        } catch (IOException cause) {
            cause.printStackTrace();
            return false;
        }
        if (root == null) {
            return false;
        }
        VersionInfo info = new VersionInfo();

        XmlTreeParser.XmlNode termsNode = root.getChild("terms");
        if (termsNode == null) {
            return false;
        }
        int childCount = termsNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            XmlTreeParser.XmlNode node = termsNode.getChildAt(i);
            String tag = node.getName();
            if (tag.equals("version")) {
                try {
                    String version = node.getText().replace("\"", "");
                    String[] e = version.split("\\.");
                    int major = Integer.parseInt(e[0]);
                    int minor = Integer.parseInt(e[1]);
                    info.setVersion(major, minor);
                } catch (NumberFormatException e2) {
                    e2.printStackTrace();
                }
            } else if (Logger.warnEnabled) {
                Logger.warn(getClass(), "xmlParse  find unknown tag.  tag:" + tag);
            }
        }
        root.clear();
        versionInfo = info;
        return true;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns 0 once the task is started and -1 if execute throws IllegalStateException. In the -1
     * case the callback is already stored but is never called.
     */
    public int fetchVersion(BaseActivity activity, TermsVersionCallback callback) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "getTermVersion start.");
        }
        FileDownloadTask task = new FileDownloadTask("", this, activity, 0);
        // Built from the current base URL: it may be set (test file) after this class loaded.
        task.setUriString(HttpApiClient.baseUrl + "terms/version.xml");
        this.callback = callback;
        try {
            task.execute(new String[0]);
            return 0;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void onResult(String content, String status) {
        // Any other status is appended directly to the message, for example "download error"
        // followed by the status with no separator.
        if (status.equals("000")) {
            if (parseVersion(content)) {
                this.callback.onSuccess();
            } else {
                this.callback.onError("parse error");
            }
        } else {
            this.callback.onError("download error" + status);
        }
    }

    /**
     * Both parts stay 0 until setVersion is called. format joins them with a dot, giving "2.5" for
     * major 2 and minor 5.
     */
    public static class VersionInfo {
        private int major;

        private int minor;

        public String format() {
            return major + "." + minor;
        }

        public int getMajor() {
            return major;
        }

        public void setVersion(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }
    }

    public interface TermsVersionCallback {
        void onSuccess();
        void onError(String error);
    }

}
