/*
 * Supplies fixed production values for every UrlConfig endpoint getter; each getter returns a
 * constant string, so nothing here depends on state or input.
 */
package smartlink.appliance;

public class ProductionUrls implements UrlConfig {
    @Override
    public String getBaseUrl() {
        return "https://api.service.example/";
    }

    @Override
    public String getBoardUrl() {
        return "https://board.vendor-cloud.example/";
    }

    @Override
    public String getHmsUrl() {
        return "https://hms.vendor-cloud.example/";
    }

    @Override
    public String getAppUrl() {
        return "https://board.vendor-cloud.example/app/";
    }

    @Override
    public String getAirUrl() {
        return "https://board.vendor-cloud.example/app/static/air/";
    }

    @Override
    public String getPropertyUrl() {
        return "https://board.vendor-cloud.example/app/static/air/property/";
    }

    @Override
    public String getAircleanConsumeUrl() {
        return "https://device.api.vendor-iot.example/v1/home/homeapp/static/app/index.html#/air/aircleanConsume?env=prod";
    }

    @Override
    public String getMembersUrl() {
        return "https://members.vendor.example/sic-front/";
    }

    @Override
    public String getUserAgent() {
        // The agent is a fixed prefix, a space, then the platform's http.agent system property; if
        // that property is unset, concatenation appends the text "null".
        return "smartlink_v200a " + System.getProperty("http.agent");
    }
}
