/*
 * Stand-in for the AP-mode setup guide pages of the cloud service (terms/apmode/...), which
 * ManualUrlBuilder names and the router setup screens show in a WebView: the air appliances'
 * pages in English, for routers with and without WPS. Pages call the app's "apmode" script bridge.
 */
package standin;

public class ApModeGuidePages {
    /** Adds the pages to the files the server serves. */
    static void addTo(CloudServer server) {
        for (String wps : new String[]{"withWPS", "noWPS"}) {
            String dir = "terms/apmode/en/" + wps + "/air/";
            boolean withWps = "withWPS".equals(wps);
            server.files.put(dir + "AirConditionerProcedure.html", CloudServer.page("Air conditioner setup",
                    withWps ? "<p>Press the WPS button of the router, then the setup button of the air conditioner.</p>"
                            : "<p>Hold the setup button of the air conditioner until its lamp flashes, then tap Next.</p>"));
            server.files.put(dir + "AirCleanButtonSelect.html", CloudServer.page("Air purifier setup",
                    "<p>Which buttons does your air purifier have?</p>"
                            + "<button onclick=\"apmode.selectAirCleanId('TypeA')\">Type A</button>"));
            server.files.put(dir + "TypeA.html", CloudServer.page("Air purifier setup",
                    withWps ? "<p>Press the WPS button of the router, then the setup button of the air purifier.</p>"
                            : "<p>Hold the setup button of the air purifier until its lamp flashes, then tap Next.</p>"));
        }
    }
}
