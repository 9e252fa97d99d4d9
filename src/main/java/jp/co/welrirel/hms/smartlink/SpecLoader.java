/*
 * Downloads CSV spec files from a base URL and parses their rows into maps. loadSpecVersions and
 * loadSpec each start a CsvDownloadTask, which fetches in the background and hands the text to a
 * DownloadCallback on the UI thread; callers then pass that text to parseSpecVersions or
 * parseSpecs. The task ends every line it reads with CRLF, so the parsers split on CRLF even when
 * the server sends LF endings. Rows that fail to parse are skipped without notice.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import smartlink.appliance.Logger;
import smartlink.appliance.UrlConfig;

public abstract class SpecLoader {
    /**
     * Stays empty until setBaseAddress runs; a load before that builds a URL with no protocol,
     * which new URL rejects as an IOException, so the callback gets false.
     */
    private static String baseUrl = "";

    public static void setBaseAddress(UrlConfig urlConfig) {
        baseUrl = urlConfig.getPropertyUrl();
        if (Logger.debugEnabled) Logger.debug(SpecLoader.class, String.format(Locale.JAPAN, "address[%s]", baseUrl));
    }

    public interface DownloadCallback {
        void onDownloadFinish(boolean success, String csv);
    }

    public static class SpecVersion implements Serializable {
        public final String eoj;
        public final Integer version;
        public final String url;

        /**
         * Expects "eoj,version,url". Fewer than three fields throws; String.split drops trailing
         * empty fields, so "A,1," counts as two. A non-numeric version becomes 0.
         */
        public SpecVersion(String v) throws Exception {
            String[] spec = v.split(",");
            if (spec.length < 3) { throw new Exception(); }
            int version;
            try {
                version = Integer.parseInt(spec[1].trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                version = 0;
            }
            this.eoj = spec[0].trim();
            this.version = version;
            this.url = spec[2].trim();
            if (Logger.debugEnabled) Logger.debug(SpecLoader.class, String.format(Locale.JAPAN, "SpecVersions eoj[%s] version[%d] url[%s]", eoj, version, url));
        }
    }

    public static class SpecEntry {
        public final String eoj;
        public final int year;
        public final String model;
        public final String property;
        public final int option;

        /**
         * Expects five comma-separated fields. A non-numeric year throws and the row is dropped by
         * parseSpecs, while a non-numeric option becomes 0.
         */
        public SpecEntry(String v) throws Exception {
            String[] spec = v.split(",");
            if (spec.length < 5) { throw new Exception(); }
            this.eoj = spec[0].trim();
            this.year = Integer.parseInt(spec[1].trim());
            this.model = spec[2].trim();
            this.property = spec[3].trim();
            int option;
            try {
                option = Integer.parseInt(spec[4].trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                option = 0;
            }
            this.option = option;
            if (Logger.debugEnabled) Logger.debug(SpecLoader.class, String.format(Locale.JAPAN, "Spec eoj[%s] year[%d] model[%s] property[%s] option[%d]", eoj, year, model, property, option));
        }
    }

    /**
     * Keys each valid row by its eoj, so a later row with the same eoj replaces an earlier one;
     * null or empty input gives an empty map.
     */
    public static Map parseSpecVersions(String csv) {
        Map object = new HashMap<>();
        if (csv != null && !csv.isEmpty()) {
            String[] values = csv.split("\r\n");
            for (String value : values) {
                try {
                    SpecVersion info = new SpecVersion(value);
                    object.put(info.eoj, info);
                } catch (Exception ignored) {
                }
            }
        }
        return object;
    }

    /**
     * Keys each valid row by model but stores the raw row text; the SpecEntry is built only to
     * check the row, and a repeated model keeps the last row.
     */
    public static Map parseSpecs(String csv) {
        Map object = new HashMap<>();
        if (csv != null && !csv.isEmpty()) {
            String[] values = csv.split("\r\n");
            for (String value : values) {
                try {
                    SpecEntry spec = new SpecEntry(value);
                    object.put(spec.model, value);
                } catch (Exception ignored) {
                }
            }
        }
        return object;
    }

    public static void loadSpecVersions(DownloadCallback callback) {
        String url = baseUrl + "spec_versions.csv";
        new CsvDownloadTask(url, callback).execute();
    }

    public static void loadSpec(String eoj, DownloadCallback callback) {
        if (Logger.debugEnabled) Logger.debug(SpecLoader.class, String.format(Locale.JAPAN, "readSpec url[%s]", eoj));
        // The eoj is appended unchanged as the file path under the base URL.
        String url = baseUrl + eoj;
        new CsvDownloadTask(url, callback).execute();
    }

    /**
     * Ignores any arguments given to execute and fetches the URL set in the constructor.
     */
    public static class CsvDownloadTask extends AsyncTask<String, Void, Boolean> {
        private String url;
        private DownloadCallback callback;
        private String csvContent = null;

        public CsvDownloadTask(String url, DownloadCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (Logger.debugEnabled) Logger.debug(getClass(), "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (Logger.debugEnabled) Logger.debug(getClass(), "onProgressUpdate");
        }

        @Override
        protected Boolean doInBackground(String... param) {
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), String.format(Locale.JAPAN, "downloadCsv[%s]", url));
            }
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.connect();
                // Read the input stream
                inputStream = connection.getInputStream();
                if (inputStream != null) {
                    StringBuilder buffer = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String readLine;
                    while ((readLine = reader.readLine()) != null) {
                        buffer.append(readLine).append("\r\n");
                    }
                    csvContent = buffer.toString();
                    if (Logger.debugEnabled) Logger.debug(getClass(), String.format(Locale.JAPAN, "doInBackground result[%s]", csvContent));
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (Logger.debugEnabled) Logger.debug(getClass(), "IOException");
                return false;
            } finally {
                // The stream is closed only when a connection was opened, and after disconnect;
                // close errors are only printed.
                if (connection != null) {
                    try {
                        connection.disconnect();
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread. A true result can still come with null text if no stream was
         * returned, and a null callback means the result is dropped.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (Logger.debugEnabled) Logger.debug(getClass(), String.format(Locale.JAPAN, "onPostExecute[%s]", result.toString()));
            if (callback != null) {
                callback.onDownloadFinish(result, csvContent);
            }
        }
    }
}
