/*
 * Reads settings from test.txt at the root of external storage. loadFromTestFile overwrites the
 * shared HttpApiClient.baseUrl with the first line and stores the second line, wrapped in a
 * TagValue, as AppModel's app info. readBaseUrl and readSignInUrl reread the same file and only
 * return trimmed lines without changing shared state. Every call opens the file anew, so edits to
 * it show up on the next call.
 */
package smartlink.appliance;

import app.sytalin.HttpApiClient;
import app.sytalin.TagValue;
import jp.co.welrirel.hms.smartlink.AppModel;

public abstract class TestFileConfig {
    /**
     * The first line of &lt;external storage&gt;/test.txt, the base URL every server address is
     * taken from (see AccountRepositoryFactory), or null when the file is missing or empty.
     */
    public static String readBaseUrl() {
        java.io.File testFile = new java.io.File(
         android.os.Environment.getExternalStorageDirectory(), "test.txt");
        if (!testFile.canRead()) {
            return null;
        }
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(testFile))) {
            String line = br.readLine();
            // A blank or whitespace-only line counts as absent.
            return (line == null || line.trim().isEmpty()) ? null : line.trim();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The third line of the same file, the address of the member sign-in service, or null when
     * the file has no such line.
     */
    public static String readSignInUrl() {
        java.io.File testFile = new java.io.File(
         android.os.Environment.getExternalStorageDirectory(), "test.txt");
        if (!testFile.canRead()) {
            return null;
        }
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(testFile))) {
            // Skips the first and second lines to reach the third.
            br.readLine();
            br.readLine();
            String line = br.readLine();
            return (line == null || line.trim().isEmpty()) ? null : line.trim();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void loadFromTestFile(android.content.Context context) {
        // When baseUrl already holds this address, the file is never opened, so it can only
        // replace other values.
        if (HttpApiClient.baseUrl.equals("https://api.service.example/")) {
            return;
        }
        java.io.File testFile = new java.io.File(
         android.os.Environment.getExternalStorageDirectory(), "test.txt");
        // canRead is false both when the file is missing and when it cannot be read, and either
        // case leaves all settings unchanged.
        if(!testFile.canRead()) {
            if (Logger.warnEnabled) {
                Logger.warn(
                 TestFileConfig.class,
                 "cannot read" + testFile.getName() + " file.");
            }
            return;
        }

        /* ファイル読み込み */
        String lineBuffer, filePath = new String();
        filePath = testFile.getPath();
        java.io.BufferedReader br = null;
        java.io.FileInputStream file = null;
        try {
            file = new java.io.FileInputStream(filePath);
            if (Logger.traceEnabled) {
                Logger.verbose(
                 TestFileConfig.class,
                 "test file:" + filePath);
            }
            br = new java.io.BufferedReader(new java.io.InputStreamReader(file));
            // The first line is stored as read, without trimming, and an empty file sets baseUrl
            // to null.
            HttpApiClient.baseUrl = br.readLine();
            // The second line is optional; when it is absent, the app info keeps its previous
            // value.
            if ((lineBuffer = br.readLine()) != null) {
                AppModel.getInstance().setAppInfo(new TagValue(lineBuffer));
            }
        } catch (java.io.FileNotFoundException e) {
            // Errors are only printed, and an assignment made before the failure stays in place.
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            // br is still null when opening the stream failed, so there is nothing to close.
            if (br != null) {
                try {
                    br.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
