/*
 * Builds the URL of a setup manual page from the base, language, WPS, folder, model directory and
 * page segments, in that order. The four-argument constructor takes a page name and turns it into
 * an .html name; the three-argument one picks the page from the model and the WPS flag. For
 * example, model "fridge", wps true and folder "kitchen" on an English device give base +
 * "en/withWPS/kitchen/fridge/kitchen_fridge.html".
 */
package app.ui;

import android.text.TextUtils;
import android.util.Log;

import app.debug.LogFlags;
import app.resources.ServerConfigFactory;

import java.util.Locale;

public class ManualUrlBuilder {

    private final String model;
    private final boolean wps;
    private final String folder;
    private final String page;
    public final static String TAG = "o";

    public ManualUrlBuilder(String model, boolean wps, String folder, String page) {
        this.model = model;
        this.wps = wps;
        this.folder = folder;
        //urlには.htmlをつける。
        this.page = htmlName(page);
    }
    public ManualUrlBuilder(String model, boolean wps, String folder) {
        this.model = model;
        this.wps = wps;
        this.folder = folder;
        this.page = pageFor(model,wps);
    }

    private String modelPath() {
        String directory = "";
        if (this.model != null) {
            // Pages for "airClean" and "airCond" sit directly in the folder with no model
            // directory; a null model also adds nothing.
            if (!TextUtils.equals(this.model, "airClean")
                    && !TextUtils.equals(this.model, "airCond")){
                directory = this.model + "/";
            }

        }
        return directory;
    }

    private String folderPath() {
        return folder + "/";
    }

    private String baseUrl() {
        ServerConfigFactory serverConfigFactory = new ServerConfigFactory();
        // The base is the server config's title string followed by "terms/apmode/", and it is read
        // again on every build.
        return serverConfigFactory.createServerConfig().getTitle() + "terms/apmode/";

    }

    private String languageCode() {
        // Read on each build, so a locale change between builds changes the language segment.
        Locale locale = Locale.getDefault();
        String deviceLanguage = locale.getLanguage();
        if (LogFlags.logEnabled) {
            Log.d(TAG, "device language is " + deviceLanguage);
        }
        // Java can report Indonesian under the legacy code "in", while the URL uses "id".
        if ("in".equals(deviceLanguage)) {
            deviceLanguage = "id";
        }
        return deviceLanguage;
    }

    private String pageFor(String model, boolean useWps) {

        String targetPage = "";
        //urlには.htmlをつける。
        if (model != null) {
            // Any model not listed leaves the page empty, so the URL ends with the model
            // directory.
            switch(model){
                case "airCond":
                    targetPage = "AirConditionerProcedure.html";
                    break;
                case "airClean":
                    targetPage ="AirCleanButtonSelect.html";
                    break;
                case "healsio":
                    targetPage = "kitchen_healsio.html";
                    break;
                case "hotcook":
                    targetPage = "select_kitchen_hotcook.html";
                    break;
                case "fridge":
                    if (useWps) {
                        targetPage = "kitchen_fridge.html";
                    } else {
                        targetPage = "select_kitchen_fridge.html";
                    }
                    break;
                case "drum":
                    if (useWps) {
                        targetPage = "procedure_wash_drum.html";
                    } else {
                        targetPage = "select_wash_drum.html";
                    }
                    break;
                case "no_dryer":
                    targetPage = "procedure_wash_no_dryer.html";
                    break;
            }
        }

        return targetPage;

    }

    /**
     * pageNameがBで終わるならB以後を削除して「.html」をつける。それ以外はそのまま「.html」をつける。
     *
     * @param pageName pageName
     * @return htmlName
     */
    private String htmlName(String pageName) {
        if (pageName.endsWith("B")) {
            // The string ends with B, so lastIndexOf finds that final character and only it is
            // dropped: "stepB" gives "step.html".
            int point = pageName.lastIndexOf("B");
            String name = pageName.substring(0, point);
            return name + ".html";
        } else {
            return pageName + ".html";
        }
    }

    private String languagePath() {
        return languageCode() + "/";
    }

    private String wpsPath() {
        String wpsDirectory;
        if (wps) {
            wpsDirectory = "withWPS/";
        } else {
            wpsDirectory = "noWPS/";
        }
        return wpsDirectory;
    }

    /**
     * Base and language are worked out at call time, while the page is fixed at construction.
     */
    public String build() {
        return baseUrl() + languagePath()
                + wpsPath()
                + folderPath()
                + modelPath()
                + page;
    }
}
