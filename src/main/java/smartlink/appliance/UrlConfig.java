/*
 * Extends EndpointConfig with four more endpoint getters, which ProductionUrls implements.
 */
package smartlink.appliance;

import config.EndpointConfig;

public interface UrlConfig extends EndpointConfig {
    String getPropertyUrl();

    String getAircleanConsumeUrl();

    String getAirUrl();

    String getAppUrl();
}
