/*
 * Builds a fresh sign-in configuration on each call. When the test file supplies a sign-in
 * address, that single address serves both the API and the pages; otherwise two fixed production
 * addresses are used. The nested Endpoints class holds the two base addresses and derives each
 * page address by appending a fixed path.
 */
package config;

import smartlink.appliance.TestFileConfig;

/**
 * The member sign-in service's addresses: production, or the sign-in address the app's test file
 * names (TestFileConfig). The keys are issued by the service; none is known here, so they are
 * sent empty.
 */
public class ApiKeyProviderFactory {

    public static ApiKeyProvider create() {
        // A null result means there is no override. Any other value replaces both bases, so an
        // override must itself end with a slash for the appended page paths to form valid
        // addresses.
        String base = TestFileConfig.readSignInUrl();
        return new Endpoints(base != null ? base : "https://api.members.example/",
                base != null ? base : "https://members.vendor.example/");
    }

    private static class Endpoints implements ApiKeyProvider {
        private final String api;
        private final String pages;

        Endpoints(String api, String pages) {
            this.api = api;
            this.pages = pages;
        }

        @Override
        public String getBaseUrl() {
            return api;
        }

        @Override
        public String getCmAuthUrl() {
            // The page address is rebuilt by concatenation on every call, so each of the three
            // page getters returns the base followed by its own sign-in or sign-out path.
            return pages + "sic-front/sso/cm/login?";
        }

        @Override
        public String getHmsAuthUrl() {
            return pages + "sic-front/sso/hms/login?";
        }

        @Override
        public String getUnlinkUrl() {
            return pages + "sic-front/sso/logout?";
        }

        @Override
        public String getConsumerKey() {
            return "";
        }

        @Override
        public String getHmsConsumerKey() {
            return "";
        }

        @Override
        public String getHmsLoginConsumerKey() {
            return "";
        }

        @Override
        public String getAppKey() {
            return "";
        }

        @Override
        public String getHmsAppKey() {
            return "";
        }
    }
}
